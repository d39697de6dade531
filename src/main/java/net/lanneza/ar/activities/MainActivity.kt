package net.lanneza.ar.activities

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.Locale
import net.lanneza.ar.App
import net.lanneza.ar.PurchaseManager
import net.lanneza.ar.R
import net.welberia.floatingsearchview.FloatingSearchView
import net.welberia.floatingsearchview.LanguageEntry
import unnamed.Database
import unnamed.DatabaseDownloadDialog
import unnamed.DatabasePaths
import unnamed.DictionarySettings
import unnamed.PreferenceManager
import unnamed.ResultFragment
import unnamed.isEnglishWord

/**
 * The launcher: a search view whose word is shown by ResultFragment.
 */
class MainActivity : AppCompatActivity() {
    lateinit var searchView: FloatingSearchView
    private var ttsUk: TextToSpeech? = null
    private var ttsUs: TextToSpeech? = null
    private var themeResId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        themeResId = App.getCurrentThemeResId()
        setTheme(themeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        searchView = findViewById(R.id.searchView)
        searchView.setLanguages(listOf(
            LanguageEntry(DictionarySettings.englishLanguageLabel(), "en"),
            LanguageEntry(DictionarySettings.otherLanguageLabel(), DictionarySettings.instance().languageCode())
        ))
        searchView.onSearch = { showWord(it) }
        findViewById<android.view.View>(R.id.settings_btn).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        findViewById<android.view.View>(R.id.media_btn).setOnClickListener { showLearningMedia() }
        // Nothing can be looked up until the dictionary has been downloaded.
        if (!File(DatabasePaths.dbPath).exists()) {
            DatabaseDownloadDialog(this).show()
            return
        }
        if (!PreferenceManager.getInstance(this).purchaseHistoryChecked) {
            PurchaseManager(this).queryPurchases()
        }
        ttsUk = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) ttsUk?.language = Locale.UK }
        ttsUs = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) ttsUs?.language = Locale.US }
        intent.getStringExtra("search_word_bundle_key")?.let {
            searchView.queryBox.setText(it)
            showWord(it)
        }
    }

    /**
     * A phrase is translated (state 2); a word is looked up as English (0) or as the other
     * language (1). In English-only mode every word goes to the English look-up, which fills 0.
     */
    fun showWord(word: String) {
        if (word.isEmpty()) return
        val state = if (DictionarySettings.isEnglishSource()) 0 else if (word.trim().contains(" ")) 2 else if (isEnglishWord(word)) 0 else 1
        val fragment = ResultFragment()
        val arguments = Bundle()
        arguments.putString("selected_word_bundle_key", word.trim())
        arguments.putInt("result_state_bundle_key", state)
        fragment.arguments = arguments
        supportFragmentManager.beginTransaction().replace(R.id.result_container, fragment).commitNow()
    }

    /** Coming back after the theme was changed in the settings, the screen takes the new theme. */
    override fun onRestart() {
        super.onRestart()
        if (themeResId != App.getCurrentThemeResId()) recreate()
    }

    /**
     * The learning media by title; a row opens its page, starred when favourites_media holds it.
     */
    private fun showLearningMedia() {
        val media = ArrayList<Triple<String, String, Boolean>>()
        Database.getInstanse().database.rawQuery("SELECT id, title, id IN (SELECT id FROM favourites_media) FROM media", null).use {
            while (it.moveToNext()) media.add(Triple(it.getString(0), it.getString(1), it.getInt(2) == 1))
        }
        AlertDialog.Builder(this).setTitle("Learning media").setItems(media.map { it.second }.toTypedArray()) { _, row ->
            startActivity(Intent(this, LearningMediaDetailActivity::class.java)
                .putExtra("learning_media_id_key", media[row].first)
                .putExtra("learning_media_detail_starred", media[row].third))
        }.show()
    }

    fun speakUk(word: String?) {
        ttsUk?.speak(word, TextToSpeech.QUEUE_FLUSH, null, "uk")
    }

    fun speakUs(word: String?) {
        ttsUs?.speak(word, TextToSpeech.QUEUE_FLUSH, null, "us")
    }

    override fun onDestroy() {
        ttsUk?.shutdown()
        ttsUs?.shutdown()
        super.onDestroy()
    }
}
