package com.dormerio.edifierdances.ui.fragment.toning

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dormerio.edifierdances.ui.fragment.toning.mic_eq.MicEqFragment
import com.dormerio.edifierdances.ui.fragment.toning.music_eq.MusicEqFragment

/**
 * The two EQ pages of the toning screen: 0 music EQ, 1 microphone EQ, a new fragment each time a page
 * is created.
 */
class EqFragmentViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) MusicEqFragment.newInstance() else MicEqFragment.newInstance()
}
