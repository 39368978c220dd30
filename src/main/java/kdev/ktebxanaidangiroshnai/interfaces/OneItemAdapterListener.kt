/*
 * Callback for a list adapter that reports item removal and a tapped DataModel with its position.
 */
package kdev.ktebxanaidangiroshnai.interfaces

import kdev.ktebxanaidangiroshnai.data.model.DataModel

interface OneItemAdapterListener {
    fun onItemRemoved()
    fun onTapView(item: DataModel, position: Int)
}
