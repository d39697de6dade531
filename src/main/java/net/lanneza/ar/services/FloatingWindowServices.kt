/*
 * Runs a draggable overlay panel as a started service that looks up words the user types, pastes,
 * speaks or copies to the clipboard. onCreate inflates the panel, binds its views, wires the
 * listeners and adds the panel to the WindowManager, in that order. After that, input reaches the
 * panel through clicks, the search box's text watcher, the clipboard listener and onStartCommand
 * extras. Typing runs performSearch, whose loader callbacks fill the suggestion list, while a
 * chosen word goes through searchCurrentWord to either the English-definition path or the
 * translation path, and each path ends by expanding resultLayout. Boolean fields such as
 * searching, wordListShown, resultShown, animatingWordList and clipboardCopied are shared across
 * these callbacks and decide which animation or lookup runs next.
 */
package net.lanneza.ar.services

import android.Manifest
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

import net.lanneza.ar.App
import net.lanneza.ar.LanguageStatus
import net.lanneza.ar.R
import net.lanneza.ar.activities.MainActivity
import net.lanneza.ar.activities.SettingActivity
import net.lanneza.ar.models.MeaningModel
import net.lanneza.ar.models.SearchedWord
import net.lanneza.ar.models.WordResult
import net.lanneza.ar.views.ServiceRecyclerView

import unnamed.AppPreferences
import unnamed.DebugLog
import unnamed.DictionarySettings
import unnamed.MeaningListAdapter
import unnamed.MeaningLoader
import unnamed.RelatedLoader
import unnamed.SearchWordLoader
import unnamed.SearchedWordsLoader
import unnamed.WordListAdapter
import unnamed.isEnglishWord
import unnamed.isNetworkAvailable
import unnamed.showKeyboardOn

class FloatingWindowServices : Service(), TextToSpeech.OnInitListener {

    /**
     * Mirrors the window flags: true while FLAG_NOT_FOCUSABLE is absent, so makeFocusable and
     * makeUnfocusable call updateViewLayout only when the state actually changes.
     */
    private var focusable: Boolean = true
    private var ukLayout: LinearLayout? = null
    private var usLayout: LinearLayout? = null

    private var speakerAnim: Animation? = null
    private var englishDefinitionLayout: LinearLayout? = null
    private var englishDefinitionText: TextView? = null
    private var usText: TextView? = null
    private var ukText: TextView? = null

    private var translateHintLayout: LinearLayout? = null
    private var otherToEngMeanHolder: LinearLayout? = null
    private var openIdicButton: Button? = null
    private var moreButton: ImageButton? = null
    private var settingButton: ImageButton? = null
    private var pastHolder: CardView? = null
    private var pastButton: TextView? = null
    /**
     * Set by setupWindow from the display height and used only to place the panel at startup.
     */
    private var screenHeight: Int = 0
    /**
     * The word last committed for lookup, read by the loaders, the pronunciation buttons and the
     * activity intents; it can differ from the search box text while the user is still typing.
     */
    private var searchWord: String? = null
    private var inputMethodManager: InputMethodManager? = null
    private var resultExpandAnim: Animation? = null
    private var resultCollapseAnim: Animation? = null

    private var speechIntent: Intent? = null


    private var wordList: ServiceRecyclerView? = null
    private var wordListAdapter: WordListAdapter? = null
    private var wordListShowAnim: Animation? = null
    private var wordListHideAnim: Animation? = null
    /**
     * Set just before a programmatic setText so the text watcher skips that one change instead of
     * starting a suggestion search; the watcher itself clears it again.
     */
    private var searching: Boolean = false
    /**
     * True while the suggestion list holds words; hideWordList sets it false by swapping in an
     * empty adapter rather than hiding the view.
     */
    private var wordListShown: Boolean = false
    /**
     * True while expandedView is open; it decides whether the close button collapses layers or
     * hides the whole panel, and whether a tap on the panel expands it.
     */
    private var resultShown: Boolean = false
    /**
     * True from the start to the end of wordListHideAnim, so callers do not restart the hide
     * animation while it runs.
     */
    private var animatingWordList: Boolean = false
    private var clipboardManager: ClipboardManager? = null
    private var animatedBg: ImageView? = null
    private var context: Context? = null
    private var bgAnim: Animation? = null
    /**
     * True during the 5 second window after a copy when instant search is off; expandFloatingView
     * looks up clipboardText while it is set.
     */
    private var clipboardCopied: Boolean = false
    /**
     * Bound to the looper of the thread that builds the service, the main thread, so its delayed
     * runnable can touch views.
     */
    private val copiedTimer = Handler()
    private var settingsState: AppPreferences? = null
    private var windowManager: WindowManager? = null
    private var clipboardText: String? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var floatingView: View? = null
    private var expandedView: LinearLayout? = null
    private var resultLayout: ConstraintLayout? = null
    private var rootLayout: ConstraintLayout? = null
    private var closeView: View? = null
    private var meanRecyclerView: RecyclerView? = null
    private var searchButton: ImageView? = null
    private var clearButton: ImageView? = null
    private var languageDirectionHolder: LinearLayout? = null
    private var sourceLang: TextView? = null
    private var destinationLang: TextView? = null
    private var languageDirectionArrow: ImageView? = null
    /**
     * Direction starts as English to the other language; swapLanguageDirection flips it, and
     * performSearch overwrites it when the direction is automatic.
     */
    private var sourceLangEnglish = true
    private var micButton: ImageView? = null
    private var searchBox: EditText? = null
    private var meanText: TextView? = null
    /**
     * tts speaks with the UK locale and ttsUs with the US locale once onInit sets them; both are
     * used only when no network is available.
     */
    private var tts: TextToSpeech? = null
    private var ttsUs: TextToSpeech? = null


