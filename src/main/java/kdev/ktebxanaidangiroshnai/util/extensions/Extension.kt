/*
 * Small extensions that shorten common calls: creating a Retrofit service, adding to a
 * CompositeDisposable with +=, applying activity transitions with default slide animations, and
 * binding an Int to an SQLite statement.
 */
package kdev.ktebxanaidangiroshnai.util.extensions

import android.database.sqlite.SQLiteStatement

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import kdev.ktebxanaidangiroshnai.R

import retrofit2.Retrofit

fun <S> Retrofit.createService(serviceClass: Class<S>): S =
    this.create(serviceClass)

/**
 * With this operator, composite += disposable simply adds the disposable to the composite.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable)
{
    this.add(disposable)
}

fun AppCompatActivity.startAnim(inAnim: Int = R.anim.slide_in, outAnim: Int = R.anim.slide_out)
{
    overridePendingTransition(inAnim, outAnim)
}

fun AppCompatActivity.closeAnim(inAnim: Int = R.anim.slide_in1, outAnim: Int = R.anim.slide_out1)
{
    overridePendingTransition(inAnim, outAnim)
}

/**
 * SQLiteStatement only binds longs, so the Int is widened, and negative values keep their sign.
 */
fun SQLiteStatement.bindInt(index: Int, value: Int) {
    bindLong(index, value.toLong())
}

fun AppCompatActivity.screenView(name: String? = null)
{
    if (name == null) {
        javaClass.name
    }
}
