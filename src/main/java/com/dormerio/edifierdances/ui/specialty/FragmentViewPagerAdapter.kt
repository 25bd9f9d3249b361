/*
 * Supplies two pages to a ViewPager2: ToningFragment at position 0 and EffectsFragment at position
 * 1, each created once with the adapter and returned as is by createFragment.
 */
package com.dormerio.edifierdances.ui.specialty

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dormerio.edifierdances.ui.BaseFragment
import com.dormerio.edifierdances.ui.fragment.effects.EffectsFragment
import com.dormerio.edifierdances.ui.fragment.toning.ToningFragment

class FragmentViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    /**
     * List order sets the page index that a caller's setPager position selects.
     */
    val fragments = mutableListOf<BaseFragment>(ToningFragment.newInstance(), EffectsFragment.newInstance())
    override fun getItemCount(): Int {
        return fragments.size
    }
    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }
}
