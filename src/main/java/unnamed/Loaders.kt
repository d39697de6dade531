/*
 * Reads dictionary and learning data from the local SQLite databases, and translations over HTTP,
 * for callers that pass a callback. Each loader class wraps its work in loadInBackground, which
 * runs it in a coroutine and then hands the result to the loader's callback on the main thread.
 * The query and rows helpers bind arguments and close cursors, and httpGet fetches text from
 * DictionarySettings.networkHost(). The two loaders that can fail wrap their work in runCatching,
 * so a failure reaches the callback's error method instead of escaping the coroutine.
 */
package unnamed

import android.database.Cursor
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.lanneza.ar.LanguageStatus
import net.lanneza.ar.api.modle.Creator
import net.lanneza.ar.api.modle.TranslateResponse
import net.lanneza.ar.models.LearningMedia
import net.lanneza.ar.models.MeaningModel
import net.lanneza.ar.models.SearchedWord
import net.lanneza.ar.models.WordResult
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs work in the background and hands its result to deliver on the main thread.
 */
internal fun <T> loadInBackground(work: () -> T, deliver: (T) -> Unit) {
    // Nothing here catches an exception from work, so work that throws never calls deliver.
    // Callers that need an error path catch inside work, as MediaLoader and TranslateRequest do.
    CoroutineRunner.async {
        val result = work()
        withContext(Dispatchers.Main) { deliver(result) }
    }
}

/**
 * Reads every remaining row through read and closes the cursor afterwards with use. moveToNext
 * starts from before the first row, so an empty result gives an empty list.
 */
private fun <T> Cursor.rows(read: Cursor.() -> T): List<T> = use { val list = ArrayList<T>(); while (moveToNext()) list.add(read()); list }

/**
 * Arguments are bound as selection parameters on the dictionary database (db), not spliced into
 * the SQL text.
 */
private fun query(sql: String, vararg args: String): Cursor = Database.getInstanse().db.rawQuery(sql, args)

/**
 * GET of a path on the network host, the answer's body as text.
 */
