/*
 * Reads the library's categories, audio and pdf book lists, tracks, favorites and search results
 * from the app's SQLite database, and sets a track's favorite flag. Most readers wrap one raw
 * query in Single.fromCallable, turn it into an Observable and subscribe on Schedulers.io(), so
 * the query runs only when subscribed, and then off the caller's thread. Each query asks
 * LocaleHelper.getColumnTitle() for the title column at run time, so titles follow the locale in
 * force at that moment. getBookName, isFav, makeFavorite and getBookInfoInternal run synchronously
 * on whatever thread calls them.
 */
package kdev.ktebxanaidangiroshnai.data

import android.content.ContentValues
import android.content.Context
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kdev.ktebxanaidangiroshnai.MyApp
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.helper.LocaleHelper

object LibraryData {

    // AUDIO VE PDF KATEQORIYALARI UCUN
    fun getAudioLibraryCategories(): Observable<ArrayList<CategoryModel>> {
        // Nothing is queried here; the callable runs per subscription, so each subscriber gets a
        // fresh read in the current locale.
        return Single.fromCallable<ArrayList<CategoryModel>> {
            val categories = ArrayList<CategoryModel>()
            val columnTitle = LocaleHelper.getColumnTitle()
            // Only rows with main = 0 and sound = 1 are listed, in ascending sort order.
            val cursor = App.instance(MyApp.get()).db.rawQuery("SELECT id, $columnTitle FROM category WHERE main = 0  AND sound = 1 ORDER BY `sort`", null)
            try {
                while (cursor.moveToNext()) {
                    val category = CategoryModel(cursor.getInt(0), cursor.getString(1))
                    categories.add(category)
                }
            } catch (e: Exception) {
                // If reading a row throws, the categories read so far are returned instead of an
                // error, and finally still closes the cursor.
                return@fromCallable categories
            } finally {
                cursor.close()
            }
            categories
        }.toObservable()
                .subscribeOn(Schedulers.io())
    }

    fun getPdfLibraryCategories(): Observable<ArrayList<CategoryModel>> {
        // Same shape as the audio list but filtered on book = 1; a read error here also ends the
        // list early with the rows read so far.
        return Single.fromCallable<ArrayList<CategoryModel>> {
            val categories = ArrayList<CategoryModel>()
            val columnTitle = LocaleHelper.getColumnTitle()
            val cursor = App.instance(MyApp.get()).db.rawQuery("SELECT id, $columnTitle FROM category WHERE main = 0  AND book = 1 ORDER BY `sort`", null)
            try {
                while (cursor.moveToNext()) {
                    val category = CategoryModel(cursor.getInt(0), cursor.getString(1))
                    categories.add(category)
                }
            } catch (e: Exception) {

            } finally {
                cursor.close()
            }
            categories
        }.toObservable().subscribeOn(Schedulers.io())
    }

    // AUDIO KITABLARIN ADLARI VE ID-LERI QAYTARACAQ
    fun getAudioBookTitlesData(categoryId: Int, offset: Int): Observable<ArrayList<DataModel>> {
        return Single.fromCallable<ArrayList<DataModel>> {
            try {
                val columnTitle = LocaleHelper.getColumnTitle()
                // LIMIT offset, 30 pages the books, so offset 60 yields rows 61 to 90. The cast
                // orders date_published numerically, newest first, so "10" comes before "9" where
                // text order would not.
                val cursor = App.instance(MyApp.get()).db.rawQuery(
                        "SELECT id, $columnTitle FROM audio_books WHERE cat_id = $categoryId ORDER BY CAST(date_published AS INTEGER) DESC LIMIT $offset , 30",
                        null
                )
                val items = ArrayList<DataModel>()
                while (cursor.moveToNext()) {
                    val item = DataModel(cursor.getInt(0), cursor.getString(1))
                    items.add(item)
                }
                cursor.close()
                // An empty category or an offset past the end gives an empty list, not an error.
                items
            } catch (e: Exception) {
                throw e
            }
        }.toObservable()
                .subscribeOn(Schedulers.io())
    }