    /**
     * Flips the direction, relabels both language views to match, and reruns suggestions for the
     * current box text; performSearch ignores an empty box. For example, with English as source,
     * one call moves the other language's label into sourceLang.
     */
    private fun swapLanguageDirection() {
        val englishLabel = DictionarySettings.englishLanguageLabel()
        val otherLabel = DictionarySettings.otherLanguageLabel()
        setSourceLangEnglish(!sourceLangEnglish)
        sourceLang?.text = if (sourceLangEnglish) englishLabel else otherLabel
        destinationLang?.text = if (sourceLangEnglish) otherLabel else englishLabel
        performSearch(searchBox?.text.toString())
    }

    /**
     * Shared handler for the close, paste, clear, mic, search and search-box views; every click
     * first hides the paste holder.
     */
    private val mainClickListener = View.OnClickListener { view ->
        pastHolder!!.visibility = View.GONE
        when (view.id) {
            // Close is staged: with the panel open it defers to closeExpandedView, which collapses
            // one layer per press, and only with the panel closed does it hide the whole root
            // layout.
            R.id.close_service_view -> if (resultShown) {
                closeExpandedView()
            } else {
                rootLayout!!.visibility = View.GONE
            }
            // Filling the box with the copied text goes through the text watcher, which starts a
            // suggestion search for it.
            R.id.past_btn -> searchBox!!.setText(clipboardText)
            // searching is set before the box is cleared so the watcher skips this change. The
            // hide animation starts only if none is running, and the keyboard is requested only if
            // the box actually took focus.
            R.id.service_clear_button -> {
                showMicButton()
                setSearching(true)
                searchBox!!.setText(null)
                if (!animatingWordList) {
                    wordList!!.startAnimation(wordListHideAnim)
                }
                translateHintLayout!!.visibility = View.GONE
                if (searchBox!!.requestFocus()) {
                    inputMethodManager!!.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            R.id.service_mic_button -> startVoiceRecognition()
            // Commits the box text as the lookup word, runs the lookup, then closes the keyboard.
            R.id.service_search_button -> {
                setSearchWord(searchBox!!.text.toString())
                searchCurrentWord()
                inputMethodManager!!.hideSoftInputFromWindow(searchBox!!.windowToken, 0)
            }
            R.id.service_searchBox -> {
                showKeyboardOn(context, searchBox)
                inputMethodManager?.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Plays the current word: the UK row uses the online voice with tag en and the US row uses
     * en-us when a network is available, otherwise the matching local engine; only the UK fallback
     * shows a toast.
     */
    private val ttsClickListener = View.OnClickListener { view ->
        view.startAnimation(speakerAnim)
        pastHolder!!.visibility = View.GONE

        when (view.id) {
            R.id.service_uk_layout -> if (isNetworkAvailable(context)) {
                playGoogleTts(searchWord, "en")
            } else {
                tts!!.speak(searchWord, TextToSpeech.QUEUE_FLUSH, null)
                Toast.makeText(context, R.string.tts_toast, Toast.LENGTH_SHORT).show()
            }
            R.id.service_us_layout -> if (isNetworkAvailable(context)) {
                playGoogleTts(searchWord, "en-us")
            } else {
                ttsUs!!.speak(searchWord, TextToSpeech.QUEUE_FLUSH, null)
            }
        }
    }

    /**
     * Opens MainActivity with the current word, or SettingActivity, then hides the panel's root
     * layout; FLAG_ACTIVITY_NEW_TASK is required because a service is not an activity context.
     */
    private val menuClickListener = View.OnClickListener { view ->
        pastHolder!!.visibility = View.GONE
        when (view.id) {
            R.id.service_more_btn -> {
                Log.i("tag", "selected word: $searchWord")
                val intent = Intent(context, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The openIdic button passes the word under the same extra key, so both routes
                // hand MainActivity the word the same way.
                intent.putExtra("search_word_bundle_key", searchWord)
                context!!.startActivity(intent)
                pastHolder!!.visibility = View.GONE
                rootLayout!!.visibility = View.GONE
            }
            R.id.service_setting_btn -> {
                val settingIntent = Intent(context, SettingActivity::class.java)
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context!!.startActivity(settingIntent)
                rootLayout!!.visibility = View.GONE
                pastHolder!!.visibility = View.GONE
            }
        }
    }

    /**
     * Picking a suggestion makes it the lookup word, runs the full lookup and closes the keyboard.
     */
    private val suggestionListener = object : WordListAdapter.ItemClickListener {
        override fun onItemClick(w: String) {
            setSearchWord(w)
            searchCurrentWord()
            inputMethodManager!!.hideSoftInputFromWindow(searchBox!!.windowToken, 0)
        }
    }

    /**
     * Acts on primary clip changes only while the clipboard-listener preference is on. It takes
     * only the first clip item's text, ignores empty text, shows a hidden root layout again and
     * passes the trimmed text to checkClipboard; for example, a copy of '  apple ' stores 'apple'.
     */
    private val clipChangedListener = ClipboardManager.OnPrimaryClipChangedListener {
        Log.i("tag", "onPrimaryClipChanged")
        if (!settingsState!!.isClipboardListenerEnabled()) {
            return@OnPrimaryClipChangedListener
        }
        val clipboard = this@FloatingWindowServices.clipboardManager!!.primaryClip
        if (clipboard != null) {
            val item = clipboard.getItemAt(0)
            val copiedTxt: CharSequence? = item.text

            if (TextUtils.isEmpty(copiedTxt)) {
                return@OnPrimaryClipChangedListener
            }

            if (rootLayout!!.visibility == View.GONE) {
                rootLayout!!.visibility = View.VISIBLE
            }
            setClipboardText(copiedTxt.toString().trim())
            checkClipboard()
        }
    }

    /**
     * Collapses one layer per call: first the suggestion list, then the result layout through its
     * collapse animation. Only when both are gone does it close the expanded view itself, which
     * also resets resultShown, clears the box and restores the mic button.
     */
    private fun closeExpandedView() {
        if (wordListShown) {
            if (!animatingWordList) wordList!!.startAnimation(wordListHideAnim)
        } else if (resultLayout!!.visibility == View.VISIBLE) {
            resultLayout!!.startAnimation(resultCollapseAnim)
        } else {
            expandedView!!.visibility = View.GONE
            resultShown = false
            searchBox!!.setText(null)
            showMicButton()
        }
    }

    /**
     * Opens the panel; if a copy arrived within the last 5 seconds, it stops the background pulse
     * and looks up the copied text at once.
     */
    private fun expandFloatingView() {
        expandedView!!.visibility = View.VISIBLE
        resultShown = true
        if (clipboardCopied) {
            animatedBg!!.clearAnimation()
            animatedBg!!.visibility = View.GONE
            searchWord = clipboardText
            searchCurrentWord()
        }
    }

    /**
     * Installs a new adapter on every call so the list shows the new words; the show animation
     * plays only on the change from hidden to shown.
     */
    private fun showWordList(list: List<SearchedWord>, isFromEnglish: Boolean) {
        wordListAdapter = WordListAdapter(list, isFromEnglish, suggestionListener)
        wordList!!.adapter = wordListAdapter
        if (!wordListShown) {
            wordList!!.startAnimation(wordListShowAnim)
            wordListShown = true
        }
    }

    /**
     * Entry point for a committed lookup. It writes searchWord into the box with searching set, so
     * the watcher starts no suggestion search, moves the cursor to the end and hides the
     * suggestion list. It then sends an English dictionary to showWordResult and any other
     * dictionary to showTranslation.
     */
    private fun searchCurrentWord() {
        Log.i("tag", "searchWord => isSourceLangEnglish: $sourceLangEnglish")
        setSearching(true)
        searchBox!!.setText(searchWord)
        searchBox!!.setSelection(searchBox!!.text.length)
        if (!animatingWordList) {
            wordList!!.startAnimation(wordListHideAnim)
        }
        if (DictionarySettings.isEnglishDictionary()) {
            showWordResult()
        } else {
            showTranslation()
        }
    }

    /**
     * Shows only the definition area, then loads the word asynchronously. The callback wraps each
     * nonempty phonetic in slashes, so p becomes /p/, renders HTML in the definition, and shows a
     * fixed message when the definition is empty.
     */
    private fun showWordResult() {
        englishDefinitionLayout?.visibility = View.VISIBLE
        meanRecyclerView?.visibility = View.GONE
        meanText?.visibility = View.GONE
        RelatedLoader(searchWord, object : RelatedLoader.WordResultCallback {
            override fun onWordResult(result: WordResult) {
                if (result.usPhonetic.isNotEmpty()) {
                    usText!!.text = Html.fromHtml(String.format("/%s/", result.usPhonetic))
                } else {
                    usText!!.text = ""
                }

                if (result.ukPhonetic.isNotEmpty()) {
                    ukText!!.text = Html.fromHtml(String.format("/%s/", result.ukPhonetic))
                } else {
                    ukText!!.text = ""
                }

                if (result.wordMean == "") {
                    englishDefinitionText!!.text = "no results found!"
                } else {
                    englishDefinitionText!!.text = Html.fromHtml(result.wordMean)
                }


                // Resets searching so the user's next edit counts as typing and starts
                // suggestions.
                setSearching(false)
                resultLayout!!.visibility = View.VISIBLE
                resultLayout!!.startAnimation(resultExpandAnim)
            }
        }).execute()
    }

    // picks the lookup direction from the user's choice or from the word itself
    private fun showTranslation() {
        // Resets the panel for a new translation: hides the hint, shows the meaning holder and
        // drops the old list until the loader fills it.
        translateHintLayout!!.visibility = View.GONE
        otherToEngMeanHolder!!.visibility = View.VISIBLE
        meanRecyclerView!!.visibility = View.VISIBLE
        meanRecyclerView!!.adapter = null
        // In manual mode the user's chosen source decides; otherwise isEnglishWord classifies the
        // word itself.
        if (DictionarySettings.isLanguageDirectionManual()) {
            if (sourceLangEnglish) {
                showMeaning()
            } else {
                showEnglishMeaning()
            }
        } else if (isEnglishWord(searchWord)) {
            showMeaning()
        } else {
            showEnglishMeaning()
        }
    }

    /**
     * English-source lookup: shows the UK and US pronunciation rows and fills the meaning, the
     * slash-wrapped phonetics and the extra-meaning list. A null model returns early and leaves
     * the result layout hidden.
     */
    private fun showMeaning() {
        ukLayout!!.visibility = View.VISIBLE
        usLayout!!.visibility = View.VISIBLE
        MeaningLoader(searchWord, true, object : MeaningLoader.MeaningCallback {
            override fun onMeaningLoaded(model: MeaningModel?) {
                if (model == null) {
                    return
                }
                if (model.mean.isNullOrEmpty()) {
                    meanText!!.text = ""
                } else {
                    meanText!!.text = model.mean
                }
                if (model.ukPhonetic.isNullOrEmpty()) {
                    ukText!!.text = ""
                } else {
                    ukText!!.text = String.format("/%s/", model.ukPhonetic)
                }
                if (model.usPhonetic.isNullOrEmpty()) {
                    usText!!.text = ""
                } else {
                    usText!!.text = String.format("/%s/", model.usPhonetic)
                }
                // The list is shown only for a nonempty otherMeanList, with a fresh
                // LinearLayoutManager set alongside each adapter.
                if (model.otherMeanList != null && !model.otherMeanList.isEmpty()) {
                    meanRecyclerView!!.visibility = View.VISIBLE
                    meanRecyclerView!!.layoutManager = LinearLayoutManager(context)
                    meanRecyclerView!!.adapter = MeaningListAdapter(model.otherMeanList, isFromEnglish = true, isPanelAdapter = true)
                } else {
                    meanRecyclerView!!.visibility = View.GONE
                }
                resultLayout!!.visibility = View.VISIBLE
                resultLayout!!.startAnimation(resultExpandAnim)
            }
        }).execute()
    }

    /**
     * Other-language-source lookup: hides the pronunciation rows, joins up to 7 English meanings
     * with commas and shows any extra meanings. A null model returns early.
     */
    private fun showEnglishMeaning() {
        ukLayout!!.visibility = View.GONE
        usLayout!!.visibility = View.GONE
        MeaningLoader(searchWord, false, object : MeaningLoader.MeaningCallback {
            override fun onMeaningLoaded(model: MeaningModel?) {
                Log.i("tag", "onProcessFinished")
                if (model == null) {
                    return
                }
                if (model.englishMeanList != null) {
                    val meanBuilder = StringBuilder()
                    var i = 0
                    // Caps the joined items at 7. With the three items a, b and c the text is 'a,
                    // b, c'; a list longer than 7 also gets "... " appended.
                    val minValue = min(model.englishMeanList.size, 7) // item count
                    while (i < minValue) {
                        meanBuilder.append(model.englishMeanList[i])
                        if (i != model.englishMeanList.size - 1) {
                            meanBuilder.append(", ")
                        }
                        i++
                    }
                    if (model.englishMeanList.size > 7) meanBuilder.append("... ")
                    val mean: String = meanBuilder.toString()
                    // An empty join, or the literal text null, counts as no result. The message
                    // names the word, and for a phrase containing a space the translate hint
                    // replaces the meaning areas.
                    if (mean == "null" || mean.isEmpty()) {
                        meanText!!.text = String.format(getString(R.string.no_result_word), searchWord)
                        if (searchWord!!.trim().contains(" ")) {
                            translateHintLayout!!.visibility = View.VISIBLE
                            otherToEngMeanHolder!!.visibility = View.GONE
                            meanRecyclerView!!.visibility = View.GONE
                        }
                    } else {
                        meanText!!.text = meanBuilder
                    }
                } else {
                    Log.i("tag", "mean list is null")
                }
                if (model.otherMeanList != null && !model.otherMeanList.isEmpty()) {
                    meanRecyclerView!!.visibility = View.VISIBLE
                    meanRecyclerView!!.layoutManager = LinearLayoutManager(context)
                    meanRecyclerView!!.adapter = MeaningListAdapter(model.otherMeanList, isFromEnglish = true, isPanelAdapter = true)
                } else {
                    meanRecyclerView!!.visibility = View.GONE
                }
                resultLayout!!.visibility = View.VISIBLE
                resultLayout!!.startAnimation(resultExpandAnim)
            }
        }).execute()
    }

    /**
     * Looks up every view field from floatingView. It must run before setupListeners and
     * setClickListeners, which dereference these fields with !!.
     */
    private fun bindViews() {
        searchBox = floatingView!!.findViewById(R.id.service_searchBox)
        closeView = floatingView!!.findViewById(R.id.close_service_view)
        expandedView = floatingView!!.findViewById(R.id.expanded_view)
        resultLayout = floatingView!!.findViewById(R.id.result_layout)
        rootLayout = floatingView!!.findViewById(R.id.service_root_layout)
        meanRecyclerView = floatingView!!.findViewById(R.id.mean_recyclerview)
        meanRecyclerView!!.layoutManager = LinearLayoutManager(context)
        searchButton = floatingView!!.findViewById(R.id.service_search_button)
        clearButton = floatingView!!.findViewById(R.id.service_clear_button)
        micButton = floatingView!!.findViewById(R.id.service_mic_button)
        meanText = floatingView!!.findViewById(R.id.service_mean)
        englishDefinitionLayout = floatingView!!.findViewById(R.id.english_definition_layout)
        englishDefinitionText = floatingView!!.findViewById(R.id.english_definition_txt)
        usText = floatingView!!.findViewById(R.id.service_us_txt)
        ukText = floatingView!!.findViewById(R.id.service_uk_txt)
        usLayout = floatingView!!.findViewById(R.id.service_us_layout)
        ukLayout = floatingView!!.findViewById(R.id.service_uk_layout)
        moreButton = floatingView!!.findViewById(R.id.service_more_btn)
        settingButton = floatingView!!.findViewById(R.id.service_setting_btn)
        pastHolder = floatingView!!.findViewById(R.id.past_holder)
        pastButton = floatingView!!.findViewById(R.id.past_btn)
        wordList = floatingView!!.findViewById(R.id.service_word_list)
        translateHintLayout = floatingView!!.findViewById(R.id.translate_hint_layout)
        otherToEngMeanHolder = floatingView!!.findViewById(R.id.other_to_eng_mean_holder)
        openIdicButton = floatingView!!.findViewById(R.id.open_idic_btn)
        animatedBg = floatingView!!.findViewById(R.id.animated_bg)
        languageDirectionHolder = floatingView!!.findViewById(R.id.languageDirectionHolder)
        sourceLang = floatingView!!.findViewById(R.id.source_lang)
        destinationLang = floatingView!!.findViewById(R.id.destination_lang)
        languageDirectionArrow = floatingView!!.findViewById(R.id.language_direction_arrow)

        // Places the indicator dot on the left or the right of the meaning text, following the
        // dictionary setting.
        if (DictionarySettings.isIndicatorOnLeft()) {
            meanText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_12dp, 0, 0, 0)
        } else {
            meanText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_12dp, 0)
        }
        // An English dictionary has no direction to choose, so the direction row is hidden.
        if (DictionarySettings.isEnglishDictionary()) {
            languageDirectionHolder?.visibility = View.GONE
        }
    }

    /**
     * Attaches the shared listeners by role: mainClickListener for the search controls,
     * ttsClickListener for the pronunciation rows and menuClickListener for the two menu buttons.
     */
    private fun setClickListeners() {
        closeView!!.setOnClickListener(mainClickListener)
        pastButton!!.setOnClickListener(mainClickListener)
        searchBox!!.setOnClickListener(mainClickListener)
        clearButton!!.setOnClickListener(mainClickListener)
        searchButton!!.setOnClickListener(mainClickListener)
        micButton!!.setOnClickListener(mainClickListener)
        usLayout!!.setOnClickListener(ttsClickListener)
        ukLayout!!.setOnClickListener(ttsClickListener)
        moreButton!!.setOnClickListener(menuClickListener)
        settingButton!!.setOnClickListener(menuClickListener)
        // Opens MainActivity with the current word from the translate hint; unlike the menu
        // buttons, this leaves the panel visible.
        openIdicButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(App.context, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("search_word_bundle_key", searchWord)
                startActivity(intent)
            }
        })
    }


    /**
     * Obtains the window and input services, then installs the text, editor, long-click and
     * animation listeners and starts both TTS engines. windowManager must be set here before
     * setupWindow uses it.
     */
    private fun setupListeners() {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The result layout starts hidden; the loaders' callbacks reveal it.
        resultLayout!!.visibility = View.GONE
        searchBox!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A change caused by searchCurrentWord or the clear button arrives with searching
                // set. It is consumed here and the flag reset, so only user edits go on past this
                // point.
                if (searching) {
                    setSearching(false)
                    return
                }
                // Any user edit hides a result that no longer matches the box.
                if (resultLayout!!.visibility == View.VISIBLE) {
                    resultLayout!!.visibility = View.GONE
                }
                // An empty box swaps the search and clear buttons for the mic and drops the
                // suggestions; nonempty text requests suggestions and shows search and clear.
                if (s.isEmpty())
                {
                    showMicButton()
                    if (wordListShown) {
                        hideWordList()
                    }
                } else {
                    performSearch(s.toString())
                    micButton!!.visibility = View.GONE
                    clearButton!!.visibility = View.VISIBLE
                    searchButton!!.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        searchBox!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Both the Enter key's press and the IME search action trigger a search. Returning
                // false lets the IME go on with its default handling.
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN ||
                        actionId == EditorInfo.IME_ACTION_SEARCH) searchButton!!.performClick()
                return false
            }
        })

