/*
 * Builds the file locations for the downloaded and extracted databases under the app's external
 * files directory. They are computed once, when the object is initialised.
 */
package unnamed

import java.io.File
import net.lanneza.ar.App

object DatabasePaths {
    var dbLanguageCode = "en_" + DictionarySettings.instance().languageCode()
        private set
    /**
     * If languageCode were "fr", the code would be "en_fr" and this name would be "en_fr.db".
     */
    var dbFileName = "$dbLanguageCode.db"
        private set
    private var learningDbName = "learning.db"
    private val externalDir: File? = App.context.getExternalFilesDir(null)
    @JvmField
    val downloadDir = "$externalDir/download"
    @JvmField
    val dbsDir = "$externalDir/dbs"
    @JvmField
    val databasesDir = "$externalDir/databases"
    @JvmField
    val learningDbPath = "$databasesDir/$learningDbName"
    @JvmField
    val dbPath = "$databasesDir/$dbFileName"
}