    //PDF KITABLARIN ADLARI VE YOLLARI QAYTARACAQ
    fun getPdfBookTitles(categoryId: Int, offset: Int): Observable<ArrayList<DataModel>> {
        return Single.fromCallable<ArrayList<DataModel>> {
            val columnTitle = LocaleHelper.getColumnTitle()
            // A category pages its own pdf books; without one (-1, the main screen's pdf page)
            // every pdf book is paged.
            val cursor = if (categoryId == -1) App.instance(MyApp.get()).db.rawQuery("SELECT $columnTitle, url FROM pdf_books ORDER BY CAST(date_published AS INTEGER) DESC LIMIT $offset , 30", null)
            else App.instance(MyApp.get()).db.rawQuery("SELECT $columnTitle, url FROM pdf_books WHERE cat_id = ? ORDER BY CAST(date_published AS INTEGER) DESC LIMIT $offset , 30", arrayOf(categoryId.toString()))
            try {
                val items = ArrayList<DataModel>()
                while (cursor.moveToNext()) {
                    // The query selects no id, so every pdf item carries id 0 plus its title and
                    // url.
                    val item = DataModel(0, cursor.getString(0), cursor.getString(1))
                    items.add(item)
                }
                items
            } catch (e: Exception) {
                throw e
            } finally {
                cursor.close()
            }
        }.toObservable()
                .subscribeOn(Schedulers.io())
    }

