/*
 * Writes downloaded catalogue data into local SQLite tables for tracks, audio books, PDF books,
 * categories, settings and analytics. The insert methods upsert whole lists; each compiles one
 * statement, reuses it for every row inside a transaction, and binds an empty string for a null
 * text field. The update methods take UpdatedItem lists and split them by action code: 1 or 2 is
 * upserted, anything above 2 is deleted by id, and 0 or negative codes are ignored. updateSettings
 * can empty the four content tables, so rows written by the insert methods before it runs are
 * lost.
 */
package kdev.ktebxanaidangiroshnai.data.update

import android.database.sqlite.SQLiteDatabase
import androidx.core.database.sqlite.transaction
import kdev.ktebxanaidangiroshnai.data.model.BookItem
import kdev.ktebxanaidangiroshnai.data.model.CategoryItem
import kdev.ktebxanaidangiroshnai.data.model.SettingsModel
import kdev.ktebxanaidangiroshnai.data.model.Track
import kdev.ktebxanaidangiroshnai.data.model.UpdatedItem
import kdev.ktebxanaidangiroshnai.util.extensions.bindInt

object Updater {

    /**
     * Only the exact type "full_update" clears tracks, audio_books, pdf_books and category first.
     * Any other type, including null, just records the two timestamps.
     */
    fun updateSettings(db: SQLiteDatabase, model: SettingsModel) {
        if (model.type == "full_update") {
            db.execSQL("DELETE FROM tracks")
            db.execSQL("DELETE FROM audio_books")
            db.execSQL("DELETE FROM pdf_books")
            db.execSQL("DELETE FROM category")
        }

        // The statement has no WHERE clause, so every row in settings gets both timestamps. The
        // values are concatenated into the SQL text rather than bound.
        db.execSQL(
            "UPDATE settings SET last_update_time = " + model.lastUpdate +
                    ", last_cat_update_time = " + model.lastCatUpdate
        )

    }

    /**
     * INSERT OR REPLACE means a row that clashes with an existing row on a unique key replaces it
     * instead of failing. So the same list can be sent twice without error.
     */
    fun insertTracks(db: SQLiteDatabase, model: ArrayList<Track>) {
        val insertStatement = db.compileStatement(
            "INSERT OR REPLACE INTO tracks ( id, book_id, title, title_ku, " +
                    "date_published, sound_url, sort )  VALUES(? , ? , ? , ?, ? , ?, ?)"
        )
        // All rows commit together. If any execute throws, the transaction ends without being
        // marked successful and none of this batch is kept.
        db.transaction {
            for (update in model) {
                insertStatement.bindInt(1, update.id)
                insertStatement.bindInt(2, update.bookId)
                insertStatement.bindString(3, update.title.orEmpty())
                insertStatement.bindString(4, update.titleKu.orEmpty())
                // A null publish date or sort value is stored as 0.
                insertStatement.bindInt(5, update.date_published ?: 0)
                insertStatement.bindString(6, update.url.orEmpty())
                insertStatement.bindInt(7, update.sort ?: 0)
                insertStatement.execute()
                // Clearing the bindings resets every parameter before the next row, so no value
                // carries over from the previous track.
                insertStatement.clearBindings()
            }
        }
    }

    /**
     * Sort, publish date and category id are bound as given, with no fallback for missing values.
     * An empty list commits an empty transaction.
     */
    fun insertAudioBooks(db: SQLiteDatabase, model: ArrayList<BookItem>) {
        val insertStatement = db.compileStatement(
            "INSERT OR REPLACE INTO audio_books ( id, title, title_ku, " +
                    "sort, date_published, cat_id) VALUES(? , ? , ? , ?, ?, ?)"
        )
        db.transaction {
            for (update in model) {
                insertStatement.bindInt(1, update.id)
                insertStatement.bindString(2, update.title.orEmpty())
                insertStatement.bindString(3, update.titleKu.orEmpty())
                insertStatement.bindInt(4, update.sort)
                insertStatement.bindInt(5, update.date_published)
                insertStatement.bindInt(6, update.catId)
                insertStatement.execute()
                insertStatement.clearBindings()
            }
        }

    }

    /**
     * pdf_books also stores a url at parameter 4, which shifts sort, date_published and cat_id to
     * positions 5 to 7.
     */
    fun insertPdfBooks(db: SQLiteDatabase, model: ArrayList<BookItem>) {
        val insertStatement = db.compileStatement(
            "INSERT OR REPLACE INTO pdf_books ( id, title, title_ku, url, " +
                    "sort, date_published, cat_id) VALUES(? , ? , ? , ?, ?, ?, ?)"
        )
        db.transaction {
            for (update in model) {
                insertStatement.bindInt(1, update.id)
                insertStatement.bindString(2, update.title.orEmpty())
                insertStatement.bindString(3, update.titleKu.orEmpty())
                insertStatement.bindString(4, update.url.orEmpty())
                insertStatement.bindInt(5, update.sort)
                insertStatement.bindInt(6, update.date_published)
                insertStatement.bindInt(7, update.catId)
                insertStatement.execute()
                insertStatement.clearBindings()
            }
        }

    }

