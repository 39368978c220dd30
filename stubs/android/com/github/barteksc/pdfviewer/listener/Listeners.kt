// Listener interfaces of the PDF view stand-in (see PDFView.kt).
package com.github.barteksc.pdfviewer.listener

interface OnErrorListener {
    fun onError(t: Throwable?)
}

interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}

interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}
