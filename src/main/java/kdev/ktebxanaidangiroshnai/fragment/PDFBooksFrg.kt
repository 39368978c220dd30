/*
 * Lists PDF books from PdfBooksModel in a vertical RecyclerView and loads more of them page by
 * page. Scrolling to the bottom calls loadMore and sets isLoading. The next non-null LiveData
 * emission clears the flag and passes the list to updateRecyclerData. The first update creates the
 * adapter. Later updates swap in the new list and post a full refresh. Tapping a row opens
 * BookViewer with that book's link and title.
 */
package kdev.ktebxanaidangiroshnai.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.act.BookViewer
import kdev.ktebxanaidangiroshnai.adapter.OneItemAdapter
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.OnVerticalScrollListener
import kdev.ktebxanaidangiroshnai.interfaces.OneItemAdapterListener
import kdev.ktebxanaidangiroshnai.model.books.PdfBooksModel

class PDFBooksFrg : Fragment() , LifecycleOwner {

  private var recyclerView: RecyclerView? = null
  @JvmField var adapter: OneItemAdapter?=null
  /**
   * Set when a page is requested and cleared by the next non-null emission, so repeated bottom
   * events cannot queue extra loadMore calls.
   */
  private var isLoading = false
  private lateinit var pdfBooksModel : PdfBooksModel

  companion object {
    @JvmStatic fun newInstance() = PDFBooksFrg()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.content_view,container,false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    recyclerView = view.findViewById(R.id.main_recycler)
    recyclerView!!.layoutManager = LinearLayoutManager(view.context,LinearLayoutManager.VERTICAL,false)
    recyclerView!!.addOnScrollListener(scrollListener)
  }

  private val scrollListener = object : OnVerticalScrollListener(){
    override fun onScrolledToBottom() {
      // pdfBooksModel is assigned in onActivityCreated, so this needs that step to have run first.
      if(isLoading) return
      isLoading = true
      pdfBooksModel.loadMore()
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    pdfBooksModel = ViewModelProvider(this).get(PdfBooksModel::class.java)

    pdfBooksModel.getPdfBooksTitles().observe(this, object : Observer<ArrayList<DataModel>> {
      override fun onChanged(it: ArrayList<DataModel>?) {
        if(it==null) return
        // Cleared before the update so that the next bottom scroll can request another page.
        isLoading = false

        updateRecyclerData(it)
      }

    })
  }


  private fun updateRecyclerData(data : ArrayList<DataModel>){

    // Skips the update when the fragment is detached or has no view yet.
    if(activity==null || recyclerView==null) return
    if(recyclerView!!.adapter == null){
      adapter = OneItemAdapter(OneItemAdapter.TYPE_PDF_BOOK,activity!!,data,adapterListener)
      recyclerView!!.adapter = adapter
      // This reads as (size ?: 0) > 0, so an empty first page skips the scroll.
      if(adapter?.items?.size?: 0 > 0) recyclerView!!.layoutManager?.scrollToPosition(0)
    }else {
      // The adapter keeps its identity and only its list reference is replaced, so the recycler
      // stays bound to the same adapter.
      adapter?.items = data
      // The notify call is posted to the recycler's message queue, so it runs after the current UI
      // work finishes.
      recyclerView!!.post(object : Runnable {

        override fun run() {
          adapter?.notifyDataSetChanged()
        }

      })
    }

   }

  private val adapterListener = object : OneItemAdapterListener {

    override fun onTapView(item: DataModel, pos: Int) {
      val intent = Intent(activity, BookViewer::class.java)
      // The book's link goes under BookViewer.URL and its title under BookViewer.TITLE_BOOK.
      intent.putExtra(BookViewer.URL, item.link)
      intent.putExtra(BookViewer.TITLE_BOOK, item.title)
      startActivity(intent)
    }

    // This list does not remove rows, so removal needs no handling here.
    override fun onItemRemoved() {
    }
  }

}