    // AUDIO KITABDAN BUTUN TRACK-LERIN ADLARI VE ID-LERI QAYTARACAQ
    fun getAllTrackOf(bookId: Int): Observable<ArrayList<DataModel>> {
        return Single.fromCallable<ArrayList<DataModel>> {
            val columnTitle = LocaleHelper.getColumnTitle()
            // Tracks come in numeric sort order, so sort "2" precedes "10".
            val cursor = App.instance(MyApp.get()).db.rawQuery(
                    "SELECT id, $columnTitle, sound_url FROM tracks WHERE book_id = $bookId ORDER BY CAST(sort AS INTEGER)",
                    null
            )
            try {
                val items = ArrayList<DataModel>()
                while (cursor.moveToNext()) {
                    val item = DataModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2))
                    items.add(item)
                }
                cursor.close()
                items
            } catch (e: Exception) {
                throw e
            } finally {
                cursor.close()
            }
        }.toObservable().subscribeOn(Schedulers.io())
    }

    // BUTUN FAVORIT TRACK-LERI QAYTARACAQ
    fun getFavoriteTrack(): Observable<ArrayList<DataModel>> {
        return Single.fromCallable<ArrayList<DataModel>> {
            val columnTitle = LocaleHelper.getColumnTitle()
            // All favorite tracks from every book are returned in one list, ordered by each
            // track's sort value, not grouped by book.
            val cursor = App.instance(MyApp.get()).db.rawQuery("SELECT id, $columnTitle, sound_url FROM tracks WHERE fav = 1 ORDER BY CAST(sort AS INTEGER)", null)
            try {
                val trackList = ArrayList<DataModel>()
                while (cursor.moveToNext()) {
                    val track = DataModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2))
                    trackList.add(track)
                }
                trackList
            } catch (e: Exception) {
                throw e
            } finally {
                cursor.close()
            }
        }.toObservable().subscribeOn(Schedulers.io())
    }

   fun getBookName(context: Context, trackId: Int): String {
        val columnTitle = LocaleHelper.getColumnTitle()
        // The subquery maps the track to its book; an unknown track or a missing book gives no
        // row.
        val cursor = App.instance(context).db.rawQuery("SELECT $columnTitle FROM audio_books WHERE id = (SELECT book_id FROM tracks WHERE id = $trackId)", null)
        var bookName = ""
        // With no row, bookName stays empty, so callers get "" rather than an exception.
        if (cursor.count > 0) {
            cursor.moveToNext()
            bookName = cursor.getString(0)
        }
        cursor.close()
        return bookName
    }

    fun isFav(id: Int): Boolean {
        // COUNT(*) always yields exactly one row, so reading column 0 without checking the count
        // is sound; a count of 0 means not favorite.
        val cursor = App.instance().db.rawQuery("SELECT Count(*) FROM tracks WHERE id = $id and fav = 1", null)
        cursor.moveToNext()
        val isFav = cursor.getInt(0) > 0
        cursor.close()
        return isFav
    }

    fun makeFavorite(id: Int, isFav: Boolean) {
        val contentValues = ContentValues()
        contentValues.put("fav", if (isFav) 1 else 0)
        // Writes 1 or 0 into fav for the matching id; an id with no row updates nothing and raises
        // no error.
        App.instance().db.update("tracks", contentValues, "id=?", arrayOf(id.toString()))
    }

    // TRACK-IN KITAB ID-SI, KITAB ADI VE SORT DEYERINI QAYTARACAQ
    fun getBookInfo(trackId: Int): Observable<Array<Any>> {
        // Async wrapper: the lookup runs on the io scheduler and emits the three-element array
        // once.
        return Single.fromCallable<Array<Any>> { getBookInfoInternal(trackId) }.toObservable().subscribeOn(Schedulers.io())
    }

    fun getBookInfoInternal(trackId: Int): Array<Any> {
        val columnTitle = LocaleHelper.getColumnTitle()
        val cursor = App.instance(MyApp.get()).db.rawQuery(
                "SELECT id, $columnTitle FROM audio_books WHERE id = (SELECT book_id FROM tracks WHERE id = $trackId)",
                null
        )
        // The result is always [book id, book name, sort]. For an unknown track it is [-1, "", 0],
        // because getSortOfTrack falls back to 0.
        return try {
            val track_book_id: Int
            val bookName: String
            if (cursor.count > 0) {
                cursor.moveToNext()
                track_book_id = cursor.getInt(0)
                bookName = cursor.getString(1)
            } else {
                track_book_id = -1
                bookName = ""
            }
            arrayOf(track_book_id, bookName, getSortOfTrack(trackId))
        } catch (e: Exception) {
            // A failure while reading gives [-1, "", -1], which callers can tell apart from an
            // unknown track by the last element.
            arrayOf(-1, "", -1)
        } finally {
            cursor.close()
        }
    }

    private fun getSortOfTrack(trackId: Int): Int {
        val cursor = App.instance(MyApp.get()).db.rawQuery("SELECT sort FROM tracks WHERE id = $trackId", null)
        // A track with no row gets sort 0.
        var sort = 0
        if (cursor.count > 0) {
            cursor.moveToNext()
            sort = cursor.getInt(0)
        }
        cursor.close()
        return sort
    }

    fun getInitialSearchItemsFor(offsetSearch: Int): Observable<ArrayList<DataModel>> {
        return Single.fromCallable<ArrayList<DataModel>> {
            val items = ArrayList<DataModel>()
            val searchQuery: String
            // Unfiltered first page for the search screen: 200 books newest first, starting at
            // offsetSearch.
            searchQuery = "SELECT id, " + LocaleHelper.getColumnTitle() + " FROM audio_books ORDER BY CAST(date_published AS INTEGER) DESC LIMIT " + offsetSearch + ", 200"
            val cursor = App.instance(MyApp.get()).db.rawQuery(
                    searchQuery,
                    null
            )
            try {
                while (cursor.moveToNext()) {
                    val item = DataModel(cursor.getInt(0), cursor.getString(1))
                    items.add(item)
                }
            } catch (e: Exception) {
            } finally {
                cursor.close()
            }
            items
        }.toObservable().subscribeOn(Schedulers.io())
    }

    fun getSearchItemsFor(currentSearch: String, offsetSearch: Int): Observable<ArrayList<DataModel>> {
        return Single.fromCallable<ArrayList<DataModel>> {
            val items = ArrayList<DataModel>()
            // The term is bound as a LIKE argument wrapped in %, so "ab" matches any title
            // containing "ab"; an empty term becomes "%%" and matches every non-null title.
            // Results page 200 at a time, newest first.
            val cursor = App.instance(MyApp.get()).db.rawQuery(
                    "SELECT id, " + LocaleHelper.getColumnTitle() + " FROM audio_books" +
                            " WHERE " + LocaleHelper.getColumnTitle() +
                            " LIKE ? ORDER BY CAST(date_published AS INTEGER) DESC LIMIT " + offsetSearch + ", 200",
                    arrayOf("%$currentSearch%")
            )
            try {
                while (cursor.moveToNext()) {
                    val item = DataModel(cursor.getInt(0), cursor.getString(1))
                    items.add(item)
                }
            } catch (e: Exception) {
            } finally {
                cursor.close()
            }
            items
        }.toObservable().subscribeOn(Schedulers.io())
    }
}
