/*
 * Binds a list of CategoryModel titles into row_item2 rows for a RecyclerView. Each holder applies
 * the font and attaches its click listener once, when it is created. A tap reads the holder's
 * current adapter position and hands the matching item and that position to
 * CategoryAdapterListener.
 */
package kdev.ktebxanaidangiroshnai.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.interfaces.CategoryAdapterListener
import kdev.ktebxanaidangiroshnai.util.App

class CategoryAdapter(
        private val context: Activity,
        var items: ArrayList<CategoryModel>,
        private val listener: CategoryAdapterListener) : RecyclerView.Adapter<CategoryAdapter.TitleViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
        val v: View = context.layoutInflater.inflate(R.layout.row_item2, parent, false)
        return TitleViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {

        holder.title.text = items[position].title
    }

    /**
     * Inner, so the listener can reach the adapter's context, items and listener.
     */
    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.text)

        init {
            // Applied once per holder in init, not on every bind; recycled rows keep it.
            title.typeface = App.instance(context).font.getFont("regular.ttf")
            title.setOnClickListener{
                // Read at tap time, not captured at bind, so the item matches the row's current
                // place in items.
                val position = adapterPosition
                // NO_POSITION is the value while the holder is being removed or rebound; indexing
                // items with it would throw.
                if(position == RecyclerView.NO_POSITION){
                    return@setOnClickListener
                }
                val item = items[position]
                listener.onTapView(item, position)
            }

        }

    }

}
