/*
 * Supplies the premium pager with a fresh ViewPagerPremiumFragment for each position, up to the
 * page count fixed at construction, and tells each page its index and theme flag through
 * arguments.
 */
package com.fenremex.msecurity.ui.fragment.info

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class PremiumViewPagerAdapter(
    val fragmentManager: FragmentManager, behavior: Int,
    val numPages: Int
) :
    FragmentStatePagerAdapter(fragmentManager, behavior) {

    override fun getItem(position: Int): Fragment {
        val fragment = ViewPagerPremiumFragment()
        val bundle = Bundle()
        // These key names must match the ones the page fragment reads back.
        bundle.putInt("pos", position)
        bundle.putBoolean("is_theme_enabled", true)
        fragment.arguments = bundle
        return fragment
    }

    override fun getCount(): Int {
        return numPages
    }

}
