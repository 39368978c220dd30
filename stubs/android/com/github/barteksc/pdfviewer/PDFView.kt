// Plain stand-in for the PDF view BookViewer uses: rendering pages is a renderer's work and is not
// rebuilt. load() reads the stream, reports onError for data that is not a PDF, else onLoad with
// the number of pages it counts and onPageChange for the default page.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import java.io.IOException
import java.io.InputStream

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var pageCount = 0
        private set
    var currentPage = 0
        private set

    fun fromStream(stream: InputStream?): Configurator = Configurator(stream)

    inner class Configurator(private val stream: InputStream?) {
        private var defaultPage = 0
        private var onLoad: OnLoadCompleteListener? = null
        private var onPageChange: OnPageChangeListener? = null
        private var onError: OnErrorListener? = null

        fun enableSwipe(enable: Boolean) = this
        fun swipeHorizontal(horizontal: Boolean) = this
        fun enableDoubletap(enable: Boolean) = this
        fun enableAnnotationRendering(enable: Boolean) = this
        fun enableAntialiasing(enable: Boolean) = this
        fun spacing(dp: Int) = this
        fun defaultPage(page: Int) = apply { defaultPage = page }
        fun onLoad(listener: OnLoadCompleteListener) = apply { onLoad = listener }
        fun onPageChange(listener: OnPageChangeListener) = apply { onPageChange = listener }
        fun onError(listener: OnErrorListener) = apply { onError = listener }

        // Calls the listeners before returning, unlike the library, which loads on a background
        // task and reports later.
        fun load() {
            val text = try {
                stream?.use { String(it.readBytes(), Charsets.ISO_8859_1) } ?: ""
            } catch (e: IOException) {
                onError?.onError(e)
                return
            }
            if (!text.startsWith("%PDF-")) {
                onError?.onError(IOException("not a PDF document"))
                return
            }
            pageCount = Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(text).count()
            currentPage = defaultPage.coerceIn(0, maxOf(pageCount - 1, 0))
            onLoad?.loadComplete(pageCount)
            onPageChange?.onPageChanged(currentPage, pageCount)
        }
    }
}
