/*
 * Robolectric tests of the data layer. They cover the first-start download and extraction of both
 * databases, with the progress, error, retry and exit paths, and the reopening of Database. They
 * also check each loader's results against the test data and the server field. firstStart clears
 * the databases so MainActivity must fetch them again. load turns a loader's callback into a
 * return value by waiting until the callback has stored its result.
 */
package net.lanneza.ar

import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import net.lanneza.ar.activities.MainActivity
import net.lanneza.ar.api.modle.TranslateResponse
import net.lanneza.ar.models.LearningMedia
import net.lanneza.ar.models.MeaningModel
import net.lanneza.ar.models.SearchedWord
import net.lanneza.ar.models.WordResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.Database
import unnamed.DatabasePaths
import unnamed.MeaningLoader
import unnamed.MediaLoader
import unnamed.RelatedLoader
import unnamed.SearchWordLoader
import unnamed.SearchedWordsLoader
import unnamed.TranslateListener
import unnamed.TranslateRequest
import java.io.File
import java.net.InetSocketAddress

class DataTest : WithData() {
    private fun firstStart(): MainActivity {
        // Closing the open databases and deleting their files sends MainActivity down the
        // first-start path with the download dialog.
        Database.reset()
        File(DatabasePaths.databasesDir).deleteRecursively()
        // Creates the parent of the download directory so the download has somewhere to write.
        File(DatabasePaths.downloadDir).parentFile!!.mkdirs()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun firstStartDownloadsExtractsAndRestartsWithoutTheDialog() {
        val activity = firstStart()
        assertTrue(ShadowDialog.getLatestDialog() is unnamed.DatabaseDownloadDialog)
        waitUntil { activity.isFinishing }
        // Once the activity is finishing, the progress text must read "%100" and both database
        // files must exist.
        assertEquals("%100", dialogText(R.id.downloadProgressText))
        assertTrue(File(DatabasePaths.dbPath).exists() && File(DatabasePaths.learningDbPath).exists())
        val restart = shadowOf(activity).nextStartedActivity
        val dialogs = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        // Starting from the restart intent shows no further dialog, since the databases now exist.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun failedDownloadShowsTheErrorAndRetryStartsAgainFromZero() {
        // Prefixing every download path with /missing makes the download fail, which shows the
        // error layout.
        System.setProperty("net.lanneza.ar.host", server.url + "/missing")
        val activity = firstStart()
        waitUntil { shown(R.id.errorLayout) }
        assertTrue(dialogText(R.id.errorTextView).startsWith("Download error"))
        System.setProperty("net.lanneza.ar.host", server.url)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.retryButton).performClick()
        // Retry hides the error and restarts the progress at "%0" with the restored host, and the
        // download then completes.
        assertFalse(shown(R.id.errorLayout))
        assertEquals("%0", dialogText(R.id.downloadProgressText))
        waitUntil { activity.isFinishing }
    }

