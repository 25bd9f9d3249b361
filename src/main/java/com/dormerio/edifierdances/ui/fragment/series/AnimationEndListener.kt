/*
 * Callback reporting that an item's animation finished, together with its holder and position.
 */
package com.dormerio.edifierdances.ui.fragment.series

import com.dormerio.edifierdances.ui.BaseRecyclerAdapter

interface AnimationEndListener<T> {
    fun onAnimationEnd(
        holder: BaseRecyclerAdapter.ViewHolder?,
        item: T,
        position: Int
    )
}
