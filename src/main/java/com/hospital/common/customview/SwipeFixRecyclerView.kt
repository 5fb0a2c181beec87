/*
 * Shows a paged, swipe-refreshable grid list that mixes several kinds of rows, each registered
 * with addItem as a layout resource, how many fit in a row and an optional binder. Call every
 * addItem before initPage, because initPage sizes the grid from the registered items, then stores
 * the caller's count and type callbacks and attaches the adapter. The layout resource id serves as
 * the view type, so positionToViewType must return registered ids.
 */
package com.hospital.common.customview

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hospital.common.R

class SwipeFixRecyclerView : SwipeRecyclerView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private lateinit var count: () -> Int
    private lateinit var positionToViewType: (Int) -> Int

    init {
        swipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.colorTheme))
    }

    /**
     * 初始化分页数据
     */
    fun initPage(
            spanSize: Int = -1,
            count: () -> Int,
            positionToViewType: (Int) -> Int,
            onRefresh: (() -> Unit)? = null,
            onLoadMore: (() -> Unit)? = null
    ) {
        this.count = count
        this.positionToViewType = positionToViewType

        // With no spanSize given, registered items of spanSize 2 and 3 give 6 columns.
        gridLayoutManager.spanCount = if (spanSize <= 0) spanCount else spanSize
        setSpanSizeLookup(spanSizeLookup)
        recyclerView.layoutManager = gridLayoutManager
        refreshEnable = onRefresh != null
        loadMoreEnable = onLoadMore != null
        // The list starts in the refreshing state only when a refresh callback is given.
        isRefreshing = refreshEnable
        if (refreshEnable || loadMoreEnable) setOnLoadListener(object : OnLoadListener {
            override fun onRefresh() {
                onRefresh?.invoke()
            }

            override fun onLoadMore() {
                onLoadMore?.invoke()
            }
        })

        // The adapter is attached only here, so the lateinit callbacks are set before it asks for
        // a count or view type.
        adapter = pageAdapter
    }

    data class Item(val spanSize: Int, val layoutResId: Int, val viewBinderPayload: ((View, Int, Int) -> Unit)?)

    private val list = ArrayList<Item>()

    // 所有item的spanSize之积，作为默认的spanCount
    private val spanCount: Int
        get() {
            // An empty item list leaves the product at 1, a single column.
            var spanCount = 1
            list.forEach { item ->
                spanCount *= item.spanSize
            }
            return spanCount
        }

    /**
     * 添加一种列表item
     * @param spanSize 一行显示几个该item
     */
    fun addItem(layoutResId: Int, spanSize: Int = 1, viewBinderPayload: ((View, pos: Int, payload: Int) -> Unit)? = null) {
        list.add(Item(spanSize, layoutResId, viewBinderPayload))
    }

    /**
     * 原生adapter.notifyItemRangeInserted
     */
    fun notifyItemRangeInserted(position: Int, itemCount: Int) = pageAdapter.notifyItemRangeInserted(position, itemCount)

    /**
     * 原生adapter.notifyItemRangeRemoved
     */
    fun notifyItemRangeRemoved(position: Int, itemCount: Int, isAutoRefresh: Boolean = true) {
        pageAdapter.notifyItemRangeRemoved(position, itemCount)
        // Rebinds every row from position to the end, so binders get the shifted positions;
        // removing rows at 3 with 10 left rebinds rows 3 to 9.
        if (isAutoRefresh) pageAdapter.notifyItemRangeChanged(position, pageAdapter.itemCount - position)
    }

    /**
     * 原生adapter.notifyItemRangeChanged
     */
    fun notifyItemRangeChanged(position: Int, itemCount: Int = 1, payload: Int = 0) {
        // Payload 0 is reserved for a full rebind, so only a nonzero value is sent as a payload.
        if (payload != 0) {
            pageAdapter.notifyItemRangeChanged(position, itemCount, payload)
        } else {
            pageAdapter.notifyItemRangeChanged(position, itemCount)
        }
    }

    /**
     * 原生adapter.notifyDataSetChanged
     */
    fun notifyDataSetChanged() = pageAdapter.notifyDataSetChanged()

    private val pageAdapter = PageAdapter()

    inner class PageAdapter : RecyclerView.Adapter<VH>() {

        override fun getItemViewType(position: Int) = positionToViewType(position)

        // Inflates viewType directly as a layout resource id.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(context).inflate(viewType, parent, false))

        override fun getItemCount() = count()

        override fun onBindViewHolder(holder: VH, position: Int) {
            list.forEach {
                // Every registered item with this layout id runs its binder, with payload 0 and
                // the holder's current adapter position.
                if (it.layoutResId == getItemViewType(position)) {
                    it.viewBinderPayload?.invoke(holder.v, holder.adapterPosition, 0)
                }
            }
        }

        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, holder.adapterPosition)
            } else {
                list.forEach {
                    if (it.layoutResId == getItemViewType(position)) {
                        // Only the first payload is read, and it must be an Int.
                        it.viewBinderPayload?.invoke(holder.v, holder.adapterPosition, payloads[0] as Int)
                    }
                }
            }
        }

    }

    private val gridLayoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            list.forEach {
                if (it.layoutResId == positionToViewType(position)) {
                    // The first matching item takes spanCount / spanSize columns; with 6 columns,
                    // spanSize 3 gets 2. The division rounds down, so 4 columns with spanSize 3
                    // gives 1.
                    return gridLayoutManager.spanCount / it.spanSize
                }
            }
            // A view type with no registered item fills the whole row.
            return gridLayoutManager.spanCount
        }

    }

}
