/*
 * Exercises the two paged lists under Robolectric by attaching each to a real activity, forcing a
 * 1080x1920 layout so rows actually bind, and appending every bind callback to `bound`. The first
 * test checks section order, per-row span sizes and section-scoped notifications. The second test
 * drives refresh, load-more, the empty view and the end-of-list footer through a count the test
 * changes between layouts. Every data change is followed by layout(...), because rows are bound
 * only during measure and layout.
 */
package com.hospital.common.customview

import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageListsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and an empty
     * `bound`.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Each entry is the section name, its section-relative position and, where given, the payload.
     * Assertions compare the whole list, so bind order matters.
     */
    private val bound = mutableListOf<String>()

    private fun layout(v: View) {
        // A view can be set as content only while it has no parent. Later calls skip this and only
        // re-measure and re-lay out.
        if (v.parent == null) activity.setContentView(v)
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
    }

    @Test
    fun pageRecyclerViewBindsSectionsInOrderAndNotifiesBySection() {
        val list = PageRecyclerView(activity)
        list.addItem("head", R.layout.item_dot, 1) { _, p, payload -> bound += "head$p/$payload" }
        list.addItem("body", R.layout.item_dot, { 3 }, 3) { _, p, payload -> bound += "body$p/$payload" }
        list.initPage()
        layout(list)
        // Positions are section-relative. Adapter positions 1..3 reach the body callback as 0..2,
        // and a first bind carries payload 0.
        assertEquals(listOf("head0/0", "body0/0", "body1/0", "body2/0"), bound)
        val spans = (list.layoutManager as GridLayoutManager).spanSizeLookup
        // Lookup takes adapter positions. Position 0 is the head and takes all 3 columns;
        // positions 1 and 3 are the first and last body rows and take 1 each.
        assertEquals(listOf(3, 1, 1), listOf(spans.getSpanSize(0), spans.getSpanSize(1), spans.getSpanSize(3)))

        bound.clear()
        list.notifyItemRangeChanged("body", 1, 2, 7)
        layout(list)
        // A full refresh rebinds the three body rows with payload 0. The expected list has no head
        // entry, so the head is not bound again.
        list.notifyDataSetChanged()
        layout(list)
        // A unique section binds once; a payload reaches only the notified row.
        assertEquals(listOf("body2/7", "body0/0", "body1/0", "body2/0"), bound)
    }

    @Test
    fun swipePageRecyclerViewRefreshesLoadsMoreAndEnds() {
        // The count lambda reads `size` at each layout, so setting it and notifying changes how
        // many rows the list has.
        var size = 0
        val events = mutableListOf<String>()
        val list = SwipePageRecyclerView(activity)
        val empty = TextView(activity)
        list.setEmptyView(empty)
        list.addItem("dynamic", R.layout.item_dot, { size }, 2) { _, p, _ -> bound += "dynamic$p" }
        // The list starts out refreshing, yet `events` later holds only "more", so initPage does
        // not call the refresh callback itself.
        list.initPage(-1, { events += "refresh" }, { events += "more" })
        assertTrue(list.isRefreshing)
        layout(list)
        // With a count of 0, the empty view is shown.
        assertEquals(View.VISIBLE, empty.visibility)

        size = 3
        list.complete()
        list.notifyDataSetChanged()
        layout(list)
        // Drains posted UI work so that the refreshing state and visibility have settled before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(list.isRefreshing)
        assertEquals(View.GONE, empty.visibility)
        assertEquals(listOf("dynamic0", "dynamic1", "dynamic2"), bound)
        // The footer row after the items spans the whole grid and asks for the next page.
        assertEquals(2, (list.recyclerView.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(3))
        // Laying out the footer at adapter position 3 fired the load-more callback exactly once.
        assertEquals(listOf("more"), events)

        // The end text appears in the footer row, which still sits at adapter position 3 after the
        // three items.
        list.onNoMore("没有更多了")
        layout(list)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("没有更多了", (list.recyclerView.findViewHolderForAdapterPosition(3)!!.itemView as TextView).text.toString())
        // SwipeRefreshLayout keeps its listener in the private field mListener; reflection fetches
        // it so onRefresh can be called as a pull gesture would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(list.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        list.setLoadMoreEnable(false)
        layout(list)
        assertEquals(listOf("more", "refresh"), events)
        // With load-more off, the footer row is gone and only the 3 items are counted.
        assertEquals(3, list.recyclerView.adapter!!.itemCount)
    }
}