        // A long press shows the paste button; returning false leaves the long click unconsumed so
        // the usual text handling still runs.
        searchBox!!.setOnLongClickListener {
            pastHolder!!.visibility = View.VISIBLE
            pastButton!!.requestFocus()
            false
        }
        // Both engines report to this service's onInit, which sets their locales.
        tts = TextToSpeech(context, this)
        ttsUs = TextToSpeech(context, this)

        wordList!!.layoutManager = LinearLayoutManager(context)

        speakerAnim = AnimationUtils.loadAnimation(context, R.anim.speaker_anim)

        wordListShowAnim = AnimationUtils.loadAnimation(context, R.anim.word_list_show)
        wordListHideAnim = AnimationUtils.loadAnimation(context, R.anim.word_list_hide)
        // The hide animation empties the list when it ends; animatingWordList covers the span from
        // start to end so callers can avoid restarting it.
        wordListHideAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                animatingWordList = true
            }

            override fun onAnimationEnd(animation: Animation) {
                hideWordList()
                animatingWordList = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        resultExpandAnim = AnimationUtils.loadAnimation(context, R.anim.result_layout_expand)
        resultCollapseAnim = AnimationUtils.loadAnimation(context, R.anim.result_layout_collapse)
        // Collapse hides the result layout only after its animation finishes, so the collapse
        // stays visible.
        resultCollapseAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                resultLayout!!.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // Pulsing background that checkClipboard shows while a copy waits to be looked up.
        bgAnim = AnimationUtils.loadAnimation(this, R.anim.service_bg_anim)
    }

    /**
     * Converts the view's local drawing rect to screen coordinates and tests the raw point. For a
     * view at screen position 0,213 sized 400 by 100, the rect becomes 0,213 to 400,313, so the
     * point 50,250 is inside and 50,400 is not.
     */
    private fun isPointInView(view: View, x: Int, y: Int): Boolean {
        val rect = Rect()
        val locations = IntArray(2)
        view.getDrawingRect(rect)
        view.getLocationOnScreen(locations)
        rect.offset(locations[0], locations[1])
        return rect.contains(x, y)
    }

    /**
     * Adds floatingView as a wrap-content overlay anchored top-left and makes it draggable.
     * FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows below, and
     * FLAG_WATCH_OUTSIDE_TOUCH still reports them here.
     */
    private fun setupWindow() {
        val metrics = context!!.resources.displayMetrics

        screenHeight = metrics.heightPixels
        // The overlay type depends on the API level: TYPE_PHONE up to API 25 and
        // TYPE_APPLICATION_OVERLAY after, the type Android requires for overlays from API 26.
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) LayoutParams.TYPE_PHONE else LayoutParams.TYPE_APPLICATION_OVERLAY,
            LayoutParams.FLAG_NOT_TOUCH_MODAL or LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        )
        layoutParams!!.gravity = Gravity.TOP or Gravity.LEFT
        // Starts one ninth of the way down the screen; on a display 1920 pixels tall that is y =
        // 213.
        layoutParams!!.y = screenHeight / 9
        layoutParams!!.x = 0
        windowManager!!.addView(floatingView, layoutParams)
        floatingView!!.setOnTouchListener(object : View.OnTouchListener {
            // Window and finger positions captured on ACTION_DOWN; each move adds the finger's
            // travel to the starting window position.
            private var startWindowPositionX = 0
            private var startWindowPositionY = 0
            private var startTouchPositionX = 0f
            private var startTouchPositionY = 0f
            private val created = System.currentTimeMillis()
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                pastHolder!!.visibility = View.GONE
                // ignore events for around 300 millis after the listener is created
                if (System.currentTimeMillis() - created <= 300) return false
                // Focus follows the touch: inside the panel the window becomes focusable so the
                // search box can take typing, and outside it gives up focus so the keyboard and
                // keys go to the app below.
                if (isPointInView(
                        floatingView!!,
                        event.rawX.toInt(),
                        event.rawY.toInt()
                    )
                ) makeFocusable() else makeUnfocusable()
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startWindowPositionX = layoutParams!!.x
                        startWindowPositionY = layoutParams!!.y
                        startTouchPositionX = event.rawX
                        startTouchPositionY = event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Example: with the window at x 0, a finger down at rawX 100 and moved to
                        // 160 gives x = 60.
                        layoutParams!!.x = startWindowPositionX + (event.rawX - startTouchPositionX).toInt()
                        layoutParams!!.y = startWindowPositionY + (event.rawY - startTouchPositionY).toInt()
                        windowManager!!.updateViewLayout(floatingView, layoutParams)
                    }
                    MotionEvent.ACTION_UP -> {
                        val diffX = (event.rawX - startTouchPositionX).toInt()
                        val diffY = (event.rawY - startTouchPositionY).toInt()
                        // a short movement counts as a tap
                        if (abs(diffX) < 10 && abs(diffY) < 10 && !resultShown) {
                            expandFloatingView()
                        }
                        // Consumes ACTION_UP whether or not the panel expanded.
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Runs on a separate thread because prepare() fetches the audio over the network and blocks.
     * word must not be null. On an IOException the error is only logged and nothing plays. The
     * player is released when it finishes or fails.
     */
    fun playGoogleTts(word: String?, lan: String) {
        // Builds the request from the word encoded with Uri.encode and the language tag, then
        // prepares synchronously on this worker thread.
        Thread(Runnable {
            val phrase = "&q=" + Uri.encode(word!!)
            val lang = "&tl=$lan"
            val uri = Uri.parse("https://translate.google.com/translate_tts?ie=UTF-8$phrase$lang&client=tw-ob")
            val player = MediaPlayer()
            try {
                player.setDataSource(context!!, uri)
                player.prepare()
                player.setOnCompletionListener { it.release() }
                player.start()
            } catch (e: IOException) {
                player.release()
                e.printStackTrace()
                Log.i("test", "error")
            }
        }).start()
    }

    /**
     * Restores the base flags without FLAG_NOT_FOCUSABLE so the window can take focus and keyboard
     * input; the check avoids a redundant updateViewLayout.
     */
    private fun makeFocusable() {
        if (!focusable) {
            layoutParams!!.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            windowManager!!.updateViewLayout(floatingView, layoutParams)
            focusable = true
        }
    }

    /**
     * Swaps the touch-modal flag for FLAG_NOT_FOCUSABLE; Android treats a non-focusable window as
     * not touch-modal, so touches outside the panel still pass through.
     */
    private fun makeUnfocusable() {
        if (focusable) {
            layoutParams!!.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            windowManager!!.updateViewLayout(floatingView, layoutParams)
            focusable = false
        }
    }

    /**
     * Idle state of the search row: only the mic button shows.
     */
    private fun showMicButton() {
        clearButton!!.visibility = View.GONE
        searchButton!!.visibility = View.GONE
        micButton!!.visibility = View.VISIBLE
    }

    /**
     * Loads suggestions for typed text. An English dictionary uses SearchedWordsLoader, and any
     * other dictionary gives SearchWordLoader the current direction; empty input returns before
     * anything changes.
     */
    private fun performSearch(searchWord: String) {
        if (searchWord.isEmpty()) return

        resultLayout!!.visibility = View.GONE
        if (DictionarySettings.isEnglishDictionary()) {
            SearchedWordsLoader(searchWord, object : SearchedWordsLoader.WordListCallback {
                override fun onResult(searchedWordList: List<SearchedWord>) {
                    if (!searchedWordList.isEmpty()) {
                        showWordList(searchedWordList, sourceLangEnglish)
                    } else {
                        hideWordList()
                    }
                }
            }).execute()
        } else {
            Log.i("tag", "searchWord isSourceLangEnglish: $sourceLangEnglish")
            SearchWordLoader(
                searchWord,
                if (sourceLangEnglish) LanguageStatus.ENGLISH else LanguageStatus.OTHER,
                object : SearchWordLoader.SearchResultCallback {
                    override fun onSearchResult(queryWord: String, searchedWordList: List<SearchedWord>, searchWordState: LanguageStatus) {
                        // In automatic mode the loader's detected language overwrites the
                        // direction, and the list is then built with that direction.
                        if (!DictionarySettings.isLanguageDirectionManual()) {
                            setSourceLangEnglish(searchWordState == LanguageStatus.ENGLISH)
                        }
                        if (!searchedWordList.isEmpty()) {
                            showWordList(searchedWordList, sourceLangEnglish)
                        } else {
                            hideWordList()
                        }
                    }
                }).execute()
        }
    }

    /**
     * Runs once per engine, since both were created with this listener. Each call sets UK on tts
     * and US on ttsUs, and only the UK result is checked for missing or unsupported data.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts!!.setLanguage(Locale.UK)
            ttsUs!!.setLanguage(Locale.US)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) Log.e("TTS", "This Language is not supported")
            tts!!.setOnUtteranceCompletedListener(NoOpUtteranceListener())
        } else Log.e("TTS", "Initilization Failed!")
    }

    /**
     * Sets context and preferences first, because the view setup below reads them, and registers
     * the clipboard listener for the life of the service.
     */
    override fun onCreate() {
        super.onCreate()
        context = this
        settingsState = AppPreferences.getInstance(this)
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager!!.addPrimaryClipChangedListener(clipChangedListener)

        // The one panel window is set up here, once per service. The order matters. bindViews
        // fills the view fields, setupListeners obtains windowManager, and setupWindow then uses
        // windowManager to add the overlay.
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        floatingView = inflater.inflate(R.layout.floating_service_layout, null)

        bindViews()
        setupListeners()
        setClickListeners()
        setupWindow()
        // focusable starts true, so this call applies FLAG_NOT_FOCUSABLE and the panel starts out
        // unable to take focus until it is touched.
        makeUnfocusable()

        // Manual direction adds the direction row, shown only while the box has focus in a
        // non-English dictionary, and makes the arrow and both labels swap the direction.
        if (DictionarySettings.isLanguageDirectionManual()) {
            searchBox?.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!DictionarySettings.isEnglishDictionary()) languageDirectionHolder?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    if (hasFocus) showKeyboardOn(this@FloatingWindowServices, v)
                }
            }
            val englishLabel = DictionarySettings.englishLanguageLabel()
            val otherLabel = DictionarySettings.otherLanguageLabel()
            sourceLang?.text = if (sourceLangEnglish) englishLabel else otherLabel
            destinationLang?.text = if (sourceLangEnglish) otherLabel else englishLabel
            languageDirectionArrow?.setOnClickListener { swapLanguageDirection() }
            sourceLang?.setOnClickListener { swapLanguageDirection() }
            destinationLang?.setOnClickListener { swapLanguageDirection() }
        } else {
            searchBox?.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (hasFocus) showKeyboardOn(this@FloatingWindowServices, v)
                }
            }
        }
    }

    /**
     * Each start hands its extras to the panel that onCreate added.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val data = intent.extras
        if (data != null) {
            // A start from the notification opens the panel; a clipboard extra goes to
            // checkClipboard, just like a copy the listener sees.
            if (data.getBoolean("arrived_from_notif_bundle", false)) expandFloatingView()
            clipboardText = data.getString("clipboard_text_bundle")
            if (clipboardText != null) checkClipboard()
        }
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
        // is killed, which keeps intent non-null here.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * Accessors for the last copied text, which the clipboard listener and onStartCommand set.
     */
    fun getClipboardText(): String? {
        return clipboardText
    }

    fun setClipboardText(clipboardText: String?) {
        this.clipboardText = clipboardText
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Removes the overlay, unregisters the clipboard listener, and stops both TTS engines and the
     * shared recognizer before the service goes away.
     */
    override fun onDestroy() {
        if (floatingView != null) windowManager!!.removeView(floatingView)
        clipboardManager?.removePrimaryClipChangedListener(clipChangedListener)
        tts?.shutdown()
        ttsUs?.shutdown()
        speechRecognizer?.destroy()
        super.onDestroy()
    }

    /**
     * Empties the suggestion list by installing an empty adapter with no click listener; the view
     * itself stays visible.
     */
    private fun hideWordList() {
        DebugLog.log("hideWordList")
        wordList!!.adapter = WordListAdapter(ArrayList(), true, null)
        wordListShown = false
    }

    private fun setSearching(searching: Boolean) {
        this.searching = searching
    }

    private fun setSearchWord(searchWord: String) {
        this.searchWord = searchWord
    }

    private fun setSourceLangEnglish(sourceLangEnglish: Boolean) {
        this.sourceLangEnglish = sourceLangEnglish
    }

    private fun setClipboardCopied(clipboardCopied: Boolean) {
        this.clipboardCopied = clipboardCopied
    }

    /**
     * With instant search on, a copy is looked up at once and the panel opens if needed. Otherwise
     * the background pulses and clipboardCopied stays true for 5000 ms, during which a tap on the
     * panel looks up the copy.
     */
    private fun checkClipboard() {
        if (settingsState!!.isInstantSearchEnabled()) {
            if (!resultShown) {
                expandFloatingView()
            }
            searchWord = clipboardText
            searchCurrentWord()
        } else {
            if (!resultShown) {
                animatedBg!!.visibility = View.VISIBLE
                animatedBg!!.startAnimation(bgAnim)
            }
            setClipboardCopied(true)
            // A new copy restarts the 5 seconds.
            copiedTimer.removeCallbacksAndMessages(null)
            // When the window ends the pulse stops, and a panel that was never opened is hidden
            // unless keep-visible is on.
            copiedTimer.postDelayed({
                animatedBg!!.clearAnimation()
                animatedBg!!.visibility = View.GONE
                setClipboardCopied(false)
                if (!resultShown) {
                    if (!settingsState!!.isKeepVisibleEnabled()) rootLayout!!.visibility = View.GONE
                }
            }, 5000)
        }
    }

    /**
     * Without the RECORD_AUDIO permission it starts SpeechService instead of listening; with the
     * permission it replaces any previous recognizer and listens for free-form US English.
     */
    private fun startVoiceRecognition() {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            startService(Intent(context, SpeechService::class.java))
        } else {
            val listener = SpeechRecognitionListener()
            // Destroys the previous recognizer first, so only one exists at a time.
            speechRecognizer?.destroy()
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
            speechRecognizer?.setRecognitionListener(listener)
            speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechIntent!!.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
            speechIntent!!.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak somthing...")
            speechIntent!!.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            speechIntent!!.putExtra("calling_package", this.packageName)
            speechRecognizer?.startListening(speechIntent)
        }
    }

    /**
     * Only onResults acts; every other callback, including onError, does nothing.
     */
    inner class SpeechRecognitionListener : RecognitionListener {
        override fun onReadyForSpeech(bundle: Bundle) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(v: Float) {}
        override fun onBufferReceived(bytes: ByteArray) {}
        override fun onEndOfSpeech() {}
        override fun onError(i: Int) {}

        /**
         * Several candidates are offered as suggestions, marked English-source and with empty
         * second fields; a single candidate is looked up directly; an empty list does nothing.
         */
        override fun onResults(results: Bundle) {
            val recognizedWords = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

            if (recognizedWords != null) {
                val searchedWordList: MutableList<SearchedWord> = ArrayList()
                for (recognizedWord in recognizedWords) {
                    searchedWordList.add(SearchedWord(recognizedWord, ""))
                }
                if (recognizedWords.size > 1) {
                    showWordList(searchedWordList, true)
                } else if (recognizedWords.size == 1) {
                    setSearchWord(recognizedWords[0])
                    searchCurrentWord()
                }
            }
        }

        override fun onPartialResults(bundle: Bundle) {}

        override fun onEvent(i: Int, bundle: Bundle) {}
    }

    companion object {
        /**
         * Lives in the companion object, so all instances of the service share it.
         */
        private var speechRecognizer: SpeechRecognizer? = null
    }
}
