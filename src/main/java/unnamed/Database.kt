package unnamed

import android.database.sqlite.SQLiteDatabase

/**
 * The dictionary database (db) and the learning database (database), opened from the files that
 * DatabaseDownloadDialog extracts.
 */
class Database private constructor() {
    val db: SQLiteDatabase = SQLiteDatabase.openDatabase(DatabasePaths.dbPath, null, SQLiteDatabase.OPEN_READWRITE)
    val database: SQLiteDatabase = SQLiteDatabase.openDatabase(DatabasePaths.learningDbPath, null, SQLiteDatabase.OPEN_READWRITE)

    companion object {
        /** English words with their main meaning, phonetics, English definition and synonyms. */
        val DICTIONARY_SCHEMA = listOf(
            "CREATE TABLE english (word TEXT, mean TEXT, uk_phonetic TEXT, us_phonetic TEXT, definition TEXT, synonyms TEXT)",
            "CREATE TABLE english_means (word TEXT, mean TEXT)",
            "CREATE TABLE other (word TEXT, english TEXT)",
            "CREATE TABLE favourites_word (word TEXT, date TEXT)"
        )
        val LEARNING_SCHEMA = listOf(
            "CREATE TABLE media (id TEXT PRIMARY KEY, type INTEGER, title TEXT, date TEXT, description TEXT, category TEXT, " +
                "youtube_url TEXT, image_file TEXT, podcast_file TEXT, creator_name TEXT, creator_image TEXT)",
            "CREATE TABLE favourites_media (id TEXT, date TEXT)"
        )

        private var instance: Database? = null

        @Synchronized
        fun getInstanse(): Database {
            if (instance == null) instance = Database()
            return instance!!
        }

        /**
         * Closes both databases, so the next getInstanse opens the files anew.
         */
        @Synchronized
        fun reset() {
            instance?.db?.close()
            instance?.database?.close()
            instance = null
        }
    }
}
