/*
 * A BottomNavigationView with an added child View that sits under the selected item as a colored
 * bar. The indicator starts with zero width and moves only from inside the listener wrapper set in
 * setOnNavigationItemSelectedListener. On each selection, the wrapper finds the item's view,
 * resizes the bar to that view's width and moves it to the view's x. Installing a listener also
 * selects navigation_home, so the bar gets its first position then.
 */
package com.fenremex.msecurity.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenremex.msecurity.R

/**
 * [BottomNavigationView] with indicator, similar to [TabLayout]
 *
 * @param [context] context
 * @param [attrs] attribute set
 * @param [defStyleAttr] styles attribute
 */
class BottomNavViewIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.bottomNavigationStyle) : BottomNavigationView(context, attrs, defStyleAttr) {
    /**
     * Integer resource used as the bar's height in pixels.
     */
    private val indicatorHeight = resources.getInteger(R.integer.bottom_nav_view_indicator_height)
    private val indicatorGravity = Gravity.BOTTOM
    private val initialSelectedItem = R.id.navigation_home

    private val indicator: View = View(context).apply {
        layoutParams = FrameLayout.LayoutParams(
                0,
                indicatorHeight,
                indicatorGravity,
        )
        setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_nav_view_indicator))
    }
    /**
     * When false, the bar jumps to the new item instead of sliding there.
     */
    var animateIndicator: Boolean = true

    init{
        addView(indicator)
    }

    override fun setOnNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener?) {
        super.setOnNavigationItemSelectedListener {
            // The menu lookup returns the same id as the selected item. That id then finds the
            // item's view.
            menu.children.first { view -> view.itemId == it.itemId }.itemId.let { id ->
                val view = findViewById<View>(id)
                // Posting defers reading width and x to a later pass of the UI thread, rather than
                // reading them inside the selection callback.
                post {
                    indicator.layoutParams = FrameLayout.LayoutParams(
                        view.width,
                        indicatorHeight,
                        indicatorGravity,
                    )
                    if (animateIndicator) indicator.animate().x(view.x).start() else indicator.x = view.x
                }
            }
            // With no listener this returns false, so the item is not marked selected even though
            // the bar moves.
            listener?.onNavigationItemSelected(it) ?: false
        }
        // This assignment goes through the wrapper above, which places the bar under the home
        // item.
        selectedItemId = initialSelectedItem
    }
}
