/*
 * Builds one shared object on the first call to instance(context), which loads fonts from the app
 * assets and asks the database helper to create and then open its database. Every other accessor
 * reaches that object through the static instance with !!, so each one throws until
 * instance(context) has run once.
 */
package kdev.ktebxanaidangiroshnai.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.io.IOException

import kdev.ktebxanaidangiroshnai.util.helper.DatabaseHelper
import kdev.ktebxanaidangiroshnai.util.view.Font

/**
 * Holds the app-wide database helper and fonts.
 */
class App private constructor(context: Context) {
    private val databaseHelper: DatabaseHelper = DatabaseHelper(context)

    var font: Font
        private set

    val db: SQLiteDatabase
        get() = instance!!.databaseHelper.getDb()

    init {
        val assets = context.assets
        font = Font(assets)

        // An IOException here is only printed, so construction still finishes and later calls get
        // a helper whose database may not be open.
        try {
            databaseHelper.createDatabase()
            databaseHelper.openDB()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        private var instance: App? = null

        fun instance(context: Context): App {
            if (instance == null) instance = App(context)
            return instance!!
        }

        fun instance(): App {
            return instance!!
        }

        fun db(): DatabaseHelper {
            return instance!!.databaseHelper
        }

        fun db(writable: Boolean): DatabaseHelper {
            instance!!.databaseHelper.openDB()
            instance!!.databaseHelper.writableDatabase

            return instance!!.databaseHelper
        }
    }
}
