package com.dormerio.edifierdances.view.refreshLayout.constant

enum class RefreshState {
    None,
    /** The user is pulling the content down. */
    PullDownToRefresh,
    /** The listener was called; the header shows until finishRefresh(). */
    Refreshing
}
