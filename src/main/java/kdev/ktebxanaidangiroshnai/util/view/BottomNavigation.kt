package kdev.ktebxanaidangiroshnai.util.view

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import kdev.ktebxanaidangiroshnai.interfaces.OnClickNavItem

/**
 * Each child of the navigation view stands for the pager page at the same index; a tap shows that
 * page and the item of the current page is highlighted.
 */
class BottomNavigation(private val pager: ViewPager, view: View) : OnClickNavItem {
    private val selectedColor = Color.parseColor("#59BAF0")
    private val normalColor = Color.parseColor("#FFFFFF")
    private val items = ArrayList<NavItem>()

    init {
        val group = view as ViewGroup
        // Every child must be a TextView, or the cast throws. Its index is the page it opens.
        for (i in 0 until group.childCount) items.add(NavItem(group.getChildAt(i) as TextView, i, this))
        // The first highlight follows the pager's current page.
        newPageSelected(pager.currentItem)
    }

    override fun navItemClicked(item: BottomNavigation.NavItem) {
        // Only changes the page; the colours change only when newPageSelected is called.
        pager.currentItem = item.position
    }

    fun newPageSelected(position: Int) {
        items.forEach { it.view.setTextColor(if (it.position == position) selectedColor else normalColor) }
    }

    class NavItem(val view: TextView, val position: Int, listener: OnClickNavItem) {
        init {
            view.setOnClickListener { listener.navItemClicked(this) }
        }
    }
}
