/*
 * Runs a blocking dialog that downloads a zipped database, unpacks it and restarts the host
 * activity. onCreate locks the dialog open and starts startDownload. A successful download calls
 * extractDatabase, and a failed download calls showError. extractDatabase unzips off the main
 * thread, then switches back to the main thread to restart the activity or show an error. The
 * retry button re-enters startDownload from the error state.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.google.android.material.button.MaterialButton
import com.tuyenmonkey.mkloader.MKLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.lanneza.ar.R
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

class DatabaseDownloadDialog(
    val activity: Activity
) : Dialog(activity) {
    /**
     * Swaps the progress bar for the spinner, then unpacks the archive in the background.
     */
    private fun extractDatabase() {
        findViewById<TextView>(R.id.titleTextView).text = extractingMessage
        findViewById<MKLoader>(R.id.loadingView).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.downloadProgressBar).visibility = View.GONE
        findViewById<TextView>(R.id.downloadProgressText).visibility = View.GONE
        // Clears the databases directory and recreates it before unzipping, so the archive's
        // contents replace whatever was there.
        CoroutineRunner.async {
            val dbOutputDir = File(DatabasePaths.databasesDir)
            val downloadedArchive = File(DatabasePaths.databasesDir)
            if (downloadedArchive.exists()) deleteFile(downloadedArchive)
            if (dbOutputDir.exists()) deleteFile(dbOutputDir)
            dbOutputDir.mkdir()
            // Reads the archive that startDownload saved into downloadDir.
            val isSuccess = unzip(File("${DatabasePaths.downloadDir}/${DatabasePaths.dbFileName}.zip"), dbOutputDir)
            log("isSuccess: $isSuccess")
            // UI changes must happen on the main thread, so both outcomes are handled inside
            // Dispatchers.Main.
            withContext(Dispatchers.Main) {
                if (isSuccess) {
                    // Database.reset() runs before the activity is finished and started again with
                    // its own intent. overridePendingTransition(0, 0) hides the transition, so the
                    // restart looks seamless.
                    Database.reset()
                    dismiss()
                    activity.finish()
                    activity.startActivity(activity.intent)
                    @Suppress("DEPRECATION")
                    activity.overridePendingTransition(0, 0)
                } else showError(extractionErrorMessage)
            }
        }
    }

    /**
     * Hides the spinner and download views and shows the error layout, where the retry and exit
     * buttons live.
     */
    private fun showError(message: String) {
        findViewById<MKLoader>(R.id.loadingView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.errorLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.downloadLayout).visibility = View.GONE
        findViewById<TextView>(R.id.errorTextView).text = message
    }

    /**
     * Resets the UI to a progress of 0 and recreates an empty download directory. It then queues a
     * single request that saves to downloadDir/dbFileName.zip.
     */
    private fun startDownload() {
        findViewById<LinearLayout>(R.id.errorLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.downloadLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTextView).text = downloadingMessage
        findViewById<MKLoader>(R.id.loadingView).visibility = View.GONE
        findViewById<ProgressBar>(R.id.downloadProgressBar).progress = 0
        findViewById<ProgressBar>(R.id.downloadProgressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.downloadProgressText).visibility = View.VISIBLE

        val downloadSource = File(DatabasePaths.downloadDir)
        if (downloadSource.exists()) deleteFile(downloadSource)
        // mkdir creates only the last level, so it depends on the external files directory already
        // existing.
        if (!downloadSource.exists()) downloadSource.mkdir()

        // The doubled percent sign prints a literal one, so 0 shows as "%0". Locale.ENGLISH keeps
        // the digits Western.
        findViewById<TextView>(R.id.downloadProgressText).text =
            String.format(Locale.ENGLISH, "%%%d", 0)
        // The archive name comes from dbLanguageCode, not dbFileName, while the local copy is
        // saved under dbFileName.
        val downloadUrl = "${DictionarySettings.networkHost()}/media/database/${DatabasePaths.dbLanguageCode}.zip"
        val downloadFile = File(DatabasePaths.downloadDir, "${DatabasePaths.dbFileName}.zip")
        val downloader = DownloadManager.Builder().apply {
            setContext(this@DatabaseDownloadDialog.context)
            setDownloader(HttpDownloader.create())
            setThreadPoolSize(3)
            setLogger(NoOpLogger)
        }.build()
        val request = DownloadRequest.Builder().apply {
            setUrl(downloadUrl)
            setPriority(1)
            // The read timeout is 2 seconds and the connect timeout is 17 seconds, and failed
            // header connections are not retried.
            setReadTimeout(2, TimeUnit.SECONDS)
            setConnectTimeout(17, TimeUnit.SECONDS)
            setStatusConfig(Priority.HIGH)
            setHeaderConnectionRetryCount(0)
            setFile(downloadFile.path)
            setListener(object : DownloadCallback {
                override fun onRetry(id: Int) = Unit
                override fun onStart(id: Int, totalBytes: Long) = Unit

                override fun onProgress(id: Int, downloadedBytes: Long, totalBytes: Long) {
                    // This is integer arithmetic, so 512 of 2048 bytes gives 51200 / 2048 = 25.
                    val progress = (100 * downloadedBytes / totalBytes).toInt()
                    // Drops values outside 0..100. For example, a negative totalBytes would give a
                    // negative result, which would leave the bar unchanged.
                    if (progress in 0..100) {
                        findViewById<ProgressBar>(R.id.downloadProgressBar)
                            .progress = progress
                        findViewById<TextView>(R.id.downloadProgressText).text =
                            String.format(Locale.ENGLISH, "%%%d", progress)
                    }
                }

                // Extraction starts directly from the download success callback.
                override fun onSuccess(id: Int, entityType: String) {
                    log("download completed")
                    extractDatabase()
                }

                override fun onFailure(id: Int, message: Int, error: String) {
                    log("download end cause: $error")
                    showError(downloadErrorMessage)
                }
            })
        }.build()
        downloader.add(request)
    }

    /**
     * The dialog fills the screen width over a transparent background.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_download)

        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        // The dialog can't be dismissed by touching outside it or pressing back, so the user must
        // wait, retry or exit.
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        findViewById<MaterialButton>(R.id.retryButton).setOnClickListener { startDownload() }

        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity.
        findViewById<MaterialButton>(R.id.exitButton).setOnClickListener {
            ActivityCompat.finishAffinity(activity)
        }
        startDownload()
    }

    /**
     * Passed to the downloader so that its log messages are discarded.
     */
    private object NoOpLogger : DownloadLogger {
        override fun log(message: String) {}
    }

    /**
     * Fixed English messages are shown in the title and error text views.
     */
    private val downloadErrorMessage =
        "Download error\nPlease make sure you are connected to the internet and try again."
    private val extractionErrorMessage =
        "Database extraction failed!\nPlease check your storage space and try again."
    private val downloadingMessage =
        "Please wait while the databases are being downloaded.\nThis might take few minutes"
    private val extractingMessage = "extracting Database And free up some space\u2026"
}
