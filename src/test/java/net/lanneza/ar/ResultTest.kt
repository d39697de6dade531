/*
 * Checks the result page that MainActivity shows in its result_container fragment after a search.
 * It covers English and Arabic look-ups, phrase translation, English-only mode, favourites,
 * pronunciation and the collapse button. search opens the main screen on first use, types into the
 * activity's searchView, fires the search action and waits on the caller's ready condition,
 * because each kind of result fills a different view. view, text, shown and rows all resolve ids
 * inside the current result fragment, so they can only be used once a search has created it.
 */
package net.lanneza.ar

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.varunest.sparkbutton.SparkButton
import net.lanneza.ar.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.PreferenceManager
import unnamed.WordViewHolder

class ResultTest : WithData() {
    private lateinit var activity: MainActivity

    private fun open(intent: Intent? = null): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity
    }

    private fun search(word: String, ready: () -> Boolean) {
        // Opens the main screen only if no step has opened it yet, so repeated searches reuse one
        // activity.
        if (!::activity.isInitialized) open()
        activity.searchView.queryBox.setText(word)
        activity.searchView.queryBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil(condition = ready)
    }

    /**
     * Ids are looked up in the fragment held by result_container, which must exist with a view, or
     * this call throws.
     */
    private fun <T : View> view(id: Int): T = activity.supportFragmentManager.findFragmentById(R.id.result_container)!!.requireView().findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    /**
     * A list with no adapter counts as 0 rows.
     */
    private fun rows(id: Int) = view<RecyclerView>(id).adapter?.itemCount ?: 0

    @Test
    fun englishWordShowsMeaningPhoneticsAndTheThreeTabs() {
        // "Book" is shown as "book", with three offline rows.
        search("Book") { rows(R.id.offline_list) == 3 }
        assertEquals("book", text(R.id.english_to_other_tilte))
        assertEquals("كتاب", text(R.id.english_to_other_mean))
        assertEquals("/bʊk/", text(R.id.result_ukText))
        // With network on, the online tab fills its list and no connection error shows.
        view<View>(R.id.online_btn).performClick()
        waitUntil { rows(R.id.online_list) > 0 }
        assertFalse(shown(R.id.connection_error_layout))
        // The labels of the tabs not chosen stay readable on the bar.
        assertNotEquals((view<View>(R.id.buttonsLayout).background as ColorDrawable).color, view<TextView>(R.id.offline_btn).currentTextColor)
        // The tab background slides under the chosen tab.
        val background = view<View>(R.id.selected_bg).layoutParams as ConstraintLayout.LayoutParams
        // The selected background's sides are bound to line1 and line2 once the online tab is
        // chosen.
        assertEquals(listOf(R.id.line1, R.id.line2), listOf(background.leftToLeft, background.rightToRight))
        runFor(1000)
        view<View>(R.id.related_btn).performClick()
        waitUntil { rows(R.id.related_list) > 0 }
        // The related tab is page 2 of the result flipper.
        assertEquals(2, view<ViewFlipper>(R.id.result_view_flipper).displayedChild)
        runFor(1000)

        setNetwork(false)
        view<View>(R.id.online_btn).performClick()
        // Offline, the online tab shows the connection error layout.
        assertTrue(shown(R.id.connection_error_layout))
        runFor(1000)
        view<View>(R.id.connection_retry_btn).performClick()
        // Retry while still offline stays on page 1; once the network is back, retry moves to page
        // 0.
        assertEquals(1, view<ViewFlipper>(R.id.result_view_flipper).displayedChild)
        setNetwork(true)
        view<View>(R.id.connection_retry_btn).performClick()
        assertEquals(0, view<ViewFlipper>(R.id.result_view_flipper).displayedChild)
    }

    @Test
    fun otherLanguageWordShowsItsEnglishMeaningsJoined() {
        search("كتاب") { rows(R.id.other_to_eng_result_list) > 0 }
        // Arabic input uses page 1 of the state flipper.
        assertEquals(1, view<ViewFlipper>(R.id.result_state_flipper).displayedChild)
        // The nine meanings are joined with ", ", one per row in the list.
        assertEquals("book, volume, writing, letter, record, script, text, treatise, scripture", text(R.id.other_to_eng_mean))
        assertEquals(9, rows(R.id.other_to_eng_result_list))
    }

    @Test
    fun phraseAndUnknownWordAreTranslatedWithAdOnlyWhileAdsAreEnabled() {
        search("hello water") { shown(R.id.target_txv) }
        // The phrase is translated from English to Arabic.
        assertEquals(listOf("English", "Arabic", "مرحبا ماء"), listOf(text(R.id.source_lang), text(R.id.destination_lang), text(R.id.target_txv)))
        assertTrue(shown(R.id.translatePhoneticLayout))
        // With ads enabled, the ad holder has one child.
        assertEquals(1, view<FrameLayout>(R.id.ad_holder).childCount)
        view<View>(R.id.copy_btn).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the translation on the clipboard; share starts a chooser.
        assertEquals("مرحبا ماء", clipboard.primaryClip!!.getItemAt(0).text.toString())
        view<View>(R.id.share_btn).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        PreferenceManager.getInstance(activity).setAdsEnabled(false)
        // With ads off, an unknown word lands on page 2 of the state flipper, comes back as itself
        // and gets no ad.
        search("zzz") { view<ViewFlipper>(R.id.result_state_flipper).displayedChild == 2 && shown(R.id.target_txv) }
        assertEquals("zzz", text(R.id.target_txv))
        assertEquals(0, view<FrameLayout>(R.id.ad_holder).childCount)

        // From Arabic to English the translation is what is spoken.
        activity.searchView.sourcePicker.setSelection(1)
        // Arabic is picked as the source at spinner position 1, and English as the destination at
        // 0.
        activity.searchView.destinationPicker.setSelection(0)
        search("كتاب ماء") { shown(R.id.target_txv) && text(R.id.target_txv) == "book water" }
        val spoken = onlineSpeech { view<View>(R.id.translateUkLayout).performClick() }
        // The spoken request carries the translation, URL-encoded as "book%20water", with tl=en.
        assertTrue(spoken.toString(), spoken.single().contains("q=book%20water&tl=en&"))

        setNetwork(false)
        // Offline, the translation shows its connection error and hides the answer.
        search("hello water") { shown(R.id.translate_connection_error_layout) }
        assertFalse(shown(R.id.translate_answer_layout))
    }

    @Test
    fun englishOnlyModeShowsDefinitionAndSynonymsOrTheNoResultNote() {
        // English-only mode is set before the first search opens the activity.
        PreferenceManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).isEnglishDictionary = true
        // "book" has two rows here, against three in the default mode.
        search("book") { rows(R.id.offline_list) == 2 }
        assertEquals("/bʊk/", text(R.id.result_usText))
        assertFalse(shown(R.id.no_result_word_holder))
        search("hello") { shown(R.id.no_result_word_holder) }
        assertEquals("No result found for \"hello\"", text(R.id.no_result_txv))
        // A phrase too goes to the English look-up, on page 0.
        search("apple water") { text(R.id.no_result_txv).contains("apple water") }
        assertEquals(0, view<ViewFlipper>(R.id.result_state_flipper).displayedChild)
    }

    @Test
    fun starAddsAndRemovesTheFavouriteOnBothPages() {
        search("book") { rows(R.id.offline_list) == 3 }
        val star = view<SparkButton>(R.id.favourite_btn)
        star.performClick()
        // The star toggles one favourites_word row holding "book" and today's date.
        assertEquals(listOf("book" to today()), favourites("favourites_word"))
        assertTrue(star.isChecked)
        star.performClick()
        assertTrue(favourites("favourites_word").isEmpty())
        assertFalse(star.isChecked)
        // A third click stars "book" again for the checks below.
        star.performClick()
        // Searching another word and then "book" again shows the star is set from favourites for
        // each result.
        search("water") { text(R.id.english_to_other_tilte) == "water" }
        search("book") { text(R.id.english_to_other_tilte) == "book" }
        assertTrue(view<SparkButton>(R.id.favourite_btn).isChecked)

        search("ماء") { text(R.id.other_to_eng_mean) == "water" }
        view<View>(R.id.other_to_eng_fav_btn).performClick()
        // The Arabic page's star adds its word after "book", in the order asserted.
        assertEquals(listOf("book", "ماء"), favourites("favourites_word").map { it.first })
    }

    @Test
    fun pronunciationIsOnlineWithNetworkElseLocal() {
        search("water") { rows(R.id.offline_list) == 2 }
        val spoken = onlineSpeech { view<View>(R.id.usLayout).performClick() }
        // Online, the US row requests tl=en-us; offline, the UK row speaks through the activity's
        // ttsUk engine.
        assertTrue(spoken.toString(), spoken.single().contains("q=water&tl=en-us&"))
        setNetwork(false)
        view<View>(R.id.ukLayout).performClick()
        assertEquals("water", shadowOf(activity.field<TextToSpeech>("ttsUk")).lastSpokenText)
    }

    @Test
    fun collapseButtonShowsWhileNoRowIsExpandedAndCollapsesTheRow() {
        // Also waits for the holder at position 0, so the rows are laid out before they are
        // clicked.
        search("book") { rows(R.id.offline_list) == 3 && view<RecyclerView>(R.id.offline_list).findViewHolderForAdapterPosition(0) != null }
        val scroll = view<NestedScrollView>(R.id.nested_scroll_view)
        // Calls the scroll listener directly with scrollY 1, as a one-pixel scroll would.
        val scrolled = { scroll.field<NestedScrollView.OnScrollChangeListener>("mOnScrollChangeListener").onScrollChange(scroll, 0, 1, 0, 0) }
        val button = view<FloatingActionButton>(R.id.collapse_arrow)
        scrolled()
        runFor(500)
        // With no row expanded, a scroll shows the collapse button.
        assertEquals(View.VISIBLE, button.visibility)
        // A lower row, below one that is not expanded.
        val row = view<RecyclerView>(R.id.offline_list).findViewHolderForAdapterPosition(1) as WordViewHolder
        // Expanding row 1 hides the button on the next scroll; clicking the button then collapses
        // that row and hides its details.
        row.itemView.performClick()
        assertTrue(row.isExpanded)
        runFor(100)
        scrolled()
        runFor(500)
        assertTrue(button.visibility != View.VISIBLE)
        button.performClick()
        assertFalse(row.isExpanded)
        assertEquals(View.GONE, row.detailLayout.visibility)
    }

    @Test
    fun openedWithAWordFromThePanelShowsItsResult() {
        // A word passed in the intent is searched on start.
        open(Intent().putExtra("search_word_bundle_key", "apple"))
        waitUntil { rows(R.id.offline_list) == 2 }
        assertEquals("apple", text(R.id.english_to_other_tilte))
        // An empty search leaves the last result in place.
        search("") { true }
        assertEquals("apple", text(R.id.english_to_other_tilte))
    }
}
