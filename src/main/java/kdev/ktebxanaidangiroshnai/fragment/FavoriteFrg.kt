/*
 * Shows the user's favorite items from FavoriteModel in a vertical RecyclerView, or a message view
 * instead when the list is empty. onViewCreated sets up the recycler and the message text.
 * onActivityCreated then gets the ViewModel and observes its LiveData, and each non-empty emission
 * builds a new OneItemAdapter over the whole list. Tapping an item looks up book info on an IO
 * thread and opens PlayerActivity with three values taken from the result. Those lookups are held
 * in a CompositeDisposable that onDestroy disposes.
 */
package kdev.ktebxanaidangiroshnai.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.act.PlayerActivity
import kdev.ktebxanaidangiroshnai.adapter.OneItemAdapter
import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.OneItemAdapterListener
import kdev.ktebxanaidangiroshnai.interfaces.OnVerticalScrollListener
import kdev.ktebxanaidangiroshnai.model.FavoriteModel
import kdev.ktebxanaidangiroshnai.util.CallbackWrapper
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign

class FavoriteFrg : Fragment() {

  private lateinit var mainModel : FavoriteModel
  private var recyclerView: RecyclerView? = null
  /**
   * Replaced by a new instance on each non-empty emission; onItemRemoved reads its items to decide
   * whether the list has become empty.
   */
  @JvmField var adapter: OneItemAdapter?=null
  /**
   * Holds every book-info subscription so that onDestroy can cancel lookups that are still
   * pending.
   */
  val compositeDisposable = CompositeDisposable()


  companion object {
    @JvmStatic fun newInstance() = FavoriteFrg()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.content_view,container,false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    recyclerView = view.findViewById(R.id.main_recycler)
    recyclerView?.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)
    recyclerView?.addOnScrollListener(scrollListener)
    // Only the text is set here; showMsg alone toggles this view's visibility.
    view.findViewById<TextView>(R.id.msg_view).text = getString(R.string.empty_favorite_files)
  }

  /**
   * Reaching the bottom triggers nothing here, because the observer always receives the full list.
   */
  private val scrollListener = object : OnVerticalScrollListener() {
    override fun onScrolledToBottom() {}
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Scoped to this fragment, so the same FavoriteModel instance survives configuration changes
    // while the fragment lives.
    mainModel = ViewModelProvider(this).get(FavoriteModel::class.java)

    mainModel.getFavoriteModel().observe(this,object : Observer<ArrayList<DataModel>> {
      override fun onChanged(it: ArrayList<DataModel>?) {
        // A null emission is ignored and leaves whatever is currently shown.
        if(it==null) return

        // An empty list hides the recycler; otherwise a fresh adapter is attached, so a list of 3
        // favorites yields 3 rows.
        if(it.isEmpty()){
          showMsg(true)
        }else{
          showMsg(false)
          // The !! on activity assumes the fragment is attached when LiveData delivers.
          adapter = OneItemAdapter(OneItemAdapter.TYPE_FAVORITE,activity!!,it,adapterListener)
          recyclerView?.adapter = adapter
        }
      }

    })

  }

  private val adapterListener = object : OneItemAdapterListener{

    var isLoadingBookInfo = false

    override fun onTapView(item: DataModel,pos:Int) {
      // The flag is set while a lookup is pending and reset on success, so further taps start no
      // new lookup meanwhile.
      if(activity!=null && !isLoadingBookInfo) {
        isLoadingBookInfo = true
        // The result array is read by position: index 0 as Int, index 1 as String, and index 2 as
        // Int, each cast directly.
        compositeDisposable += LibraryData.getBookInfo(item.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CallbackWrapper<Array<Any>>() {
                  override fun onSuccess(result: Array<Any>) {
                    val intent = Intent(activity, PlayerActivity::class.java)
                    intent.putExtra("data_to_load", result[0] as Int)
                    intent.putExtra("book_name", result[1] as String)
                    intent.putExtra("order", result[2] as Int)
                    startActivity(intent)
                    isLoadingBookInfo = false
                  }
                })
      }
    }

    // Called after the adapter drops an item; a missing adapter or missing items count as size 0
    // and show the message.
    override fun onItemRemoved() {
      val items = adapter?.items
      if((items?.size ?: 0)==0){
        showMsg(true)
      }
    }
  }

  /**
   * Requires the fragment's view to exist, because view!! is dereferenced in both branches.
   */
  fun showMsg(show:Boolean){
    if(show){
      recyclerView?.visibility = View.GONE
      view!!.findViewById<TextView>(R.id.msg_view).visibility = View.VISIBLE
    }else{
      recyclerView?.visibility = View.VISIBLE
      view!!.findViewById<TextView>(R.id.msg_view).visibility = View.GONE
    }
  }

  override fun onDestroy() {
    // Disposing here stops a pending lookup from calling startActivity after the fragment is
    // destroyed.
    if(!compositeDisposable.isDisposed) compositeDisposable.dispose()
    super.onDestroy()
  }
}
