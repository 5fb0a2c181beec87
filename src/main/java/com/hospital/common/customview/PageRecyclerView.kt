/*
 * Lays out several sections in one grid RecyclerView, where each added Item contributes size()
 * consecutive adapter positions in insertion order. Callers add sections with addItem, then call
 * initPage to attach the GridLayoutManager and PageAdapter. The notify methods turn a section id
 * plus an offset into a flat adapter position. Every lookup of view type, span size or binding
 * walks the list, summing size() to find the section that owns a position, so a section's size may
 * change between calls as long as the matching notify call follows. Each section's binder receives
 * holder.v, the row's index within its section and a payload Int.
 */
package com.hospital.common.customview

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class PageRecyclerView : RecyclerView {

    /**
     * List order is adapter order; clearItem empties it without notifying the adapter.
     */
    internal val list = ArrayList<Item>()

    private val pageAdapter = PageAdapter()
    /**
     * Created in a property initializer, which runs after the super constructor, so context is
     * already set.
     */
    private val gridLayoutManager = GridLayoutManager(context,1,GridLayoutManager.VERTICAL,false)

    constructor(context: Context) : super(context) {

        // Each cell spans spanCount / spanSize columns, so spanSize is how many cells share one
        // row in that section; with spanCount 6, a section of spanSize 3 gets cells two columns
        // wide.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return gridLayoutManager.spanCount / list[positionToIndex(position)].spanSize
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return gridLayoutManager.spanCount / list[positionToIndex(position)].spanSize
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return gridLayoutManager.spanCount / list[positionToIndex(position)].spanSize
            }
        }
    }

    /**
     * When spanSize is left at its default, call this after all addItem calls, since the span
     * count is derived from the items present; with no items it becomes 1.
     */
    fun initPage(spanSize: Int = -1, orientation: Int = RecyclerView.VERTICAL) {
        gridLayoutManager.spanCount = if (spanSize <= 0) getSpanCount() else spanSize
        gridLayoutManager.orientation = orientation
        layoutManager = gridLayoutManager
        adapter = pageAdapter
    }

    /**
     * The product of all section spanSizes is divisible by each of them, so every division in the
     * span lookup is exact: spanSizes 2 and 3 give 6.
     */
    private fun getSpanCount(): Int {
        var spanCount = 1
        list.forEach {
            spanCount *= it.spanSize
        }
        return spanCount
    }

    /**
     * size is evaluated again on every position lookup, so a lambda over a list's current count
     * tracks that list as it grows.
     */
    fun addItem(id: String, layoutResId: Int, size: () -> Int, spanSize: Int = 1, viewBinderPayload: ((View, Int, Int) -> Unit)? = null) {
        list.add(Item(id, spanSize, false, layoutResId, size, viewBinderPayload))
    }

    /**
     * A fixed single-row section marked unique, so its full bind runs once per view.
     */
    fun addItem(id: String, layoutResId: Int, spanSize: Int = 1, viewBinderPayload: ((View, Int, Int) -> Unit)? = null) {
        list.add(Item(id, spanSize, true, layoutResId, { 1 }, viewBinderPayload))
    }

    fun clearItem() {
        list.clear()
    }

    fun notifyItemRangeInserted(id: String,itemCount: Int, positionStart: Int = 0) {
        pageAdapter.notifyItemRangeInserted(idToPosition(id,positionStart),itemCount)
    }

    fun notifyItemRangeRemoved(id: String, itemCount: Int, positionStart: Int = 0, isAutoRefresh: Boolean = true) {
        val position = idToPosition(id,positionStart)
        pageAdapter.notifyItemRangeRemoved(position,itemCount)
        // Rows after a removal shift down, so everything from the removal point to the end is
        // rebound, giving binders their new in-section indices.
        if (isAutoRefresh) { pageAdapter.notifyItemRangeChanged(position, pageAdapter.itemCount - position) }
    }

    /**
     * A payload of 0 requests a full rebind; any other value reaches the binder as its third
     * argument through the payload bind.
     */
    fun notifyItemRangeChanged(id: String,  itemCount: Int = 1,positionStart: Int = 0, payload: Int = 0) {
        if (payload != 0) {
            pageAdapter.notifyItemRangeChanged(idToPosition(id,positionStart),itemCount, payload)
        }else {
            pageAdapter.notifyItemRangeChanged(idToPosition(id,positionStart),itemCount)
        }
    }

    fun notifyDataSetChanged() {pageAdapter.notifyDataSetChanged()}

    // Adapter position of the first row of the item with the given id, plus the child offset
    private fun idToPosition(id: String, positionChild: Int): Int {
        var position = 0
        // If no section matches id, the loop sums every size and the result points past the end;
        // with sections A (size 3) and B (size 2), idToPosition("B", 1) is 4.
        for (it in list) {
            if (it.id == id) break
            position += it.size()
        }
        return position + positionChild
    }

    private fun indexToPosition(index: Int, positionChild: Int): Int {
        var position = 0
        if (index > 0) {
            for (i in 0 until index) {
                position += list[i].size()
            }
        }
        return position + positionChild
    }

    /**
     * Returns the first section whose running size total exceeds position; with sizes 3 and 2,
     * position 3 gives index 1. Positions at or beyond the total fall back to index 0.
     */
    internal fun positionToIndex(position: Int): Int {
        var sizeSum = 0
        for (i in list.indices) {
            sizeSum+= list[i].size()
            if (sizeSum > position) return i
        }
        return 0
    }

    data class Item(val id: String,val spanSize: Int, val isUnique: Boolean, val layoutResId: Int, val size: () -> Int, val viewBinderPayload: ((View, Int, Int) -> Unit)?)

    inner class PageAdapter : Adapter<VH>() {

        override fun getItemViewType(position: Int): Int {
            // The layout id doubles as the view type, so onCreateViewHolder inflates it directly
            // and holders are recycled only among sections sharing a layout.
            return list[positionToIndex(position)].layoutResId
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(context).inflate(viewType,parent,false))
        }

        override fun getItemCount(): Int {
            var count = 0
            list.forEach {
                count += it.size()
            }
            return count
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Uses holder.adapterPosition, not position; the in-section index is size - (count -
            // adapterPosition), so sizes 3 and 2 with adapterPosition 4 stop at count 5 and give
            // index 1.
            var count = 0
            list.forEach {
                count += it.size()
                if (count > holder.adapterPosition) {
                    if (it.isUnique) {
                        // A unique item binds each view only once. Later full binds of that view
                        // skip it until clearItem drops the item.
                        if (holder.v.tag !== it) {
                            it.viewBinderPayload?.invoke(holder.v,it.size()-(count-holder.adapterPosition),0)
                            holder.v.tag = it
                        }
                    } else  it.viewBinderPayload?.invoke(holder.v,it.size()-(count-holder.adapterPosition),0)
                    return
                }
            }
        }

        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            // An empty payload list falls back to the full bind, including the unique-item tag
            // check.
            if (payloads.isNotEmpty()) {
                var count = 0
                list.forEachIndexed { index,it ->
                    count += it.size()
                    if (count > holder.adapterPosition) {
                        // Payload binds ignore the bound-view tag and pass only the first payload,
                        // which must be an Int.
                        list[index].viewBinderPayload?.invoke(holder.v, list[index].size()-(count-holder.adapterPosition),payloads[0] as Int)
                        return
                    }
                }
            }else onBindViewHolder(holder,holder.adapterPosition)
        }
    }

}
