/*
 * Shows the result page for one looked-up word inside a host MainActivity, choosing between an
 * offline dictionary lookup, an online lookup, a lookup from English into another language, or a
 * full machine translation. onViewCreated binds every view, reads the word and state from the
 * arguments, wires the listeners, then calls showResult, which is also the public entry point for
 * later searches. The loader callbacks fill the views and can call showResult again with state 2
 * when a lookup finds nothing. Three tabs under the result swap a ViewFlipper between offline,
 * online and related lists while a ConstraintSet transition slides a highlight, and an animating
 * flag blocks tab clicks until that transition ends.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.varunest.sparkbutton.SparkButton
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import net.lanneza.ar.AdLoader
import net.lanneza.ar.App
import net.lanneza.ar.R
import net.lanneza.ar.activities.MainActivity
import net.lanneza.ar.api.modle.TranslateResponse
import net.lanneza.ar.models.MeaningModel
import net.lanneza.ar.models.WordResult
import net.lanneza.ar.views.SelectableTextView

/**
 * The host must be a MainActivity, because onViewCreated casts the activity to it and the
 * translate and speaker handlers read its searchView or call its speech methods.
 */
class ResultFragment : Fragment() {
    /**
     * Set in onAttach and used as the Context for text-to-speech, animations, copy and share; it
     * is the attached Context, not the one from getContext().
     */
    private var context: Context? = null
    private var relatedList: RecyclerView? = null
    private var offlineList: RecyclerView? = null
    private var onlineList: RecyclerView? = null
    private var buttonsLayout: ConstraintLayout? = null
    private var otherToEngResultList: RecyclerView? = null
    private var scrollToTopButton: FloatingActionButton? = null
    private var speakerAnimation: Animation? = null
    private var otherToEngTitle: TextView? = null
    private var favouriteButton: SparkButton? = null
    private var otherToEngFavButton: SparkButton? = null
    private var offlineButton: TextView? = null
    private var onlineButton: TextView? = null
    private var relatedButton: TextView? = null
    private var usText: TextView? = null
    private var ukText: TextView? = null
    private var englishToOtherTitle: TextView? = null
    private var noResultText: TextView? = null
    private var connectionErrorLayout: View? = null
    private var resultViewFlipper: ViewFlipper? = null
    private var resultStateFlipper: ViewFlipper? = null
    private var ukLayout: LinearLayout? = null
    private var usLayout: LinearLayout? = null
    private var line1: View? = null
    private var line2: View? = null
    private var nestedScrollView: NestedScrollView? = null
    private var noResultWordHolder: View? = null
    /**
     * True from the start to the end or cancel of the tab highlight transition; tabClickListener
     * ignores clicks while it is set, so two slides never overlap.
     */
    private var animating: Boolean = false
    private var englishToOtherMean: TextView? = null
    private var englishToOtherMeanHolder: LinearLayout? = null
    private var otherSuggestionHolder: LinearLayout? = null
    private var englishSuggestionHolder: LinearLayout? = null
    private var englishSuggestionList: RecyclerView? = null
    private var otherSuggestionList: RecyclerView? = null
    /**
     * The word shown on the page; read from the arguments and replaced on each non-empty
     * showResult call, and used again by the speaker, favourite and retry handlers.
     */
    private var selectedWord: String? = null
    private var mainActivity: MainActivity? = null
    /**
     * Child index for resultStateFlipper, read as 0 offline, 1 online and 2 translation; the
     * loaders set it to 2 when a dictionary lookup finds nothing, so a retry then repeats the
     * translation.
     */
    private var resultState: Int = 0
    private var sourceText: SelectableTextView? = null
    private var targetText: SelectableTextView? = null
    private var translatePhoneticLayout: LinearLayout? = null
    private var translateAnswerLayout: LinearLayout? = null
    private var sourceLang: TextView? = null
    private var destinationLang: TextView? = null
    private var translateConnectionErrorLayout: CardView? = null
    private var translateUkLayout: LinearLayout? = null
    private var translateUsLayout: LinearLayout? = null
    private var adHolder: FrameLayout? = null
    private var translateProgressBar: ProgressBar? = null
    private var copyButton: ImageButton? = null
    private var shareButton: ImageButton? = null
    private var otherToEngMeanHolder: LinearLayout? = null
    private var otherToEngMean: SelectableTextView? = null
    private var otherToEngAdapter: MeaningAdapter? = null
    private var offlineAdapter: MeaningAdapter? = null
    private var onlineAdapter: OnlineAdapter? = null
    private var relatedAdapter: RelatedAdapter? = null
    private var wordMeaningAdapter: WordMeaningAdapter? = null


