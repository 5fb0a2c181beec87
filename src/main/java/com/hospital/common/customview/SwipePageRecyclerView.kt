/*
 * Shows several stacked sections in one grid RecyclerView. Each section is registered with addItem
 * as a layout, a row-count lambda, a span share and a binder. The inner PageAdapter flattens the
 * sections into one range of adapter positions by summing each section's size(). Because of that,
 * positionToIndex, idToPosition and both bind methods walk the list cumulatively. Sections must be
 * added before initPage, which derives the span count from them and attaches the adapter; the
 * notify methods turn a section id plus an offset into adapter positions.
 */
package com.hospital.common.customview

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hospital.common.R

class SwipePageRecyclerView : SwipeRecyclerView {
    val list = mutableListOf<Item>()
    private val pageAdapter = PageAdapter()
    /**
     * Starts with one column; initPage replaces the span count.
     */
    val gridLayoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)

    constructor(context: Context) : super(context) {
        swipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.colorTheme))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        swipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.colorTheme))
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        swipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.colorTheme))
    }

    @JvmOverloads
    fun initPage(spanSize: Int = -1, onRefresh: (() -> Unit)? = null,
                 onLoadMore: (() -> Unit)? = null) {
        // Reads list, so every addItem call must come before initPage; a spanSize of 0 or below
        // falls back to the product of all section spanSize values.
        gridLayoutManager.spanCount = if (spanSize <= 0) getSpanCount() else spanSize
        setSpanSizeLookup(spanSizeLookup)
        recyclerView.setLayoutManager(gridLayoutManager)
        this.refreshEnable = onRefresh != null
        this.loadMoreEnable = onLoadMore != null
        isRefreshing = refreshEnable
        if (refreshEnable || loadMoreEnable) {
            // The listener is set only when at least one callback exists, and each callback is
            // null-checked because either may be absent.
            setOnLoadListener(object : OnLoadListener {
                override fun onRefresh() {
                    onRefresh?.invoke()
                }

                override fun onLoadMore() {
                    onLoadMore?.invoke()
                }
            })
        }
        adapter = pageAdapter
    }

    private fun getSpanCount(): Int {
        var spanCount = 1
        list.forEach { spanCount *= it.spanSize }
        return spanCount
    }

    @JvmOverloads
    fun addItem(id: String, @LayoutRes layoutResId: Int, size: () -> Int, spanSize: Int = 1, viewBinderPayload: ((view: View, position: Int, payload: Int) -> Unit)? = null) {
        // The row count is read from size on every count, lookup and bind, so the lambda must
        // return the current size of its data.
        list.add(Item(id, spanSize, false, layoutResId, size, viewBinderPayload))
    }

    @JvmOverloads
    fun addItem(id: String, @LayoutRes layoutResId: Int, spanSize: Int = 1, viewBinderPayload: ((view: View, position: Int, payload: Int) -> Unit)? = null) {
        // Single-row section, marked unique so the full bind skips a view already tagged with it.
        list.add(Item(id, spanSize, true, layoutResId, { 1 }, viewBinderPayload))
    }

    @JvmOverloads
    fun notifyItemRangeInserted(id: String, itemCount: Int, positionStart: Int = 0) {
        val start = idToPosition(id, positionStart)
        pageAdapter.notifyItemRangeInserted(start, itemCount)
    }

    @JvmOverloads
    fun notifyItemRangeRemoved(id: String, itemCount: Int, positionStart: Int = 0, isAutoRefresh: Boolean = true) {
        val start = idToPosition(id, positionStart)
        pageAdapter.notifyItemRangeRemoved(start, itemCount)
        if (isAutoRefresh) {
            // Rebinds everything from start to the end, since rows after the removed range shift
            // and the relative positions passed to their binders change; the end comes from the
            // size lambdas as they are now.
            pageAdapter.notifyItemRangeChanged(start, pageAdapter.itemCount - start)
        }
    }

    @JvmOverloads
    fun notifyItemRangeChanged(id: String, itemCount: Int = 1, positionStart: Int = 0, payload: Int = 0) {
        // Full binds hand 0 to binders, so 0 here means no payload; any other value is sent
        // through as a partial-bind payload.
        if (payload != 0) {
            pageAdapter.notifyItemRangeChanged(idToPosition(id, positionStart), itemCount, payload)
        } else {
            pageAdapter.notifyItemRangeChanged(idToPosition(id, positionStart), itemCount)
        }
    }

    // Sums the sizes of all items before the one with the given id; sums every item if the id is not found
    private fun idToPosition(id: String, positionChild: Int): Int {
        var position = 0
        for (i in list.indices) {
            if (list[i].id == id) {
                break
            }
            position += list[i].size()
        }
        // Example: sections of size 1 and 5, the second id and offset 2 give 1 + 2 = 3.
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

    fun notifyDataSetChanged() {
        pageAdapter.notifyDataSetChanged()
    }

    data class Item(val id: String, val spanSize: Int, val isUnique: Boolean, @LayoutRes val layoutResId: Int, val size: () -> Int, val viewBinderPayload: ((view: View, position: Int, payload: Int) -> Unit)?)

    inner class PageAdapter() : RecyclerView.Adapter<VH>() {
        override fun getItemViewType(position: Int): Int {
            // The layout id doubles as the view type, so onCreateViewHolder inflates it directly.
            return list[positionToIndex(position)].layoutResId
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(context).inflate(viewType, parent, false))
        }

        override fun getItemCount(): Int {
            var count = 0
            list.forEach { count += it.size() }
            return count
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            var sizeSum = 0
            for (i in list.indices) {
                sizeSum += list[i].size()
                // The first section whose running total passes the position owns it, and the
                // offset inside it is size - (sizeSum - position); e.g. sizes 1 and 5 at position
                // 3 give 5 - (6 - 3) = 2.
                if (sizeSum > holder.adapterPosition) {
                    if (list[i].isUnique) {
                        // Identity check against the tag binds a unique section's view once and
                        // skips later full binds of that same view.
                        if (holder.v.tag !== list[i]) {
                            list[i].viewBinderPayload?.invoke(holder.v, list[i].size() - (sizeSum -
                                    holder.adapterPosition), 0)
                            holder.v.tag = list[i]
                        }
                    } else {
                        list[i].viewBinderPayload?.invoke(holder.v, list[i].size() - (sizeSum -
                                holder.adapterPosition), 0)
                    }
                    break
                }
            }

        }

        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            // Only the first payload is used and it must be an Int; unique sections are rebound
            // here regardless of the tag.
            if (payloads.isNotEmpty()) {
                var sizeSum = 0
                for (i in list.indices) {
                    sizeSum += list[i].size()
                    if (sizeSum > holder.adapterPosition) {
                        list[i].viewBinderPayload?.invoke(holder.v, list[i].size() - (sizeSum -
                                holder.adapterPosition), payloads[0] as Int)
                        break
                    }
                }
            } else {
                // With no payload it falls back to the full bind.
                onBindViewHolder(holder, holder.adapterPosition)
            }
        }
    }

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // With spanCount 6 from sections of spanSize 2 and 3, a spanSize-2 row takes 3 spans,
            // so two fit per line, and a spanSize-3 row takes 2, so three fit.
            return gridLayoutManager.spanCount / list[positionToIndex(position)].spanSize
        }
    }

    internal fun positionToIndex(position: Int): Int {
        var sizeSum = 0
        for (i in list.indices) {
            sizeSum += list[i].size()
            if (sizeSum > position) {
                return i
            }
        }
        // Positions past the total size map to the first section.
        return 0
    }
}
