package net.lanneza.ar.activities

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.Locale
import net.lanneza.ar.App
import net.lanneza.ar.PurchaseManager
import net.lanneza.ar.R
import net.welberia.floatingsearchview.FloatingSearchView
import net.welberia.floatingsearchview.LanguageEntry
import unnamed.DatabaseDownloadDialog
import unnamed.DatabasePaths
import unnamed.PreferenceManager
import unnamed.ResultFragment
import unnamed.Settings2
import unnamed.isEnglishWord

/**
 * The launcher: a search view whose word is shown by ResultFragment.
 */
class MainActivity : AppCompatActivity() {
    lateinit var searchView: FloatingSearchView
    private var ttsUk: TextToSpeech? = null
    private var ttsUs: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(App.getCurrentThemeResId())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        searchView = findViewById(R.id.searchView)
        searchView.setLanguages(listOf(
            LanguageEntry(Settings2.englishLanguageLabel(), "en"),
            LanguageEntry(Settings2.otherLanguageLabel(), Settings2.instance().languageCode())
        ))
        searchView.onSearch = { showWord(it) }
        findViewById<android.view.View>(R.id.settings_btn).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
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
     * language (1).
     */
    fun showWord(word: String) {
        if (word.isEmpty()) return
        val state = if (word.trim().contains(" ")) 2 else if (isEnglishWord(word)) 0 else 1
        val fragment = ResultFragment()
        val arguments = Bundle()
        arguments.putString("selected_word_bundle_key", word.trim())
        arguments.putInt("result_state_bundle_key", state)
        fragment.arguments = arguments
        supportFragmentManager.beginTransaction().replace(R.id.result_container, fragment).commitNow()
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
