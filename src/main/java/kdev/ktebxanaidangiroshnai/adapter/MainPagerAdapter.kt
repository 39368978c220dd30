package kdev.ktebxanaidangiroshnai.adapter

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import kdev.ktebxanaidangiroshnai.fragment.AboutFrg
import kdev.ktebxanaidangiroshnai.fragment.AudioCategoryFrg
import kdev.ktebxanaidangiroshnai.fragment.DownloadFrg
import kdev.ktebxanaidangiroshnai.fragment.FavoriteFrg
import kdev.ktebxanaidangiroshnai.fragment.PDFBooksFrg

/**
 * Supplies the main pager's five fragments by position: 0 About, 1 Favorite, 2 Download, 3 PDF
 * books, and 4 Audio categories. Being a state adapter, it may destroy off-screen fragments and
 * recreate them from saved state. It calls getItem only when no fragment exists for a position.
 */
class MainPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * Must match the cases in getFragmentItem; position 4 is served by the else branch.
     */
    private val pageSize = 5

    override fun getItem(position: Int): Fragment {
        return getFragmentItem(position)
    }

    private fun getFragmentItem(position: Int): Fragment {
        with(position){
            return when(this){
                0 -> {
                    AboutFrg.newInstance()
                }
                1 -> {
                    FavoriteFrg.newInstance()
                }
                2 -> {
                    DownloadFrg.newInstance()
                }
                3 -> {
                    PDFBooksFrg.newInstance()
                }
                else -> {
                    AudioCategoryFrg.newInstance()
                }
            }
        }
    }

    /**
     * Only delegates; the base class removes the fragment and keeps its saved state.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
    }

    override fun getCount(): Int {
        return pageSize
    }
}
