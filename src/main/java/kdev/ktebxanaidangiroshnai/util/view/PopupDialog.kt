/*
 * A bottom-anchored action sheet that offers favourite, share, download, delete and close actions
 * for an item. The init block stretches the window to the full screen width, turns off dimming,
 * picks a layout by language, sets a shared font and binds the buttons and separator views. One
 * setupFor method then hides the rows that don't apply. These methods only hide views or change
 * text and never restore them, so each instance should be configured once. All five buttons report
 * clicks to a single DialogListener, which dispatches by view id.
 */
package kdev.ktebxanaidangiroshnai.util.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.helper.LocaleHelper

class PopupDialog(context: Context) : Dialog(context, R.style.popup_item)
{
    private val fav: TextView
    private val share: TextView
    private val download: TextView
    private val delete: TextView
    private val close: TextView
    private val downloadedBadge: View
    private val removeBar: View
    private val listenBar: View
    private val extrasBar: View
    /**
     * GONE rather than INVISIBLE, so hidden rows take no space and the sheet shrinks to what
     * remains.
     */
    private val hiddenVisibility = View.GONE

    /**
     * After this, only download (relabelled), close and the view bound from R.id.a stay visible.
     */
    fun setupForLibrary()
    {
        fav.visibility = hiddenVisibility
        listenBar.visibility = hiddenVisibility
        share.visibility = hiddenVisibility
        extrasBar.visibility = hiddenVisibility
        delete.visibility = hiddenVisibility
        removeBar.visibility = hiddenVisibility
        download.text = context.getString(R.string.download_all)
    }

    /**
     * Leaves delete, its separator and close visible.
     */
    fun setupForDownloaded()
    {
        fav.visibility = hiddenVisibility
        listenBar.visibility = hiddenVisibility
        share.visibility = hiddenVisibility
        extrasBar.visibility = hiddenVisibility
        download.visibility = hiddenVisibility
        downloadedBadge.visibility = hiddenVisibility
    }

    fun setupForFavorite()
    {
        delete.visibility = hiddenVisibility
        removeBar.visibility = hiddenVisibility
        fav.text = context.getString(R.string.un_fav)
    }

    /**
     * A favourite sound gets the same setup as setupForFavorite. Otherwise the same rows are
     * hidden, but the fav row offers to add instead of remove.
     */
    fun setupForSound(isFav: Boolean = false)
    {
        if (isFav)
        {
            setupForFavorite()
        }
        else
        {
            delete.visibility = hiddenVisibility
            removeBar.visibility = hiddenVisibility
            fav.text = context.getString(R.string.add_to_fav)
        }
    }

    /**
     * Leaves share, delete and close visible, with no favourite or download option.
     */
    fun setupForLocalSound()
    {
        fav.visibility = hiddenVisibility
        listenBar.visibility = hiddenVisibility
        download.visibility = hiddenVisibility
        downloadedBadge.visibility = hiddenVisibility
    }

    init
    {
        try
        {
            val displayMetrics = context.resources.displayMetrics
            val width = displayMetrics.widthPixels

            // A failure here is only logged, and the dialog keeps its default size.
            window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
        }

        val dialogWindow = window
        val params = dialogWindow!!.attributes
        params.gravity = Gravity.BOTTOM
        // Clears just the dim bit with an and-inverse mask, so any other window flags stay set.
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        dialogWindow.attributes = params
        window!!.attributes.windowAnimations = R.style.DialogAnimation
        try
        {
            // Android requires window features to be requested before content is added, so this
            // must stay above setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
        }

        // Right-to-left languages use the mirrored layout
        val layoutId = when (LocaleHelper.getLanguage(context))
        {
            "en" -> R.layout.popup_item
            "ar", "ku" -> R.layout.popup_item_
            else -> R.layout.popup_item
        }

        // The findViewById calls below search this content, so it must be set first.
        setContentView(layoutId)

        val font: Typeface = App.instance(this.context).font.getFont("nzar.ttf")

        fav = findViewById(R.id.fav)
        share = findViewById(R.id.share)
        download = findViewById(R.id.download)
        delete = findViewById(R.id.delete)
        close = findViewById(R.id.close)

        // Only the text rows get the font; the separator views are plain Views.
        val views = arrayOf(fav, share, download, delete, close)
        for (v in views)
            v.typeface = font

        downloadedBadge = findViewById(R.id.a)
        removeBar = findViewById(R.id.b)
        listenBar = findViewById(R.id.c)
        extrasBar = findViewById(R.id.h)
    }

    /**
     * One listener serves all five buttons, so calling this again replaces it on every button.
     */
    fun setListener(listener: DialogListener)
    {
        fav.setOnClickListener(listener)
        share.setOnClickListener(listener)
        download.setOnClickListener(listener)
        delete.setOnClickListener(listener)
        close.setOnClickListener(listener)
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?)
    {
        super.setOnCancelListener(listener)
    }

    /**
     * A key listener receives every key event, not only back, so the handler must check the key
     * code itself.
     */
    fun setOnBackListener(onBackListener: DialogInterface.OnKeyListener)
    {
        super.setOnKeyListener(onBackListener)
    }

    /**
     * Ids that don't match any case are ignored, and every callback defaults to a no-op, so
     * subclasses override only what they need.
     */
    abstract class DialogListener : View.OnClickListener
    {
        override fun onClick(view: View)
        {
            when (view.id)
            {
                R.id.download -> onDownload()
                R.id.delete -> onDelete()
                R.id.fav -> onFavClicked()
                R.id.share -> onShareClicked()
                R.id.close -> onClose()
            }
        }

        open fun onShareClicked()
        {
        }

        open fun onDownload()
        {
        }

        open fun onDelete()
        {
        }

        open fun onFavClicked()
        {
        }

        open fun onClose()
        {
        }
    }
}
