/*
 * Callback receiving a tapped CategoryModel together with its position in the list.
 */
package kdev.ktebxanaidangiroshnai.interfaces

import kdev.ktebxanaidangiroshnai.data.model.CategoryModel

interface CategoryAdapterListener {
    fun onTapView(item: CategoryModel, position: Int)
}