    /**
     * These three values are child indexes of resultViewFlipper, so the tabs must stay in offline,
     * online, related order in the layout.
     */
    private val offlineState = 0
    private val onlineState = 1
    private val relatedState = 2

    /**
     * Speaks the English side of a translation with a British or American voice, depending on
     * which phonetic row was tapped.
     */
    private val translateClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            var targetLang: String? = null
            var text: String? = null
            when (view.id) {
                // "en" is used for the UK row and "en-us" for the US row, the same codes the word
                // page's speaker rows pass.
                R.id.translateUkLayout -> {
                    targetLang = "en"
                }

                R.id.translateUsLayout -> {
                    targetLang = "en-us"
                }
            }
            val sourceName = mainActivity!!.searchView.sourceLanguageName
            val destinationName = mainActivity!!.searchView.destinationLanguageName
            // Checks the language names, not the codes: source text is spoken when the source is
            // English, otherwise the target text when the destination is English. When neither
            // side is English the text stays null and nothing is spoken.
            if (sourceName == "English") {
                text = sourceText!!.text.toString()
            } else if (destinationName == "English") {
                text = targetText!!.text.toString()
            }
            if (targetLang != null && text != null)
                TTSHelper.speak(App.context, text, targetLang)
        }

    }

    /**
     * Pronounces selectedWord after starting the speaker animation on the tapped row; with a
     * network it uses TTSHelper, otherwise it falls back to the activity's own UK or US speech
     * methods.
     */
    private val speakerClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            view.startAnimation(speakerAnimation)
            when (view.id) {
                R.id.ukLayout -> {
                    if (TTSHelper.isNetworkAvailable(context)) {
                        TTSHelper.speak(context, selectedWord, "en")
                    } else {
                        // Checked because the fragment may have been detached from its activity by
                        // the time the click arrives.
                        if (mainActivity != null) {
                            mainActivity!!.speakUk(selectedWord)
                        }
                    }
                }
                R.id.usLayout -> {
                    if (TTSHelper.isNetworkAvailable(context)) {
                        TTSHelper.speak(context, selectedWord, "en-us")
                    } else {
                        if (mainActivity != null) {
                            mainActivity!!.speakUs(selectedWord)
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the RelatedLoader result for an English source word and fills the title, the
     * favourite state, both phonetics and a two-row meaning list.
     */
    private val wordResultCallback = object : RelatedLoader.WordResultCallback {
        override fun onWordResult(wordResult: WordResult) {
            englishToOtherTitle!!.text = selectedWord
            favouriteButton!!.isChecked = wordResult.isWordSaved
            if (wordResult.usPhonetic.isNotEmpty()) {
                // A phonetic is wrapped in slashes, so "həˈləʊ" shows as "/həˈləʊ/"; an empty
                // phonetic clears the text instead of showing "//".
                usText!!.text = String.format("/%s/", wordResult.usPhonetic)
            } else {
                usText!!.text = ""
            }
            if (wordResult.ukPhonetic.isNotEmpty()) {
                ukText!!.text = String.format("/%s/", wordResult.ukPhonetic)
            } else {
                ukText!!.text = ""
            }

            // The list always has two entries, meaning first and synonyms second; an empty value
            // becomes null so each row keeps its position and WordMeaningAdapter receives the gap
            // as null.
            val list = ArrayList<String?>()
            if (wordResult.wordMean == "") {
                list.add(null)
            } else {
                list.add(wordResult.wordMean)
            }

            if (wordResult.synonyms == "") {
                list.add(null)
            } else {
                list.add(wordResult.synonyms)
            }
            wordMeaningAdapter = WordMeaningAdapter(list)
            offlineList!!.adapter = wordMeaningAdapter

            // The no-result message is shown only when both meaning and synonyms are empty;
            // showResult hides it again before each new search.
            if (wordResult.wordMean == "" && wordResult.synonyms == "") {
                noResultWordHolder!!.visibility = View.VISIBLE
                noResultText!!.text = String.format(getString(R.string.no_result_word), selectedWord)
            }
        }
    }

    /**
     * Switches between the offline, online and related tabs: it slides the highlight, hides the
     * divider lines next to the chosen tab after 300 ms and animates the flipper in the matching
     * direction.
     */
    private val tabClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (animating) {
                return
            }
            // Both dividers are made visible before any early return, which is why showResult
            // hides line1 again after its programmatic offline click.
            line1!!.visibility = View.VISIBLE
            line2!!.visibility = View.VISIBLE
            when (view.id) {
                R.id.offline_btn -> {
                    // Tapping the tab that is already shown does nothing beyond the divider reset
                    // above.
                    if (resultViewFlipper!!.displayedChild == offlineState) {
                        return
                    }
                    // Offline is the leftmost tab, so the highlight spans from the left edge of
                    // buttonsLayout to the right edge of line1.
                    runTabTransition(view, R.id.buttonsLayout, R.id.line1)
                    Handler().postDelayed({
                        line1!!.visibility = View.INVISIBLE
                    }, 300)

                    resultViewFlipper!!.setOutAnimation(context, R.anim.out_to_right)
                    resultViewFlipper!!.setInAnimation(context, R.anim.in_from_left)
                    resultViewFlipper!!.displayedChild = offlineState
                }
                R.id.online_btn -> {
                    if (resultViewFlipper!!.displayedChild == onlineState) {
                        return
                    }
                    // The online tab sits between the two dividers, so both are hidden once the
                    // highlight arrives.
                    runTabTransition(view, R.id.line1, R.id.line2)
                    Handler().postDelayed({
                        line1!!.visibility = View.INVISIBLE
                        line2!!.visibility = View.INVISIBLE
                    }, 300)
                    // Coming from related (to the right) the page slides right; coming from
                    // offline (to the left) it slides left, so the motion follows the tab order.
                    if (resultViewFlipper!!.displayedChild != offlineState) {
                        resultViewFlipper!!.setOutAnimation(context, R.anim.out_to_right)
                        resultViewFlipper!!.setInAnimation(context, R.anim.in_from_left)

                    } else {
                        resultViewFlipper!!.setOutAnimation(context, R.anim.out_to_left)
                        resultViewFlipper!!.setInAnimation(context, R.anim.in_from_right)
                    }
                    resultViewFlipper!!.displayedChild = onlineState
                    // The network is checked each time the online tab is opened, swapping the list
                    // for the connection error layout when there is none.
                    if (TTSHelper.isNetworkAvailable(context)) {
                        onlineList!!.visibility = View.VISIBLE
                        connectionErrorLayout!!.visibility = View.GONE
                    } else {
                        onlineList!!.visibility = View.GONE
                        connectionErrorLayout!!.visibility = View.VISIBLE
                    }
                }
                R.id.related_btn -> {
                    if (resultViewFlipper!!.displayedChild == relatedState) {
                        return
                    }
                    // Related is the rightmost tab, so the highlight spans from line2 to the right
                    // edge of buttonsLayout.
                    runTabTransition(view, R.id.line2, R.id.buttonsLayout)
                    Handler().postDelayed({
                        line2!!.visibility = View.INVISIBLE
                    }, 300)
                    resultViewFlipper!!.setOutAnimation(context, R.anim.out_to_left)
                    resultViewFlipper!!.setInAnimation(context, R.anim.in_from_right)
                    resultViewFlipper!!.displayedChild = relatedState
                }
            }
        }
    }

    /**
     * Arguments must be read before the lists are set up; all three steps need the views already
     * bound by bindViews.
     */
    private fun initAll() {
        readArguments()
        initRecyclers()
        initOtherToEngLayout()
    }

    /**
     * Prepares the speaker rows, the three result lists, the tab and scroll listeners and the
     * divider colours.
     */
    private fun initRecyclers() {
        ukLayout!!.setOnClickListener(speakerClickListener)
        usLayout!!.setOnClickListener(speakerClickListener)
        speakerAnimation = AnimationUtils.loadAnimation(context, R.anim.speaker_anim)
        (offlineList!!.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Nested scrolling is disabled on each list so the enclosing NestedScrollView does all the
        // scrolling and its scroll listener sees every move.
        offlineList!!.isNestedScrollingEnabled = false
        offlineList!!.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        onlineList!!.isNestedScrollingEnabled = false
        onlineList!!.itemAnimator = null
        onlineList!!.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        relatedList!!.isNestedScrollingEnabled = false
        (relatedList!!.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        relatedList!!.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        setupClickListeners()
        setupScrollListener()
        // The divider colour follows App.isDarkTheme here once; a theme change after this point
        // does not recolour them.
        if (App.isDarkTheme) {
            line1!!.setBackgroundColor(resources.getColor(R.color.list_color_night))
            line2!!.setBackgroundColor(resources.getColor(R.color.list_color_night))
        } else {
            line1!!.setBackgroundColor(resources.getColor(R.color.gray_border))
            line2!!.setBackgroundColor(resources.getColor(R.color.gray_border))
        }
    }

    private fun setupScrollListener() {
        // Shows the collapse button only while no item detail of the visible tab is on screen
        nestedScrollView!!.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
            var activeList: RecyclerView? = offlineList
            if (resultViewFlipper!!.displayedChild == onlineState) {
                activeList = onlineList
            } else if (resultViewFlipper!!.displayedChild == relatedState) {
                activeList = relatedList
            }
            // No adapter means the tab has not been filled yet, so the button is left as it is.
            if (activeList!!.adapter == null) {
                return@OnScrollChangeListener
            }
            // Only adapters that report stable ids are inspected, so lists built on adapters
            // without them never change the button.
            if (activeList.adapter!!.hasStableIds()) {
                var itemIsExpanded = false
                // findViewHolderForAdapterPosition returns null for items not laid out, so only
                // items near the screen can count as expanded.
                for (i in 0 until activeList.adapter!!.itemCount) {
                    val holder = activeList.findViewHolderForAdapterPosition(i)
                    // Ad rows carry no detail layout and are skipped.
                    if (holder is AdViewHolder) {
                        continue
                    }
                    val wordViewHolder = holder as WordViewHolder?
                    if (wordViewHolder != null && TTSHelper.isViewVisible(wordViewHolder.detailLayout)) {
                        itemIsExpanded = true
                        break
                    }
                }
                if (!itemIsExpanded) {
                    scrollToTopButton!!.show()
                } else {
                    scrollToTopButton!!.hide()
                }
            }
        })
    }

    /**
     * The other-to-English result list needs only a plain vertical layout manager; its adapter is
     * set by searchOnline.
     */
    private fun initOtherToEngLayout() {
        otherToEngResultList!!.setLayoutManager(LinearLayoutManager(getContext()))
    }

    /**
     * Toggles selectedWord in the favourites_word table and updates the tapped heart, used by both
     * the English and the other-to-English favourite buttons.
     */
    private fun updateFavourite(button: SparkButton) {
        // An empty word is never saved or removed.
        if (selectedWord == "")
            return
        if (!TTSHelper.isFavouriteWord(selectedWord)) {
            // The date is stored as year, month and day with US digits, so the stored text does
            // not depend on the device locale.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val cv = ContentValues()
            cv.put("word", selectedWord)
            cv.put("date", date)
            Database.getInstanse().db.insert("favourites_word", null, cv)
            button.isChecked = true
            // The burst animation plays only when a word is added, not when it is removed.
            button.playAnimation()
        } else {
            // Removal ignores letter case, so a word saved as "Apple" is also removed for "apple".
            Database.getInstanse().db.delete("favourites_word", "word = ?  COLLATE NOCASE ", arrayOf(selectedWord))
            button.isChecked = false
        }
    }

    /**
     * Called from showResult only for a translation result and only when PreferenceManager reports
     * ads as enabled.
     */
    private fun loadAd() {
        AdLoader(adHolder, EmptyAdListener()).load()
    }

    /**
     * Passed to AdLoader where a listener is required; both callbacks are ignored, so a failed ad
     * leaves adHolder as it was.
     */
    class EmptyAdListener internal constructor() : AdLoader.AdListener {
        override fun onAdLoaded() {}
        override fun onAdFailed() {}
    }

    /**
     * Greys all three tab labels, then whitens the tapped one after 400 ms, the same length as the
     * highlight transition.
     */
    private fun runTabTransition(view: View, leftAnchor: Int, rightAnchor: Int) {
        offlineButton!!.setTextColor(resources.getColor(R.color.disable_color))
        onlineButton!!.setTextColor(resources.getColor(R.color.disable_color))
        relatedButton!!.setTextColor(resources.getColor(R.color.disable_color))
        // The tapped view is cast to TextView, so it must be one of the three tab labels.
        Handler().postDelayed({ (view as TextView).setTextColor(resources.getColor(R.color.white)) }, 400)

        val constraint = ConstraintSet()
        constraint.clone(buttonsLayout)
        // selected_bg is stretched between the left of leftAnchor and the right of rightAnchor.
        // Which two views are passed decides which tab it covers.
        constraint.connect(R.id.selected_bg, ConstraintSet.RIGHT, rightAnchor, ConstraintSet.RIGHT)
        constraint.connect(R.id.selected_bg, ConstraintSet.LEFT, leftAnchor, ConstraintSet.LEFT)
        val set = ChangeBounds()
        // A tension of 1.0 makes the highlight pull back slightly before moving and overshoot
        // slightly before settling.
        set.setInterpolator(AnticipateOvershootInterpolator(1.0f))
        set.setDuration(400)
        // This listener is the only place that sets and clears animating, so cancellation must
        // clear it too or the tabs would stay locked.
        set.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
                animating = true
            }

            override fun onTransitionEnd(transition: Transition) {
                animating = false
            }

            override fun onTransitionCancel(transition: Transition) {
                animating = false
            }

            override fun onTransitionPause(transition: Transition) {}
            override fun onTransitionResume(transition: Transition) {}
        })
        // beginDelayedTransition must come before applyTo so the constraint change is animated
        // rather than applied at once.
        TransitionManager.beginDelayedTransition(buttonsLayout!!, set)
        constraint.applyTo(buttonsLayout)
    }

    /**
     * Wires the collapse button, the three tabs and the two favourite buttons.
     */
    private fun setupClickListeners() {
        // The collapse button folds the first expanded word item on screen in the current tab,
        // then hides itself; the scroll listener shows it again once no detail is visible.
        scrollToTopButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var activeList: RecyclerView? = offlineList
                if (resultViewFlipper!!.displayedChild == onlineState) {
                    activeList = onlineList
                } else if (resultViewFlipper!!.displayedChild == relatedState) {
                    activeList = relatedList
                }
                if (activeList!!.adapter == null) {
                    return
                }
                if (activeList.adapter!!.hasStableIds()) {
                    for (i in 0 until activeList.adapter!!.itemCount) {
                        val holder = activeList.findViewHolderForAdapterPosition(i)
                        if (holder is AdViewHolder) {
                            continue
                        }
                        val wordViewHolder = holder as WordViewHolder?
                        if (wordViewHolder != null && wordViewHolder.isExpanded && TTSHelper.isViewVisible(wordViewHolder.itemView)) {
                            wordViewHolder.isExpanded = false
                            wordViewHolder.updateExpandState()
                            if (scrollToTopButton!!.isShown) {
                                scrollToTopButton!!.hide()
                            }
                            // Only one item is collapsed per tap.
                            return
                        }
                    }
                }
            }
        })
        offlineButton!!.setOnClickListener(tabClickListener)
        onlineButton!!.setOnClickListener(tabClickListener)
        relatedButton!!.setOnClickListener(tabClickListener)
        favouriteButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                updateFavourite(view as SparkButton)
            }
        })
        otherToEngFavButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                updateFavourite(view as SparkButton)
            }
        })
    }

    /**
     * Missing keys fall back to an empty word and state 0; showResult then flips to the offline
     * state but skips the search for an empty word.
     */
    private fun readArguments() {
        if (arguments != null) {
            selectedWord = arguments!!.getString("selected_word_bundle_key", "")
            resultState = arguments!!.getInt("result_state_bundle_key", 0)
        }
    }

    /**
     * Every view field is filled here and must be bound before initAll and showResult use them.
     */
    private fun bindViews(view: View) {
        bindMainViews(view)
        bindOtherToEngViews(view)
        bindEnglishViews(view)
    }

    private fun bindMainViews(view: View) {
        favouriteButton = view.findViewById(R.id.favourite_btn)
        englishToOtherTitle = view.findViewById(R.id.english_to_other_tilte)
        usText = view.findViewById(R.id.result_usText)
        ukText = view.findViewById(R.id.result_ukText)
        ukLayout = view.findViewById(R.id.ukLayout)
        usLayout = view.findViewById(R.id.usLayout)
        offlineList = view.findViewById(R.id.offline_list)
        onlineList = view.findViewById(R.id.online_list)
        relatedList = view.findViewById(R.id.related_list)
        buttonsLayout = view.findViewById(R.id.buttonsLayout)
        line1 = view.findViewById(R.id.line1)
        line2 = view.findViewById(R.id.line2)
        offlineButton = view.findViewById(R.id.offline_btn)
        onlineButton = view.findViewById(R.id.online_btn)
        relatedButton = view.findViewById(R.id.related_btn)
        resultViewFlipper = view.findViewById(R.id.result_view_flipper)
        resultStateFlipper = view.findViewById(R.id.result_state_flipper)
        noResultWordHolder = view.findViewById(R.id.no_result_word_holder)
        noResultText = view.findViewById(R.id.no_result_txv)
        connectionErrorLayout = view.findViewById(R.id.connection_error_layout)
        nestedScrollView = view.findViewById(R.id.nested_scroll_view)
        scrollToTopButton = view.findViewById(R.id.collapse_arrow)

        englishToOtherMean = view.findViewById(R.id.english_to_other_mean)
        englishToOtherMeanHolder = view.findViewById(R.id.english_to_other_mean_holder)

        englishSuggestionHolder = view.findViewById(R.id.english_suggestion_holder)
        englishSuggestionList = view.findViewById(R.id.english_suggetion_listView)

        otherSuggestionHolder = view.findViewById(R.id.other_suggestion_holder)
        otherSuggestionList = view.findViewById(R.id.other_suggetion_listView)
        // With an English source the English-to-other meaning holder is hidden; otherwise a bullet
        // icon is placed at the start of the meaning, on the left for left-to-right languages and
        // on the right for right-to-left ones.
        if (DictionarySettings.isEnglishSource()) {
            if (englishToOtherMeanHolder != null) {
                englishToOtherMeanHolder!!.visibility = View.GONE
            }
        } else if (DictionarySettings.isLeftToRight()) {
            englishToOtherMean?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_12dp, 0, 0, 0)
        } else {
            englishToOtherMean?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_12dp, 0)
        }
    }

    private fun bindOtherToEngViews(view: View) {
        otherToEngFavButton = view.findViewById(R.id.other_to_eng_fav_btn)
        otherToEngTitle = view.findViewById(R.id.other_to_eng_title)
        otherToEngResultList = view.findViewById(R.id.other_to_eng_result_list)
        otherToEngMean = view.findViewById(R.id.other_to_eng_mean)
        otherToEngMeanHolder = view.findViewById(R.id.other_to_eng_mean_holder)
    }

    /**
     * The translation views are looked up with null checks before wiring listeners, so a layout
     * without some of them is still accepted here.
     */
    private fun bindEnglishViews(view: View) {
        sourceText = view.findViewById(R.id.source_txv)
        targetText = view.findViewById(R.id.target_txv)
        translateAnswerLayout = view.findViewById(R.id.translate_answer_layout)
        sourceLang = view.findViewById(R.id.source_lang)
        destinationLang = view.findViewById(R.id.destination_lang)
        translateConnectionErrorLayout = view.findViewById(R.id.translate_connection_error_layout)
        translatePhoneticLayout = view.findViewById(R.id.translatePhoneticLayout)
        translateUkLayout = view.findViewById(R.id.translateUkLayout)
        translateUsLayout = view.findViewById(R.id.translateUsLayout)
        adHolder = view.findViewById(R.id.ad_holder)
        translateProgressBar = view.findViewById(R.id.translate_progress_bar)
        copyButton = view.findViewById(R.id.copy_btn)
        shareButton = view.findViewById(R.id.share_btn)
        if (translateUkLayout != null)
            translateUkLayout!!.setOnClickListener(translateClickListener)

        if (translateUsLayout != null)
            translateUsLayout!!.setOnClickListener(translateClickListener)

        if (copyButton != null) {
            copyButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Copy and share both use the translated target text, not the source text.
                    TTSHelper.copyText(context, null, targetText!!.text.toString())
                }
            })
        }

        if (shareButton != null) {
            shareButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    TTSHelper.shareText(context, null, targetText!!.text.toString())
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity is stored before binding so the listeners wired during binding can reach
        // it.
        mainActivity = activity as MainActivity?
        bindViews(view)
        initAll()

        // This retry button is the one inside the translation error card; it repeats the last
        // search only when a network is available, otherwise the tap does nothing.
        translateConnectionErrorLayout!!.findViewById<View>(R.id.connection_retry_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (TTSHelper.isNetworkAvailable(App.context)) {
                    showResult(selectedWord!!, resultState)
                }
            }
        })

        // view.findViewById returns the first view with this id in the page, which may be a
        // different retry button from the one inside the translation card; it repeats the search
        // under the same condition.
        view.findViewById<View>(R.id.connection_retry_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (TTSHelper.isNetworkAvailable(App.context)) {
                    showResult(selectedWord!!, resultState)
                }
            }

        })
        // The first search runs with the word and state read from the arguments.
        showResult(selectedWord!!, resultState)
    }

    /**
     * Shows the progress bar, labels both language names from the activity's search view and
     * requests a translation of text with the selected language codes.
     */
    fun translateWord(text: String) {
        translateProgressBar!!.visibility = View.VISIBLE
        targetText!!.visibility = View.GONE
        val sourceCode = mainActivity!!.searchView.sourceLanguageCode
        val targetCode = mainActivity!!.searchView.destinationLanguageCode
        val sourceName = mainActivity!!.searchView.sourceLanguageName
        val targetName = mainActivity!!.searchView.destinationLanguageName
        sourceLang!!.text = sourceName
        destinationLang!!.text = targetName
        TranslateRequest(object : TranslateListener.TranslateCallback {
            override fun onTranslated(translateResponse: TranslateResponse) {
                if (translateResponse.translatedText != null) {
                    targetText!!.visibility = View.VISIBLE
                    // The UK and US phonetic rows are shown only when one side's code is "en",
                    // since translateClickListener can only speak an English side.
                    if (sourceCode == "en" || targetCode == "en") {
                        translatePhoneticLayout!!.visibility = View.VISIBLE
                    } else {
                        translatePhoneticLayout!!.visibility = View.GONE
                    }
                    // The progress bar stays visible if the response has no translated text,
                    // because only this branch hides it.
                    targetText!!.setNewText(translateResponse.translatedText)
                    translateProgressBar!!.visibility = View.GONE
                }
            }

            override fun onFailure(cause: String) {
                translateProgressBar!!.visibility = View.GONE
                Log.i("tag", "cause: $cause")
                // The error toast is skipped when the fragment is no longer attached, because
                // getString needs an attached context.
                if (getContext() != null) {
                    ToastHelper.makeText(getContext()!!, getString(R.string.an_error), Toast.LENGTH_SHORT).show()
                }
            }
        }).translate(text, sourceCode, targetCode)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    /**
     * Only inflates the layout; all binding happens in onViewCreated once the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.result_page_layout, container, false)
    }

    /**
     * Entry point for every search: it flips to the page for state, resets the result lists and
     * tabs, then starts the lookup chosen by the source language and state.
     */
    fun showResult(word: String, state: Int) {

        // The page is flipped before the empty check, so an empty word still shows the requested
        // state but leaves its previous content.
        resultStateFlipper!!.displayedChild = state
        if (word.isEmpty()) {
            return
        }
        selectedWord = word
        noResultWordHolder!!.visibility = View.GONE
        // New online and related adapters are created for each word so the old word's results are
        // dropped.
        onlineAdapter = OnlineAdapter(word)
        onlineList!!.adapter = onlineAdapter
        relatedAdapter = RelatedAdapter(word)
        relatedList!!.adapter = relatedAdapter
        // The click returns the tabs to offline; if offline is already shown the listener only
        // makes both dividers visible, so line1 is hidden again next.
        offlineButton!!.performClick()
        line1!!.visibility = View.INVISIBLE
        Log.i("tag", "###########")
        Log.i("tag", "word: $word")

        // An English source always takes the English-to-other lookup and ignores state.
        if (DictionarySettings.isEnglishSource()) {
            searchOtherLanguage(word)
        } else if (state == 0) {
            searchOffline(word)
        } else if (state == 1) {
            otherToEngTitle!!.text = word
            searchOnline(word)
        } else if (state == 2) {
            // Without a network the translation page shows only its error card, whose retry button
            // calls this method again.
            if (!TTSHelper.isNetworkAvailable(App.context)) {
                translateAnswerLayout!!.visibility = View.GONE
                translateConnectionErrorLayout!!.visibility = View.VISIBLE
                return
            }
            translateAnswerLayout!!.visibility = View.VISIBLE
            translateConnectionErrorLayout!!.visibility = View.GONE
            // The source panel shows selectedWord, which was just set to word.
            sourceText!!.setNewText(selectedWord)
            translateWord(word)
            val ts = PreferenceManager.getInstance(App.context)
            if (ts.isAdEnabled()) {
                loadAd()
            }
        }
    }

    /**
     * Looks the word up with MeaningLoader's flag set to true; a model with no word falls back to
     * translation, and a null model leaves the page unchanged.
     */
    private fun searchOffline(word: String) {
        // The word is upper-cased with the locale-neutral rules, so "apple" is looked up as
        // "APPLE" on every device.
        MeaningLoader(word.uppercase(Locale.ROOT), true, object : MeaningLoader.MeaningCallback {
            override fun onMeaningLoaded(meaningModel: MeaningModel?) {
                var english: CharSequence?
                if (meaningModel != null) {
                    if (meaningModel.word == null) {
                        // The state is stored as 2 before calling showResult, so later retries
                        // also repeat the translation.
                        resultState = 2
                        showResult(selectedWord!!, resultState)
                    } else {
                        // A found word reveals every part of the result page that an earlier
                        // search may have hidden.
                        favouriteButton!!.visibility = View.VISIBLE
                        usLayout!!.visibility = View.VISIBLE
                        ukLayout!!.visibility = View.VISIBLE
                        englishToOtherMeanHolder!!.visibility = View.VISIBLE
                        buttonsLayout!!.visibility = View.VISIBLE
                        resultViewFlipper!!.visibility = View.VISIBLE
                        englishSuggestionHolder!!.visibility = View.GONE
                        favouriteButton!!.isChecked = meaningModel.isWordSaved
                        english = meaningModel.mean
                        englishToOtherTitle!!.text = meaningModel.word
                        // An empty or missing meaning hides its holder instead of showing a blank
                        // row.
                        if (english == null || english.isEmpty()) {
                            englishToOtherMeanHolder!!.visibility = View.GONE
                        } else {
                            englishToOtherMeanHolder!!.visibility = View.VISIBLE
                            englishToOtherMean!!.text = english
                        }
                        val ukPhonetic = meaningModel.ukPhonetic
                        val usPhonetic = meaningModel.usPhonetic
                        if (ukPhonetic != null && ukPhonetic.isNotEmpty()) {
                            ukText!!.text = String.format("/%s/", ukPhonetic)
                        } else {
                            ukText!!.text = ""
                        }
                        if (usPhonetic != null && usPhonetic.isNotEmpty()) {
                            usText!!.text = String.format("/%s/", usPhonetic)
                        } else {
                            usText!!.text = ""
                        }
                        offlineAdapter = MeaningAdapter(meaningModel)
                        offlineList!!.adapter = offlineAdapter
                    }
                }
            }
        }).execute()
    }

    /**
     * English to other languages
     */
    private fun searchOtherLanguage(word: String) {
        RelatedLoader(word, wordResultCallback).execute()
    }

    /**
     * Looks the word up with MeaningLoader's flag set to false and shows its English meanings
     * joined by commas, falling back to translation when they join to nothing.
     */
    private fun searchOnline(word: String) {
        MeaningLoader(word, false, object : MeaningLoader.MeaningCallback {
            override fun onMeaningLoaded(meaningModel: MeaningModel?) {
                if (meaningModel == null) {
                    return
                }
                Log.i("tag", "meaningModel.isWordSaved()" + meaningModel.isWordSaved())
                otherToEngFavButton!!.isChecked = meaningModel.isWordSaved
                val wordEn = meaningModel.englishMeanList
                if (wordEn != null) {
                    val builder = StringBuilder()
                    // Meanings are joined with ", " and no trailing separator, so ["a", "b", "c"]
                    // becomes "a, b, c".
                    for (i in wordEn.indices) {
                        builder.append(wordEn[i])
                        if (i != wordEn.size - 1) {
                            builder.append(", ")
                        }
                    }
                    val meanString = builder.toString()
                    // The literal text "null" is treated as no meaning, as well as an empty
                    // string, and both lead to the translation fallback.
                    if (meanString != "null" && meanString.isNotEmpty()) {
                        otherSuggestionHolder!!.visibility = View.GONE
                        otherToEngMeanHolder!!.visibility = View.VISIBLE
                        otherToEngMean!!.setNewText(builder)
                    } else {
                        resultState = 2
                        showResult(selectedWord!!, resultState)
                    }
                } else {
                    Log.i("tag", "mean list is null")
                }
                // The result list is filled from the model in every non-null case, including after
                // the fallback above.
                otherToEngAdapter = MeaningAdapter(meaningModel)
                otherToEngResultList!!.adapter = otherToEngAdapter
            }
        }).execute()
    }

    /**
     * Hides the collapse button when the page stops; the scroll listener shows it again when the
     * user next scrolls.
     */
    override fun onStop() {
        super.onStop()
        scrollToTopButton!!.hide()
    }

    companion object {
        private val TAG = ResultFragment::class.java.simpleName

        /**
         * Read-only access to the class's simple name, "ResultFragment".
         */
        val logTag: String
            get() = TAG
    }
}
