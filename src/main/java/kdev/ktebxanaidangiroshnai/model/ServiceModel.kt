/*
 * Plain mutable holder for playback service state: a ServiceModelListener, the DataModel now
 * playing, the book's title and identifier, and a book id that starts at -1.
 */
package kdev.ktebxanaidangiroshnai.model

import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.ServiceModelListener

class ServiceModel {
    var listener: ServiceModelListener? = null
    var currentPlaying: DataModel? = null
    var bookTitle = ""
    var currentBookIdentifier = ""
    var bookId = -1
}
