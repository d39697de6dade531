// Stand-in for the app's outside download library, which cannot be had: a small working HTTP
// downloader with the members the app calls. Each request runs on a pool thread and streams the
// answer into its file; its callbacks run on the main thread.
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

enum class Priority { HIGH }

interface DownloadLogger {
    fun log(message: String)
}

interface DownloadCallback {
    fun onRetry(id: Int)
    fun onStart(id: Int, totalBytes: Long)
    fun onProgress(id: Int, downloadedBytes: Long, totalBytes: Long)
    fun onSuccess(id: Int, entityType: String)
    fun onFailure(id: Int, message: Int, error: String)
}

/** Opens connections with HttpURLConnection. */
class HttpDownloader private constructor() {
    fun open(url: String, connectTimeoutMs: Int, readTimeoutMs: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
        }

    companion object {
        fun create() = HttpDownloader()
    }
}

class DownloadRequest private constructor(
    val url: String,
    val file: String,
    val readTimeoutMs: Int,
    val connectTimeoutMs: Int,
    val retryCount: Int,
    val listener: DownloadCallback?
) {
    class Builder {
        private var url = ""
        private var file = ""
        private var readTimeoutMs = 10000
        private var connectTimeoutMs = 10000
        private var retryCount = 0
        private var listener: DownloadCallback? = null

        fun setUrl(url: String) = apply { this.url = url }
        fun setFile(file: String) = apply { this.file = file }
        // Requests run in the order they are added: this stand-in keeps no priorities.
        fun setPriority(priority: Int) = this
        fun setStatusConfig(status: Priority) = this
        fun setReadTimeout(time: Long, unit: TimeUnit) = apply { readTimeoutMs = unit.toMillis(time).toInt() }
        fun setConnectTimeout(time: Long, unit: TimeUnit) = apply { connectTimeoutMs = unit.toMillis(time).toInt() }
        fun setHeaderConnectionRetryCount(count: Int) = apply { retryCount = count }
        fun setListener(listener: DownloadCallback) = apply { this.listener = listener }
        fun build() = DownloadRequest(url, file, readTimeoutMs, connectTimeoutMs, retryCount, listener)
    }
}

class DownloadManager private constructor(
    private val downloader: HttpDownloader,
    private val executor: ExecutorService,
    private val logger: DownloadLogger?
) {
    private val main = Handler(Looper.getMainLooper())
    private val ids = AtomicInteger()

    class Builder {
        private var downloader = HttpDownloader.create()
        private var threads = 1
        private var logger: DownloadLogger? = null

        fun setContext(context: Context) = this
        fun setDownloader(downloader: HttpDownloader) = apply { this.downloader = downloader }
        fun setThreadPoolSize(size: Int) = apply { threads = size }
        fun setLogger(logger: DownloadLogger) = apply { this.logger = logger }
        fun build() = DownloadManager(downloader, Executors.newFixedThreadPool(threads), logger)
    }

    /** Starts the download and returns its id. */
    fun add(request: DownloadRequest): Int {
        val id = ids.incrementAndGet()
        val callback = request.listener
        executor.execute {
            var attempt = 0
            while (true) {
                try {
                    download(id, request)
                    return@execute
                } catch (e: Exception) {
                    logger?.log("download $id failed: $e")
                    if (attempt++ >= request.retryCount) {
                        val code = (e as? HttpStatusException)?.code ?: -1
                        main.post { callback?.onFailure(id, code, e.toString()) }
                        return@execute
                    }
                    main.post { callback?.onRetry(id) }
                }
            }
        }
        return id
    }

    private class HttpStatusException(val code: Int) : Exception("HTTP $code")

    private fun download(id: Int, request: DownloadRequest) {
        val callback = request.listener
        val connection = downloader.open(request.url, request.connectTimeoutMs, request.readTimeoutMs)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw HttpStatusException(connection.responseCode)
            val total = connection.contentLengthLong
            main.post { callback?.onStart(id, total) }
            var done = 0L
            val buffer = ByteArray(8192)
            connection.inputStream.use { input ->
                File(request.file).outputStream().use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        val progress = done
                        main.post { callback?.onProgress(id, progress, total) }
                    }
                }
            }
            val type = connection.contentType ?: ""
            main.post { callback?.onSuccess(id, type) }
        } finally {
            connection.disconnect()
        }
    }
}
