/*
 * Lists audio book categories vertically and opens AudioBooksActivity for the tapped one.
 * onViewCreated finds the RecyclerView and gives it a layout manager. onActivityCreated runs after
 * that, obtains AudioCategoryModel and observes its live data. Each non-null emission wraps the
 * list in a new CategoryAdapter wired to adapterListener, which forwards the tapped item to the
 * next screen.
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
import kdev.ktebxanaidangiroshnai.act.AudioBooksActivity
import kdev.ktebxanaidangiroshnai.adapter.CategoryAdapter
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.interfaces.CategoryAdapterListener
import kdev.ktebxanaidangiroshnai.model.category.AudioCategoryModel

class AudioCategoryFrg : Fragment() {

    /**
     * Nullable because it is assigned only in onViewCreated; the ?. calls below skip work when it
     * has not been found.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Held only as the latest adapter; every emission replaces it.
     */
    private var adapter: CategoryAdapter? = null

    lateinit var audioCategoryModel: AudioCategoryModel

    /**
     * Opens the book list for the tapped category; the item travels under the extra key CAT_INFO,
     * which the receiving activity reads with the same key.
     */
    private val adapterListener = object : CategoryAdapterListener {
        override fun onTapView(item: CategoryModel, position: Int) {
            val intent = Intent(activity, AudioBooksActivity::class.java)
            intent.putExtra(AudioBooksActivity.CAT_INFO, item)
            startActivity(intent)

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
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProvider(this) scopes the model to this fragment, so the same instance and its
        // cached data are returned while the fragment lives.
        audioCategoryModel = ViewModelProvider(this).get(AudioCategoryModel::class.java)
        // The fragment itself is the lifecycle owner, so updates stop when the fragment is
        // destroyed rather than when its view is.
        audioCategoryModel.getAudioCategoryModel().observe(this, Observer {
            // A null value is ignored, which leaves any earlier adapter and list on screen.
            if (it == null) {
                return@Observer
            }

            // A fresh adapter is built over the whole list on every emission instead of updating
            // the previous one.
            adapter = CategoryAdapter(activity as Activity, it, adapterListener)
            // If the RecyclerView was not found, the adapter is still stored but nothing is
            // displayed.
            recyclerView?.adapter = adapter

        })
    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment AudioCategoryFrg.
         */
        @JvmStatic
        fun newInstance(): AudioCategoryFrg {
            return AudioCategoryFrg()
        }
    }
}
