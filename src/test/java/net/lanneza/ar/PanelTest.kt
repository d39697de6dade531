/*
 * Drives the floating dictionary panel, a started FloatingWindowServices service, and checks where
 * it sits and how it moves and closes. It also covers word suggestions, look-ups in both
 * directions, clipboard triggers, voice input and the panel's buttons. start builds a fresh
 * service and records the wall-clock start time, which touch needs because the panel ignores
 * touches for its first 300 ms. Views are found inside the service's private floatingView, and
 * touches are delivered straight to that view's OnTouchListener, read by reflection. Settings on
 * the PreferenceManager or AppPreferences singletons are changed before start or partway through a
 * test to pick the mode under test.
 */
package net.lanneza.ar

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.lanneza.ar.activities.MainActivity
import net.lanneza.ar.activities.SettingActivity
import net.lanneza.ar.services.FloatingWindowServices
import net.lanneza.ar.services.SpeechService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppPreferences
import unnamed.PreferenceManager

class PanelTest : WithData() {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var panel: FloatingWindowServices
    /**
     * Wall-clock time of the latest start; touch measures its wait from it.
     */
    private var started = 0L

    private fun start(intent: Intent = Intent()): FloatingWindowServices {
        // create followed by startCommand with flags 0 and startId 1 runs the service as if
        // started with this intent.
        panel = Robolectric.buildService(FloatingWindowServices::class.java, intent).create().startCommand(0, 1).get()
        started = System.currentTimeMillis()
        return panel
    }

    /**
     * Every panel view lives in the service's floatingView, read by reflection, because a service
     * has no activity window to search.
     */
    private fun <T : View> view(id: Int): T = panel.field<View>("floatingView").findViewById(id)
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Number of suggestion rows; a list with no adapter yet counts as 0.
     */
    private fun suggestions() = view<RecyclerView>(R.id.service_word_list).adapter?.itemCount ?: 0
    private fun click(id: Int) = view<View>(id).performClick()

