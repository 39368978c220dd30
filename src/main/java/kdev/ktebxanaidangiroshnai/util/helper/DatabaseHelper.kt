/*
 * Installs a prebuilt SQLite file from the app assets into the app's database directory and keeps
 * one SQLiteDatabase handle open on it. createDatabase copies the asset when the file is missing
 * or the version stored in preferences is below DATABASE_VERSION, then opens the handle. getDb and
 * db reopen it lazily if it was closed. The SQLiteOpenHelper callbacks are empty, so the schema
 * and data come only from the asset.
 */
package kdev.ktebxanaidangiroshnai.util.helper

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.File
import java.io.IOException

class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private val preferences: SharedPreferences = Utility.getPreferences(context)

    private var databasePath: String = context.getDatabasePath(DATABASE_NAME).path

    private var _db: SQLiteDatabase? = null

    @Throws(IOException::class)
    fun createDatabase() {
        copyDatabase()
        openDB()
    }

    @Throws(IOException::class)
    private fun copyDatabase() {

        val file = File(context.getDatabasePath(DATABASE_NAME).path)
        // This is -1 when no version was ever recorded, which forces a copy; a stored 4 against
        // version 5 also recopies.
        val dbVersion = preferences.getInt(DB_VERSION_KEY, -1)

        if (file.exists() && dbVersion >= DATABASE_VERSION) {
            return
        }

        // The current file is removed as well, so the fresh copy never lands on top of a stale
        // one.
        deleteDb()

        file.parentFile?.mkdirs()

        with(context.assets.open(DATABASE_NAME)) {
            try {
                val dbFile = File(databasePath)
                // Both streams are closed whether or not the copy finishes.
                dbFile.outputStream().use { output -> this.copyTo(output) }

                // The version is saved only after a full copy, so a failed copy is retried on the
                // next createDatabase call.
                preferences.edit().putInt(DB_VERSION_KEY, DATABASE_VERSION).apply()
            } catch (e: Throwable) {
                throw RuntimeException("The db.sqlite database couldn't be installed.", e)
            } finally {
                close()
            }
        }
    }

    @Synchronized
    private fun deleteDb() {

        try {
            arrayOf("db_ktebxanay_dangi.sqlite", "", "db_", "db_v2", DATABASE_NAME).forEach {
                val path = context.getDatabasePath(it).path
                val db = File(path)
                if (db.exists()) {
                    SQLiteDatabase.deleteDatabase(db)
                }
            }
        } catch (ex: Exception) {
            // the first failure stops the cleanup
        }
    }

    fun openDB() {
        val path = databasePath
        // The database is reopened only when there is no handle or it was closed, so repeated
        // calls share one connection; CREATE_IF_NECESSARY yields an empty file if no copy ran.
        if (_db == null) {
            _db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE + SQLiteDatabase.CREATE_IF_NECESSARY + SQLiteDatabase.NO_LOCALIZED_COLLATORS)
        } else if (!_db!!.isOpen) {
            _db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE + SQLiteDatabase.CREATE_IF_NECESSARY + SQLiteDatabase.NO_LOCALIZED_COLLATORS)
        }
    }

    fun getDb(): SQLiteDatabase {
        openDB()
        return _db!!
    }

    fun db(writable: Boolean): SQLiteDatabase {
        openDB()
        writableDatabase
        return _db!!
    }


    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        /**
         * Raising this makes the next createDatabase replace the installed copy, since the stored
         * version will then be lower.
         */
        const val DATABASE_VERSION = 5
        const val DATABASE_NAME = "db.sqlite"
        const val DB_VERSION_KEY = "db_version"
    }

}
