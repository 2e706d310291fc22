package com.garmevik.shengkaiclient.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical LinearLayoutManager for a list inside a scroll view: the list measures every row
 * (auto-measure under the scroll view's unbounded height) and never scrolls itself, so it takes
 * its full height and the outer view does the scrolling.
 */
class FullyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun canScrollVertically(): Boolean = false
}