    /** The panel takes touches only from 300 ms after it is set up, by the wall clock. */
    private fun touch(action: Int, x: Float, y: Float) {
        // Sleeps only what is left of 350 ms since start, a 50 ms margin over the 300 ms, and
        // never a negative time; 120 ms after start it sleeps 230 ms.
        Thread.sleep(maxOf(0, 350 - (System.currentTimeMillis() - started)))
        val floating = panel.field<View>("floatingView")
        // A View keeps its touch listener inside the private mListenerInfo holder, so it is read
        // out in two steps and called directly with a fresh event.
        val listener = floating.field<Any>("mListenerInfo").field<View.OnTouchListener>("mOnTouchListener")
        listener.onTouch(floating, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun tap() {
        // A down and an up at the same point is a tap with no drag.
        touch(MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(MotionEvent.ACTION_UP, 5f, 5f)
    }

    /** Draws the panel while time runs, as the screen would, so its view animations run to their end. */
    private fun animateUntil(done: () -> Boolean) = waitUntil {
        val floating = panel.field<View>("floatingView")
        // Unspecified measure specs let the panel take its natural size; layout and a draw onto an
        // offscreen bitmap then give its animations frames to run.
        floating.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        floating.layout(0, 0, floating.measuredWidth, floating.measuredHeight)
        floating.draw(Canvas(Bitmap.createBitmap(floating.measuredWidth, floating.measuredHeight, Bitmap.Config.ARGB_8888)))
        done()
    }

    private fun type(word: String) = view<EditText>(R.id.service_searchBox).setText(word)

    /**
     * Sets the word and fires the search action on the box; ready defaults to the result layout
     * being visible, and callers pass another condition when the result shows elsewhere.
     */
    private fun search(word: String, ready: () -> Boolean = { shown(R.id.result_layout) }) {
        type(word)
        view<EditText>(R.id.service_searchBox).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil(condition = ready)
    }

    /**
     * Setting the primary clip is what the panel reacts to when its clipboard listener is on.
     */
    private fun copy(text: String) = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))

    @Test
    fun overlaySitsANinthDownMovesWithTheFingerAndClosesLayerByLayer() {
        start()
        val params = panel.field<WindowManager.LayoutParams>("layoutParams")
        // The panel starts a ninth of the way down; on a 1920 px tall screen params.y would be
        // 1920 / 9 = 213 by integer division.
        assertEquals(app.resources.displayMetrics.heightPixels / 9, params.y)
        val top = params.y
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 160f, 130f)
        touch(MotionEvent.ACTION_UP, 160f, 130f)
        // A drag from (100, 100) to (160, 130) moves the window by the finger's offset, 60 px
        // right and 30 px down.
        assertEquals(listOf(60, top + 30), listOf(params.x, params.y))
        // A drag does not count as a tap, so the panel stays collapsed.
        assertFalse(shown(R.id.expanded_view))
        tap()
        assertTrue(shown(R.id.expanded_view))

        type("boo")
        waitUntil { suggestions() == 2 }
        // Close works in layers: it first clears the suggestion list, then a shown result, then
        // the expanded view, and last hides the whole panel.
        click(R.id.close_service_view)
        // The list leaves through a view animation, so the panel is drawn repeatedly until the
        // list is empty.
        animateUntil { suggestions() == 0 }
        type("book")
        waitUntil { suggestions() == 2 }
        // Gives the list 100 ms of run time before the holder at position 0 is looked up.
        runFor(100)
        view<RecyclerView>(R.id.service_word_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking a suggestion shows the result and hides the word list, as the private
        // wordListShown flag records.
        animateUntil { shown(R.id.result_layout) && !panel.field<Boolean>("wordListShown") }
        click(R.id.close_service_view)
        animateUntil { !shown(R.id.result_layout) }
        assertTrue(shown(R.id.expanded_view))
        click(R.id.close_service_view)
        assertFalse(shown(R.id.expanded_view))
        // After the third close the panel is collapsed but still on screen; the fourth close hides
        // the root layout.
        assertTrue(shown(R.id.service_root_layout))
        click(R.id.close_service_view)
        assertFalse(shown(R.id.service_root_layout))
    }

    @Test
    fun typingSuggestsInTheMatchedDirectionAndSearchingShowsTheMeaning() {
        // Started with arrived_from_notif_bundle set; without it, the first test needed a tap
        // before the expanded view showed.
        start(Intent().putExtra("arrived_from_notif_bundle", true))
        type("كت")
        // Arabic input yields two suggestions and switches the source language off English.
        waitUntil { suggestions() == 2 }
        assertFalse(panel.field<Boolean>("sourceLangEnglish"))
        runFor(100)
        view<RecyclerView>(R.id.service_word_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { shown(R.id.result_layout) }
        // The panel shows the first seven of the word's English meanings and ends the text with ",
        // ... ".
        assertEquals("book, volume, writing, letter, record, script, text, ... ", text(R.id.service_mean))
        // An Arabic word gets no UK pronunciation row.
        assertFalse(shown(R.id.service_uk_layout))

        // Searching an English word sets the direction back to English; the meaning is the Arabic
        // word, with a UK phonetic and three meaning rows.
        search("book") { text(R.id.service_mean) == "كتاب" }
        assertEquals("/bʊk/", text(R.id.service_uk_txt))
        assertEquals(3, view<RecyclerView>(R.id.mean_recyclerview).adapter!!.itemCount)
        assertTrue(panel.field<Boolean>("sourceLangEnglish"))

        // A two-word Arabic phrase has no dictionary entry, so the translate hint shows with the
        // quoted no-result text.
        search("كتاب جديد") { shown(R.id.translate_hint_layout) }
        assertEquals("No result found for \"كتاب جديد\"", text(R.id.service_mean))
        // An empty box shows the microphone in place of the clear button.
        type("")
        assertTrue(shown(R.id.service_mic_button))
        assertFalse(shown(R.id.service_clear_button))
    }

    @Test
    fun manualDirectionShowsWhileFocusedAndSwapsOnTap() {
        // Manual direction is set before start.
        PreferenceManager.getInstance(app).isLanguageDirectionManual = true
        start(Intent().putExtra("arrived_from_notif_bundle", true))
        val box = view<EditText>(R.id.service_searchBox)
        // Focus is given by calling the box's focus listener directly.
        box.onFocusChangeListener.onFocusChange(box, true)
        assertTrue(shown(R.id.languageDirectionHolder))
        assertEquals("English", text(R.id.source_lang))
        type("wat")
        waitUntil { suggestions() == 1 }
        // The arrow swaps source and destination, so Arabic becomes the source.
        click(R.id.language_direction_arrow)
        assertEquals(listOf("Arabic", "English"), listOf(text(R.id.source_lang), text(R.id.destination_lang)))
        // The detected side does not override the direction the user picked.
        runFor(500)
        assertFalse(panel.field<Boolean>("sourceLangEnglish"))
        search("water") { text(R.id.service_mean).isNotEmpty() }
        // With Arabic as the source, "water" is not found.
        assertEquals("No result found for \"water\"", text(R.id.service_mean))
        box.onFocusChangeListener.onFocusChange(box, false)
        // Losing focus hides the direction bar again.
        assertFalse(shown(R.id.languageDirectionHolder))
    }

    @Test
    fun englishOnlyModeSuggestsEnglishAndShowsTheDefinition() {
        // English-only mode: Arabic input gets no suggestions, and results show an English
        // definition and a US phonetic.
        PreferenceManager.getInstance(app).isEnglishDictionary = true
        start(Intent().putExtra("arrived_from_notif_bundle", true))
        type("boo")
        waitUntil { suggestions() == 2 }
        type("كت")
        waitUntil { suggestions() == 0 }
        search("water")
        assertEquals("a colourless liquid that forms the seas, lakes and rain", text(R.id.english_definition_txt))
        assertEquals("/ˈwɑː.t̬ɚ/", text(R.id.service_us_txt))
        // A word without a definition shows "no results found!".
        search("hello") { text(R.id.english_definition_txt) == "no results found!" }
    }

    @Test
    fun copiedTextShowsThePanelAndIsSearchedOnTapOrAtOnce() {
        val preferences = AppPreferences.getInstance(app)
        // With the clipboard listener off, a copy made while the panel is closed does not bring it
        // back.
        preferences.clipboardListenerEnabled = false
        start()
        click(R.id.close_service_view)
        copy("book")
        assertFalse(shown(R.id.service_root_layout))

        preferences.clipboardListenerEnabled = true
        copy("book")
        // With the listener on, a copy shows the panel together with its animated background.
        assertTrue(shown(R.id.service_root_layout) && shown(R.id.animated_bg))
        // The pulse shows around the panel.
        animateUntil { view<View>(R.id.animated_bg).width > view<View>(R.id.service_panel).width }
        // Within 5100 ms of the copy, with no touch, the panel hides again.
        runFor(5100)
        assertFalse(shown(R.id.service_root_layout))

        copy("water")
        // Tapping the panel after a copy searches the copied word.
        tap()
        waitUntil { shown(R.id.result_layout) }
        assertEquals("water", text(R.id.service_searchBox))
        // A long press shows the paste holder, and its button puts the clipboard text into the
        // box.
        view<EditText>(R.id.service_searchBox).performLongClick()
        assertTrue(shown(R.id.past_holder))
        click(R.id.past_btn)
        assertEquals("water", text(R.id.service_searchBox))

        preferences.keepVisibleEnabled = true
        // keepVisibleEnabled is set before a new start; a copied word then keeps the panel on
        // screen past 5100 ms, still collapsed.
        start()
        copy("apple")
        runFor(5100)
        assertTrue(shown(R.id.service_root_layout))
        assertFalse(shown(R.id.expanded_view))

        // With instant search on, a copy expands the panel and looks the word up without a tap.
        preferences.instantSearchEnabled = true
        copy("apple")
        waitUntil { shown(R.id.result_layout) }
        assertTrue(shown(R.id.expanded_view))
        assertEquals("تفاحة", text(R.id.service_mean))
    }

    @Test
    fun voiceResultsAreListedOrLookedUpAndAMissingPermissionStartsSpeechService() {
        start(Intent().putExtra("arrived_from_notif_bundle", true))
        // Without RECORD_AUDIO the mic starts SpeechService.
        click(R.id.service_mic_button)
        assertEquals(SpeechService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Running that service opens the app's details settings page and stops the service.
        val speech = Robolectric.buildService(SpeechService::class.java).create().startCommand(0, 1).get()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(shadowOf(speech).isStoppedBySelf)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(R.id.service_mic_button)
        // Once the permission is granted, the mic starts no service.
        assertEquals(null, shadowOf(app).nextStartedService)
        val results = Bundle()
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("book", "boot"))
        // Recognition results are fed to a new SpeechRecognitionListener: two results are listed
        // as suggestions, and a single result is searched at once.
        panel.SpeechRecognitionListener().onResults(results)
        assertEquals(2, suggestions())
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("water"))
        panel.SpeechRecognitionListener().onResults(results)
        waitUntil { text(R.id.service_mean) == "ماء" }
        assertEquals("water", text(R.id.service_searchBox))
    }

    @Test
    fun buttonsOpenTheAppOrSettingsAndSpeak() {
        start(Intent().putExtra("arrived_from_notif_bundle", true))
        search("book")
        // More opens MainActivity with the word as an extra and hides the panel.
        click(R.id.service_more_btn)
        val more = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, more.component!!.className)
        assertEquals("book", more.getStringExtra("search_word_bundle_key"))
        assertFalse(shown(R.id.service_root_layout))
        // open_idic_btn passes the word too, and the settings button opens SettingActivity.
        click(R.id.open_idic_btn)
        assertEquals("book", shadowOf(app).nextStartedActivity.getStringExtra("search_word_bundle_key"))
        click(R.id.service_setting_btn)
        assertEquals(SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // With network, the UK row makes one online speech request carrying q=book and tl=en.
        val spoken = onlineSpeech { click(R.id.service_uk_layout) }
        assertTrue(spoken.toString(), spoken.single().contains("q=book&tl=en&"))
        // Offline, the same row speaks through the panel's TextToSpeech and shows the tts_toast
        // message.
        setNetwork(false)
        click(R.id.service_uk_layout)
        assertEquals("book", shadowOf(panel.field<TextToSpeech>("tts")).lastSpokenText)
        assertEquals(app.getString(R.string.tts_toast), ShadowToast.getTextOfLatestToast())
    }
}