    /**
     * main, sound and book are stored as integers, in the same order as the column list.
     */
    fun insertCategory(db: SQLiteDatabase, model: ArrayList<CategoryItem>) {
        val insertStatement = db.compileStatement(
            "INSERT OR REPLACE INTO category ( id, main, sound, book, " +
                    "sort, title, title_ku) VALUES(? , ? , ? , ?, ?, ?, ?)"
        )
        db.transaction {
            for (update in model) {
                insertStatement.bindInt(1, update.id)
                insertStatement.bindInt(2, update.main)
                insertStatement.bindInt(3, update.sound)
                insertStatement.bindInt(4, update.book)
                insertStatement.bindInt(5, update.sort)
                // A missing title is stored as an empty string, as in the other insert methods.
                insertStatement.bindString(6, update.title.orEmpty())
                insertStatement.bindString(7, update.titleKu.orEmpty())
                insertStatement.execute()
                insertStatement.clearBindings()
            }
        }
    }

    /**
     * Example: items with actions 1, 2, 3 and 0 give two upserts, one delete, and one item
     * skipped. A missing category id becomes -1, unlike sort and date, which fall back to 0.
     */
    fun updateAudioBooks(db: SQLiteDatabase, model: ArrayList<UpdatedItem>) {
        val insertStatement = db.compileStatement(
            "INSERT OR REPLACE INTO audio_books ( id, title, title_ku, " +
                    "sort, date_published, cat_id) VALUES(? , ? , ? , ?, ?, ?)"
        )

        val insertItems = model.filter {
            it.action == 1 || it.action == 2
        }

        db.transaction {
            for (update in insertItems) {
                insertStatement.bindInt(1, update.id)
                insertStatement.bindString(2, update.title.orEmpty())
                insertStatement.bindString(3, update.titleKu.orEmpty())
                insertStatement.bindInt(4, update.sort ?: 0)
                insertStatement.bindInt(5, update.date_published ?: 0)
                insertStatement.bindInt(6, update.catId ?: -1)
                insertStatement.execute()
                insertStatement.clearBindings()
            }
        }

        // Deletes run after all upserts and outside the transaction, each as its own statement. An
        // id that appears with action 1 and again with action 3 therefore ends up deleted,
        // whatever its place in the list.
        val deleteItems = model.filter {
            it.action > 2
        }
        deleteItems.forEach {
            db.execSQL("DELETE FROM audio_books WHERE id = " + it.id)
        }
    }

    /**
     * Works like updateAudioBooks, but against pdf_books and with the url bound at position 4. A
     * missing category id again becomes -1.
     */
    fun updatePdfBook(db: SQLiteDatabase, model: ArrayList<UpdatedItem>) {
        val insertStatement = db.compileStatement(
            "INSERT OR REPLACE INTO pdf_books ( id, title, title_ku, url, " +
                    "sort, date_published, cat_id) VALUES(? , ? , ? , ?, ?, ?, ?)"
        )

        val insertItems = model.filter {
            it.action == 1 || it.action == 2
        }

        db.transaction {
            for (update in insertItems) {
                insertStatement.bindInt(1, update.id)
                insertStatement.bindString(2, update.title.orEmpty())
                insertStatement.bindString(3, update.titleKu.orEmpty())
                insertStatement.bindString(4, update.url.orEmpty())
                insertStatement.bindInt(5, update.sort ?: 0)
                insertStatement.bindInt(6, update.date_published ?: 0)
                insertStatement.bindInt(7, update.catId ?: -1)
                insertStatement.execute()
                insertStatement.clearBindings()
            }
        }

        val deleteItems = model.filter {
            it.action > 2
        }
        deleteItems.forEach {
            db.execSQL("DELETE FROM pdf_books WHERE id = " + it.id)
        }
    }

    /**
     * Works like updateAudioBooks, but against tracks. A missing book id is stored as 0, so such a
     * track is attached to book id 0.
     */
    fun updateTrackData(db: SQLiteDatabase, model: ArrayList<UpdatedItem>) {
        val insertStatement = db.compileStatement(
            "INSERT OR REPLACE INTO tracks ( id, book_id, title, title_ku, " +
                    "date_published, sound_url, sort ) VALUES(? , ? , ? , ?, ?, ?, ?)"
        )

        val insertItems = model.filter {
            it.action == 1 || it.action == 2
        }

        db.transaction {
            for (update in insertItems) {
                insertStatement.bindInt(1, update.id)
                insertStatement.bindInt(2, update.bookId ?: 0)
                insertStatement.bindString(3, update.title.orEmpty())
                insertStatement.bindString(4, update.titleKu.orEmpty())
                insertStatement.bindInt(5, update.date_published ?: 0)
                insertStatement.bindString(6, update.url.orEmpty())
                insertStatement.bindInt(7, update.sort ?: 0)
                insertStatement.execute()
                insertStatement.clearBindings()
            }
        }

        val deleteItems = model.filter {
            it.action > 2
        }
        deleteItems.forEach {
            db.execSQL("DELETE FROM tracks WHERE id = " + it.id)
        }
    }

    /**
     * Empties the analytics table; no other table is touched.
     */
    fun deleteAnalytic(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM analytics")
    }
}