    @Test
    fun brokenArchiveShowsTheExtractionErrorAndExitClosesTheTask() {
        // Port 0 lets the system pick a free port.
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers 200 with the four bytes of "junk", so the download succeeds and the
        // failure comes at extraction.
        broken.createContext("/") { it.sendResponseHeaders(200, 4); it.responseBody.use { body -> body.write("junk".toByteArray()) } }
        broken.start()
        System.setProperty("net.lanneza.ar.host", "http://127.0.0.1:${broken.address.port}")
        val activity = firstStart()
        waitUntil { shown(R.id.errorLayout) }
        // stop(0) closes the server without waiting for exchanges in progress.
        broken.stop(0)
        assertTrue(dialogText(R.id.errorTextView).startsWith("Database extraction failed"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.exitButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetReopensTheDatabases() {
        val first = Database.getInstanse()
        // Both the dictionary connection (db) and the learning one (database) are open after the
        // first getInstanse.
        assertTrue(first.db.isOpen && first.database.isOpen)
        Database.reset()
        assertFalse(first.db.isOpen)
        // reset closes the old connections, and the next getInstanse builds a new instance on the
        // dictionary file en_ar.db.
        assertNotSame(first, Database.getInstanse())
        assertTrue(Database.getInstanse().db.path.endsWith("en_ar.db"))
    }

    private fun <T> load(start: ((T) -> Unit) -> Unit): T {
        // NONE marks that no answer has arrived yet, which null could not do, since
        // MeaningCallback may deliver a null result.
        var result: Any? = NONE
        start { result = it }
        // The result is read only once the callback has replaced NONE.
        waitUntil { result !== NONE }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun meaning(word: String?, isEnglish: Boolean) = load<MeaningModel?> { done ->
        MeaningLoader(word, isEnglish, object : MeaningLoader.MeaningCallback {
            override fun onMeaningLoaded(meaningModel: MeaningModel?) = done(meaningModel)
        }).execute()
    }!!

    @Test
    fun meaningLoaderLooksUpBothDirectionsWhateverTheCase() {
        // Marks "book" as a favourite so that the English lookup reports it as saved.
        Database.getInstanse().db.execSQL("INSERT INTO favourites_word VALUES (?, ?)", arrayOf("book", "2024-01-01"))
        // "BOOK" matches without regard to case, and the stored spelling "book" comes back with
        // its three meanings from english_means.
        val english = meaning("BOOK", true)
        assertEquals("book", english.word)
        assertEquals("كتاب", english.mean)
        assertEquals("bʊk", english.ukPhonetic)
        assertEquals(listOf("كتاب", "دفتر", "يحجز"), english.otherMeanList)
        assertTrue(english.isWordSaved)
        val other = meaning("ماء", false)
        assertEquals(listOf("water"), other.englishMeanList)
        assertFalse(other.isWordSaved)
        // A missing word gives a null word on the English side and an empty English list on the
        // other side.
        assertNull(meaning("nothing", true).word)
        assertTrue(meaning("nothing", false).englishMeanList.isEmpty())
    }

    private fun related(word: String) = load<WordResult> { done ->
        RelatedLoader(word, object : RelatedLoader.WordResultCallback {
            override fun onWordResult(wordResult: WordResult) = done(wordResult)
        }).execute()
    }

    @Test
    fun relatedLoaderGivesDefinitionSynonymsAndPhoneticsOrEmptyStrings() {
        val book = related("Book")
        assertEquals("a written work published in printed or electronic form", book.wordMean)
        assertEquals("volume, tome", book.synonyms)
        assertEquals("bʊk", book.usPhonetic)
        val absent = related("nothing")
        // A missing word yields four empty strings, not nulls.
        assertEquals(listOf("", "", "", ""), listOf(absent.wordMean, absent.synonyms, absent.ukPhonetic, absent.usPhonetic))
    }

    private fun suggestions(word: String, status: LanguageStatus) = load<Pair<List<SearchedWord>, LanguageStatus>> { done ->
        SearchWordLoader(word, status, object : SearchWordLoader.SearchResultCallback {
            override fun onSearchResult(queryWord: String, searchedWordList: List<SearchedWord>, searchWordState: LanguageStatus) =
                done(searchedWordList to searchWordState)
        }).execute()
    }

    @Test
    fun searchWordLoaderTellsWhichSideMatched() {
        val english = suggestions("boo", LanguageStatus.ENGLISH)
        assertEquals(listOf("book", "bookcase"), english.first.map { it.word })
        assertEquals(LanguageStatus.ENGLISH, english.second)
        // Asked on the English side, an Arabic word is found on the other side.
        val other = suggestions("كتا", LanguageStatus.ENGLISH)
        assertEquals(listOf("كتاب", "كتابة"), other.first.map { it.word })
        assertEquals(LanguageStatus.OTHER, other.second)
        // Asked on the other side, "wat" finds nothing there and falls back to English.
        assertEquals(LanguageStatus.ENGLISH, suggestions("wat", LanguageStatus.OTHER).second)
        // Neither side matches, so the list is empty and the status is NOT_FOUND.
        val none = suggestions("zzz", LanguageStatus.OTHER)
        assertTrue(none.first.isEmpty())
        assertEquals(LanguageStatus.NOT_FOUND, none.second)
    }

    @Test
    fun searchedWordsLoaderSuggestsEnglishWordsOnly() {
        fun words(word: String) = load<List<SearchedWord>> { done ->
            SearchedWordsLoader(word, object : SearchedWordsLoader.WordListCallback {
                override fun onResult(searchedWordList: List<SearchedWord>) = done(searchedWordList)
            }).execute()
        }
        assertEquals(listOf("apple", "applet"), words("app").map { it.word })
        // An Arabic prefix finds nothing, because only the english table is searched.
        assertTrue(words("كتا").isEmpty())
    }

    @Test
    fun mediaLoaderGivesTheRowOrAnError() {
        fun media(id: String) = load<Any> { done ->
            MediaLoader(object : TranslateListener.Callback {
                override fun onMediaLoaded(media: LearningMedia) = done(media)
                override fun onError(cause: String) = done(cause)
            }).load(id)
        }
        // Id 2 reads a full row, including the type number and the creator fields.
        val podcast = media("2") as LearningMedia
        assertEquals(1, podcast.type)
        assertEquals("/podcasts/2.mp3", podcast.podcastFile)
        assertEquals("Talk Time", podcast.creator.name)
        // An unknown id reaches onError, which here hands back the error text.
        assertTrue(media("99") is String)
    }

    @Test
    fun translateRequestAnswersOrFails() {
        fun translate() = load<Any> { done ->
            TranslateRequest(object : TranslateListener.TranslateCallback {
                // Both callbacks end the wait: a success with the translated text, a failure with
                // an Exception wrapping its cause.
                override fun onTranslated(translateResponse: TranslateResponse) = done(translateResponse.translatedText!!)
                override fun onFailure(cause: String) = done(Exception(cause))
            }).translate("hello water", "en", "ar")
        }
        assertEquals("مرحبا ماء", translate())
        // With the server stopped the request cannot connect, so onFailure is called.
        server.stop()
        assertTrue(translate() is Exception)
    }

    private companion object {
        /**
         * A distinct object that no callback result can equal by identity.
         */
        val NONE = Any()
    }
}