internal fun httpGet(path: String): String {
    val connection = URL(DictionarySettings.networkHost() + path).openConnection() as HttpURLConnection
    // The connection attempt waits at most 5 s and each read at most 10 s, so an unreachable host
    // fails instead of holding the background work.
    connection.connectTimeout = 5000
    connection.readTimeout = 10000
    try {
        // HttpURLConnection's inputStream throws an IOException for error statuses, so a 4xx or
        // 5xx answer becomes an exception rather than a body.
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

/**
 * Looks a word up English to other (isEnglish) or other to English, whatever its case.
 */
class MeaningLoader(private val word: String?, private val isEnglish: Boolean, private val callback: MeaningCallback) {
    interface MeaningCallback {
        fun onMeaningLoaded(meaningModel: MeaningModel?)
    }

    fun execute() = loadInBackground({ load() }, callback::onMeaningLoaded)

    private fun load(): MeaningModel {
        val text = word ?: ""
        if (isEnglish) {
            query("SELECT word, mean, uk_phonetic, us_phonetic FROM english WHERE word = ? COLLATE NOCASE", text).use {
                // With no English row, every text field is null, both lists are empty and the word
                // is not saved.
                if (!it.moveToFirst()) return MeaningModel(null, null, null, null, emptyList(), emptyList(), false)
                // The stored spelling is used for the meanings query and the favourite check, e.g.
                // "book" for a lookup of "BOOK".
                val found = it.getString(0)
                val means = query("SELECT mean FROM english_means WHERE word = ? COLLATE NOCASE", found).rows { getString(0) }
                return MeaningModel(found, it.getString(1), it.getString(2), it.getString(3), means, emptyList(), TTSHelper.isFavouriteWord(found))
            }
        }
        // On the other side every matching row is kept. The first row gives the word and main
        // meaning, and all English values become the list, so an absent word gives a null word and
        // an empty list.
        val rows = query("SELECT word, english FROM other WHERE word = ? COLLATE NOCASE", text).rows { getString(0) to getString(1) }
        val found = rows.firstOrNull()?.first
        return MeaningModel(found, rows.firstOrNull()?.second, null, null, emptyList(), rows.map { it.second }, TTSHelper.isFavouriteWord(found))
    }
}

/**
 * An English word's definition, synonyms and phonetics.
 */
class RelatedLoader(private val word: String?, private val callback: WordResultCallback) {
    interface WordResultCallback {
        fun onWordResult(wordResult: WordResult)
    }

    fun execute() = loadInBackground({
        query("SELECT definition, synonyms, uk_phonetic, us_phonetic FROM english WHERE word = ? COLLATE NOCASE", word ?: "").use {
            val found = it.moveToFirst()
            // A missing row and a null column both read as "". The favourite check uses the word
            // as passed, not its stored spelling.
            fun column(index: Int) = if (found) it.getString(index) ?: "" else ""
            WordResult(column(0), column(1), column(2), column(3), TTSHelper.isFavouriteWord(word))
        }
    }, callback::onWordResult)
}

internal fun englishSuggestions(word: String): List<SearchedWord> =
    query("SELECT word, mean FROM english WHERE word LIKE ? LIMIT 20", "$word%").rows { SearchedWord(getString(0), getString(1) ?: "") }

/**
 * Gives one suggestion per word, with all of its English values joined by ", ", and at most 20
 * suggestions.
 */
internal fun otherSuggestions(word: String): List<SearchedWord> =
    query("SELECT word, group_concat(english, ', ') FROM other WHERE word LIKE ? GROUP BY word LIMIT 20", "$word%")
        .rows { SearchedWord(getString(0), getString(1) ?: "") }

/**
 * Suggestions from the side the status names, else from the other side; the status handed back
 * is the side that matched, NOT_FOUND when neither did.
 */
class SearchWordLoader(private val word: String, private val status: LanguageStatus, private val callback: SearchResultCallback) {
    interface SearchResultCallback {
        fun onSearchResult(queryWord: String, searchedWordList: List<SearchedWord>, searchWordState: LanguageStatus)
    }

    fun execute() = loadInBackground({
        val sides = if (status == LanguageStatus.OTHER) listOf(LanguageStatus.OTHER, LanguageStatus.ENGLISH)
        else listOf(LanguageStatus.ENGLISH, LanguageStatus.OTHER)
        // The sequence is lazy, so the second side is only queried when the first has no
        // suggestions. For example, "كتا" asked as ENGLISH finds nothing in english, so the other
        // side's words are paired with OTHER.
        sides.asSequence().map { it to if (it == LanguageStatus.ENGLISH) englishSuggestions(word) else otherSuggestions(word) }
            .firstOrNull { it.second.isNotEmpty() } ?: (LanguageStatus.NOT_FOUND to emptyList())
    }) { callback.onSearchResult(word, it.second, it.first) }
}

/** English-only suggestions. */
class SearchedWordsLoader(private val word: String, private val callback: WordListCallback) {
    interface WordListCallback {
        fun onResult(searchedWordList: List<SearchedWord>)
    }

    fun execute() = loadInBackground({ englishSuggestions(word) }, callback::onResult)
}

interface TranslateListener {
    interface Callback {
        fun onMediaLoaded(media: LearningMedia)
        fun onError(cause: String)
    }

    interface TranslateCallback {
        fun onTranslated(translateResponse: TranslateResponse)
        fun onFailure(cause: String)
    }
}

/**
 * A learning media row by its id, from the learning database.
 */
class MediaLoader(private val callback: TranslateListener.Callback) {
    fun load(id: String) = loadInBackground({
        runCatching {
            // The media table is read from the learning database (database), not the dictionary
            // one. A missing row or column throws and reaches onError as text.
            Database.getInstanse().database.rawQuery("SELECT * FROM media WHERE id = ?", arrayOf(id)).use {
                if (!it.moveToFirst()) error("no media $id")
                fun text(column: String) = it.getString(it.getColumnIndexOrThrow(column)) ?: ""
                LearningMedia(text("id"), it.getInt(it.getColumnIndexOrThrow("type")), text("title"), text("date"),
                    text("description"), text("category"), text("youtube_url"), text("image_file"), text("podcast_file"),
                    Creator(text("creator_name"), text("creator_image")))
            }
        }
    }) { result -> result.fold(callback::onMediaLoaded) { callback.onError(it.toString()) } }
}

/**
 * Translates text online, through the network host.
 */
class TranslateRequest(private val callback: TranslateListener.TranslateCallback) {
    fun translate(text: String, from: String, to: String) = loadInBackground({
        runCatching {
            // Each parameter is percent-encoded. A network, status or JSON error reaches onFailure
            // with the exception's text.
            val json = httpGet("/translate?q=" + Uri.encode(text) + "&from=" + Uri.encode(from) + "&to=" + Uri.encode(to))
            JsonHelper().fromJson(json, TranslateResponse::class.java)
        }
    }) { result -> result.fold(callback::onTranslated) { callback.onFailure(it.toString()) } }
}
