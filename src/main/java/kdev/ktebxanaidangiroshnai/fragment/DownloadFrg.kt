/*
 * Shows downloaded books from DownloadModel, switching between the list and an empty-message view,
 * and opens PlayerActivity in local mode for a tapped item. onViewCreated finds the list and sets
 * the message text. onActivityCreated then observes the model. Each emission either shows the
 * message for an empty list or builds a OneItemAdapter of type TYPE_DOWNLOADED. The adapter
 * reports deletions back through adapterListener, which rechecks the remaining item count so
 * removing the last file brings the message back without a new emission from the model.
 */
package kdev.ktebxanaidangiroshnai.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.act.PlayerActivity
import kdev.ktebxanaidangiroshnai.adapter.OneItemAdapter
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.OneItemAdapterListener
import kdev.ktebxanaidangiroshnai.model.DownloadModel
import kotlinx.android.synthetic.main.content_view.*

class DownloadFrg : Fragment() {

    private var recyclerView: RecyclerView? = null

    private lateinit var mainModel: DownloadModel

    private var adapter: OneItemAdapter? = null

    // The extra keys are plain string literals, so the receiving activity must read exactly the
    // same spellings: is_local, data_to_load and book_name.
    private val adapterListener = object : OneItemAdapterListener {
        override fun onTapView(item: DataModel, position: Int) {
            val intent = Intent(activity, PlayerActivity::class.java)
            intent.putExtra("is_local", true)
            intent.putExtra("data_to_load", item.link)
            intent.putExtra("book_name", item.title)
            startActivity(intent)
        }

        override fun onItemRemoved() {
            // A missing adapter or item list counts as zero. For example, with the adapter null,
            // size is 0 and the message is shown.
            val size = adapter?.items?.size ?: 0
            if (size == 0) {
                showMsg(true)
            }
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.content_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.main_recycler)
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }

        // The text is set once here; whether it is visible is decided later by showMsg.
        msg_view.text = getString(R.string.empty_download_files)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainModel = ViewModelProvider(this).get(DownloadModel::class.java)
        mainModel.getLocalLibraryModel().observe(this, Observer {
            // A null emission is skipped and leaves whatever is currently visible.
            if (it == null) return@Observer

            // An empty list only swaps in the message and leaves any previous adapter attached to
            // the hidden list.
            if (it.isEmpty()) {
                showMsg(true)
            } else {
                showMsg(false)
                adapter = OneItemAdapter(
                    OneItemAdapter.TYPE_DOWNLOADED,
                    activity as Activity,
                    it,
                    adapterListener
                )
                recyclerView?.adapter = adapter
            }
        })
    }

    // After each call exactly one of the list and the message is visible: true shows the message,
    // false shows the list.
    private fun showMsg(show: Boolean) {
        if (show) {
            recyclerView?.visibility = View.GONE
            msg_view.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            msg_view.visibility = View.GONE
        }
    }


    companion object {
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment DownloadFrg.
         */
        @JvmStatic
        fun newInstance(): DownloadFrg {
            return DownloadFrg()
        }
    }
}
