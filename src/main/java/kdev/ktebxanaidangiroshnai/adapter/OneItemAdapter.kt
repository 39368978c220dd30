/*
 * A RecyclerView adapter that lists DataModel titles, with a layout and a popup menu that depend
 * on the type constant. Tapping a title passes the model and its position to the listener. The
 * menu button, which the PDF book layout lacks, opens one shared PopupDialog that is created
 * lazily and set up for the type. showMenu stores the chosen row in tempSelectedPos and tempIsFav,
 * and the dialog callbacks read those fields to favorite, share, download or delete that item. So
 * showMenu must run before any callback acts on a row.
 */
package kdev.ktebxanaidangiroshnai.adapter

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.OneItemAdapterListener
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.helper.MenuHelper
import kdev.ktebxanaidangiroshnai.util.view.PopupDialog

/**
 * items is changed in place when rows are removed, so the caller's list shrinks too. context must
 * be an Activity because the adapter uses its layoutInflater and isFinishing.
 */
class OneItemAdapter(
    val type: Int,
    private val context: Activity,
    var items: ArrayList<DataModel>,
    private val listener: OneItemAdapterListener
) :
    RecyclerView.Adapter<OneItemAdapter.ViewHolder>() {
    /**
     * row_item2 has no menu view, which is why the ViewHolder skips the menu lookup for
     * TYPE_PDF_BOOK.
     */
    private val layoutId: Int = if (type == TYPE_PDF_BOOK) R.layout.row_item2 else R.layout.row_item
    /**
     * One dialog serves every row. Its listener is attached only once, when the dialog is first
     * created.
     */
    private var popupDialog: PopupDialog? = null
    /**
     * This is the adapter position of the row whose menu was opened last. -1 equals
     * RecyclerView.NO_POSITION, and it holds that value until a menu is opened.
     */
    private var tempSelectedPos: Int = -1
    /**
     * This is set only for the sound and favorite types. Other types leave the previous value in
     * place.
     */
    private var tempIsFav: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = context.layoutInflater.inflate(
            layoutId, parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = items[position].title
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(
            R.id.text
        )

        init {
            title.typeface = App.instance(context).font.getFont("regular.ttf")
            title.setOnClickListener {
                // The position is read at click time rather than captured here, because holders
                // are recycled and rows shift after removals.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val model = items[position]
                listener.onTapView(model, position)
            }

            // The PDF book layout has no menu button
            if (type != TYPE_PDF_BOOK) {
                val menu = itemView.findViewById<ImageView>(
                    R.id.menu
                )
                menu.setOnClickListener {
                    showMenu()
                }
            }
        }

        fun showMenu() {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return

            // This must be stored before the popup shows, because every dialog callback indexes
            // items with it.
            tempSelectedPos = position

            // Because setupListener runs only inside this branch, the callbacks are registered
            // exactly once.
            if (popupDialog == null) {
                popupDialog = PopupDialog(context)
                setupListener()
            }
            val model = items[position]
            initPopup(model)
        }
    }

    private fun initPopup(model: DataModel) {
        when (type) {
            TYPE_AUDIO_LIBRARY, TYPE_SEARCH -> {
                popupDialog?.setupForLibrary()
            }
            TYPE_SOUND_SHOWER -> {
                // The current favorite state drives the dialog. For example, if isFav is true, the
                // fav action will unfavorite the item.
                tempIsFav = LibraryData.isFav(model.id)
                popupDialog?.setupForSound(tempIsFav)
            }
            TYPE_LOCAL_SOUND_SHOWER -> {
                popupDialog?.setupForLocalSound()
            }
            TYPE_DOWNLOADED -> {
                popupDialog?.setupForDownloaded()
            }
            TYPE_FAVORITE -> {
                // Every row in the favorite list is already a favorite, so no lookup is needed.
                tempIsFav = true
                popupDialog?.setupForFavorite()
            }
        }

        // This skips showing a dialog on an activity that is already finishing.
        if (!context.isFinishing)
            popupDialog?.show()
    }

    private fun setupListener() {
        popupDialog?.setListener(object : PopupDialog.DialogListener() {
            override fun onFavClicked() {
                super.onFavClicked()
                popupDialog?.dismiss()

                if (tempSelectedPos == RecyclerView.NO_POSITION) return
                // In the favorite list every row is a favorite, so the tap unfavorites it and
                // drops the row; in the sound list it unfavorites a favorite row, which stays in
                // the book's track list.
                if (tempIsFav) {
                    // Since tempIsFav is true here, this passes false.
                    LibraryData.makeFavorite(
                        items[tempSelectedPos].id, !tempIsFav
                    )
                    if (type == TYPE_FAVORITE) {
                        // Calling removeAt and then notifyItemRemoved with the same index keeps
                        // the adapter's count in step with items.
                        items.removeAt(tempSelectedPos)
                        notifyItemRemoved(tempSelectedPos)

                        listener.onItemRemoved()
                    }
                } else {
                    LibraryData.makeFavorite(
                        items[tempSelectedPos].id, true
                    )
                }
            }

            override fun onShareClicked() {
                super.onShareClicked()
                popupDialog?.dismiss()
                // Local sounds share the file at link, and the other types go through
                // MenuHelper.share. In both cases link must be non-null, or the !! throws.
                if (type == TYPE_LOCAL_SOUND_SHOWER) {
                    MenuHelper.shareFile(
                        context,
                        items[tempSelectedPos].title,
                        items[tempSelectedPos].link!!
                    )
                } else {
                    MenuHelper.share(
                        context,
                        items[tempSelectedPos].title,
                        items[tempSelectedPos].link!!
                    )
                }
            }

            override fun onDownload() {
                super.onDownload()
                popupDialog?.dismiss()
                if (tempSelectedPos == RecyclerView.NO_POSITION) return

                // When checkManagerEnabled returns false, the download is abandoned after the
                // dialog has closed.
                if (!MenuHelper.checkManagerEnabled(context)) return

                // Rows outside the library and search lists are single tracks. Each is downloaded
                // as a one-item list under its book's name, with id 0 and the index
                // tempSelectedPos + 1, so row 2 passes 3.
                if (type != TYPE_AUDIO_LIBRARY && type != TYPE_SEARCH) {
                    val name = LibraryData.getBookName(context, items[tempSelectedPos].id)
                    Toast.makeText(
                        context,
                        context.getString(R.string.please_wait_downloading),
                        Toast.LENGTH_LONG
                    ).show()
                    MenuHelper.download(context, name, arrayListOf(
                        DataModel(0, items[tempSelectedPos].title, items[tempSelectedPos].link)
                    ), tempSelectedPos + 1)

                } else {
                    // Library and search rows are books. blockingFirst waits on the calling thread
                    // for the first emitted track list.
                    val audios = LibraryData.getAllTrackOf(items[tempSelectedPos].id)
                        .blockingFirst()
                    Toast.makeText(
                        context,
                        context.getString(R.string.please_wait_downloading),
                        Toast.LENGTH_LONG
                    ).show()
                    MenuHelper.download(context, items[tempSelectedPos].title, audios)
                }
            }

            override fun onDelete() {
                super.onDelete()
                popupDialog?.dismiss()
                if (tempSelectedPos == RecyclerView.NO_POSITION) return

                // The file is deleted before the row goes. link must be non-null here.
                MenuHelper.deleteFile(items[tempSelectedPos].link!!)
                items.removeAt(tempSelectedPos)
                notifyItemRemoved(tempSelectedPos)

                listener.onItemRemoved()
            }

            override fun onClose() {
                super.onClose()
                popupDialog?.dismiss()
            }
        })

        // The back key dismisses the dialog. Returning false reports the key event as not
        // consumed.
        popupDialog?.setOnBackListener(DialogInterface.OnKeyListener { dialog, _, _ ->
            dialog?.dismiss()
            return@OnKeyListener false
        })
    }

    /**
     * These values select the layout, whether a menu exists, and which dialog setup and actions
     * apply.
     */
    companion object {
        const val TYPE_AUDIO_LIBRARY = 0
        const val TYPE_PDF_BOOK = 1
        const val TYPE_DOWNLOADED = 2
        const val TYPE_FAVORITE = 3
        const val TYPE_SEARCH = 4
        const val TYPE_SOUND_SHOWER = 5
        const val TYPE_LOCAL_SOUND_SHOWER = 6
    }
}
