/*
 * Supplies the premium pager with a fixed number of pages, building a new ViewPagerPremiumFragment
 * for each position and passing that position in its arguments.
 */
package com.fenremex.msecurity.ui.activity.premium

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.fenremex.msecurity.ui.fragment.info.ViewPagerPremiumFragment

/**
 * Pager adapter showing one premium info page per position
 */
class PremiumViewPagerAdapter(
    val fragmentManager: FragmentManager,
    behavior: Int,
    val numPages: Int
) :
    FragmentStatePagerAdapter(fragmentManager, behavior) {

    override fun getItem(position: Int): Fragment {
        val fragment = ViewPagerPremiumFragment()
        val args = Bundle()
        // The key "pos" must match the key the fragment reads from its arguments.
        args.putInt("pos", position)
        fragment.arguments = args
        return fragment
    }

    /**
     * Positions run from 0 to numPages - 1, and the count is fixed when the adapter is created.
     */
    override fun getCount(): Int {
        return numPages
    }
}
