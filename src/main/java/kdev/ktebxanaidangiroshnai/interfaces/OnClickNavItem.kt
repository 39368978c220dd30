/*
 * Callback receiving the BottomNavigation.NavItem that was clicked.
 */
package kdev.ktebxanaidangiroshnai.interfaces

import kdev.ktebxanaidangiroshnai.util.view.BottomNavigation

interface OnClickNavItem {
    fun navItemClicked(item: BottomNavigation.NavItem)
}
