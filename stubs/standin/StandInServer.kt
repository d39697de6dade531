// Stand-in for the app's download and look-up server, which cannot be had here. It listens on
// 127.0.0.1 only, builds the zipped dictionary and learning databases (the app's own schema) from
// stubs/sample-data.json, and answers the translate and online look-ups from the same data. It
// also serves the media files that the sample data names, by path, from stubs/content.
// Point the app at it with the system properties net.lanneza.ar.host and net.lanneza.ar.content
// = StandInServer.url.
package standin

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.lanneza.ar.models.LearningMedia
import net.lanneza.ar.models.SearchedWord
import unnamed.Database
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StandInServer(dataFile: File = File("stubs/sample-data.json")) {
    class English(val word: String, val mean: String, val means: List<String>, val uk: String, val us: String,
                  val definition: String, val synonyms: String)
    class Other(val word: String, val english: List<String>)
    class SampleData(val english: List<English>, val other: List<Other>, val media: List<LearningMedia>)

    val data: SampleData = Gson().fromJson(dataFile.readText(), SampleData::class.java)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val archive: ByteArray = buildArchive()
    private val contentDir = File(dataFile.parentFile, "content")
    private val contentFiles = data.media.flatMap { listOf(it.imageFile, it.podcastFile, it.creator.imageUrl) }.filter { it.isNotEmpty() }
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            when {
                path == "/media/database/en_ar.zip" -> exchange.reply(200, archive)
                path == "/translate" -> exchange.reply(200, Gson().toJson(mapOf("translatedText" to translate(query["q"].orEmpty(), query["from"] == "en"))).toByteArray())
                path == "/lookup" -> exchange.reply(200, Gson().toJson(lookup(query["word"].orEmpty())).toByteArray())
                path in contentFiles -> exchange.reply(200, File(contentDir, path).readBytes())
                else -> exchange.reply(404, ByteArray(0))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun HttpExchange.reply(code: Int, body: ByteArray) {
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }

    /** Word by word from the sample dictionary; a word it does not hold stays as it is. */
    private fun translate(text: String, fromEnglish: Boolean) = text.split(" ").joinToString(" ") { word ->
        if (fromEnglish) data.english.firstOrNull { it.word.equals(word, true) }?.mean ?: word
        else data.other.firstOrNull { it.word == word }?.english?.first() ?: word
    }

    private fun lookup(word: String): List<SearchedWord> =
        data.english.filter { it.word.equals(word, true) || word in it.means }.map { SearchedWord(it.word, it.means.joinToString(", ")) } +
            data.other.filter { it.word == word || it.english.any { e -> e.equals(word, true) } }.map { SearchedWord(it.word, it.english.joinToString(", ")) }

    private fun buildArchive(): ByteArray {
        val dir = Files.createTempDirectory("standin").toFile()
        val dictionary = SQLiteDatabase.openOrCreateDatabase(File(dir, "en_ar.db"), null)
        Database.DICTIONARY_SCHEMA.forEach(dictionary::execSQL)
        for (entry in data.english) {
            dictionary.insert("english", null, ContentValues().apply {
                put("word", entry.word); put("mean", entry.mean); put("uk_phonetic", entry.uk); put("us_phonetic", entry.us)
                put("definition", entry.definition); put("synonyms", entry.synonyms)
            })
            entry.means.forEach { dictionary.insert("english_means", null, ContentValues().apply { put("word", entry.word); put("mean", it) }) }
        }
        for (entry in data.other) {
            entry.english.forEach { dictionary.insert("other", null, ContentValues().apply { put("word", entry.word); put("english", it) }) }
        }
        dictionary.close()
        val learning = SQLiteDatabase.openOrCreateDatabase(File(dir, "learning.db"), null)
        Database.LEARNING_SCHEMA.forEach(learning::execSQL)
        for (media in data.media) {
            learning.insert("media", null, ContentValues().apply {
                put("id", media.id); put("type", media.type); put("title", media.title); put("date", media.date)
                put("description", media.description); put("category", media.category); put("youtube_url", media.youtubeUrl)
                put("image_file", media.imageFile); put("podcast_file", media.podcastFile)
                put("creator_name", media.creator.name); put("creator_image", media.creator.imageUrl)
            })
        }
        learning.close()
        val zip = File(dir, "en_ar.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("en_ar.db", "learning.db")) {
                out.putNextEntry(ZipEntry(name))
                File(dir, name).inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip.readBytes().also { dir.deleteRecursively() }
    }
}
