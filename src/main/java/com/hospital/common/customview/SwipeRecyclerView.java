package com.hospital.common.customview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView inside a SwipeRefreshLayout. Pulling down asks for a refresh; when load-more is on,
 * a footer row follows the items and asks for the next page once it comes into view. An empty view,
 * if set, shows while the list has no items.
 */
public class SwipeRecyclerView extends FrameLayout {

    public interface OnLoadListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_FOOTER = -1;

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final RecyclerView recyclerView;
    private final WrapperAdapter wrapper = new WrapperAdapter();
    private RecyclerView.Adapter adapter;
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private OnLoadListener onLoadListener;
    private View emptyView;
    private boolean loadMoreEnable;
    private boolean footerShown;
    private boolean loadingMore;
    private boolean noMore;
    private CharSequence noMoreText = "";

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            footerShown = showFooter();
            wrapper.notifyDataSetChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeChanged(int start, int count) {
            forward(() -> wrapper.notifyItemRangeChanged(start, count));
        }

        @Override
        public void onItemRangeChanged(int start, int count, Object payload) {
            forward(() -> wrapper.notifyItemRangeChanged(start, count, payload));
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            forward(() -> wrapper.notifyItemRangeInserted(start, count));
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            forward(() -> wrapper.notifyItemRangeRemoved(start, count));
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count) {
            onChanged();
        }

        /** A change that adds or drops the footer is passed on as a full change. */
        private void forward(Runnable notify) {
            if (showFooter() != footerShown) {
                onChanged();
            } else {
                notify.run();
                updateEmptyView();
            }
        }
    };

    public SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        swipeRefreshLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.setOnRefreshListener(() -> {
            noMore = false;
            if (onLoadListener != null) onLoadListener.onRefresh();
        });
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public boolean getRefreshEnable() {
        return swipeRefreshLayout.isEnabled();
    }

    public void setRefreshEnable(boolean refreshEnable) {
        swipeRefreshLayout.setEnabled(refreshEnable);
    }

    public boolean getLoadMoreEnable() {
        return loadMoreEnable;
    }

    public void setLoadMoreEnable(boolean loadMoreEnable) {
        this.loadMoreEnable = loadMoreEnable;
        if (showFooter() != footerShown) observer.onChanged();
    }

    public boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /** The lookup of the items; the footer always takes the whole row. */
    public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
        installSpanSizeLookup();
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        if (this.adapter != null) this.adapter.unregisterAdapterDataObserver(observer);
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(observer);
        footerShown = showFooter();
        recyclerView.setAdapter(wrapper);
        installSpanSizeLookup();
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        if (this.emptyView != null) removeView(this.emptyView);
        this.emptyView = emptyView;
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateEmptyView();
    }

    /** A refresh or a first page has arrived: the indicator stops and paging starts over. */
    public void complete() {
        swipeRefreshLayout.setRefreshing(false);
        loadingMore = false;
        noMore = false;
        notifyFooter();
    }

    /** The last page has arrived: the footer shows the text and asks for no more. */
    public void onNoMore(CharSequence text) {
        loadingMore = false;
        noMore = true;
        noMoreText = text;
        notifyFooter();
    }

    /** A further page has arrived; the footer may ask again. */
    public void stopLoadingMore() {
        loadingMore = false;
    }

    private boolean showFooter() {
        return loadMoreEnable && adapter != null && adapter.getItemCount() > 0;
    }

    private boolean isFooter(int position) {
        return footerShown && position == adapter.getItemCount();
    }

    private void notifyFooter() {
        if (footerShown) wrapper.notifyItemChanged(adapter.getItemCount());
    }

    private void updateEmptyView() {
        if (emptyView != null) emptyView.setVisibility(adapter == null || adapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    private void installSpanSizeLookup() {
        if (spanSizeLookup == null || !(recyclerView.getLayoutManager() instanceof GridLayoutManager)) return;
        final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isFooter(position) ? manager.getSpanCount() : spanSizeLookup.getSpanSize(position);
            }
        });
    }

    private void bindFooter(TextView footer) {
        if (noMore) {
            footer.setText(noMoreText);
        } else {
            footer.setText("正在加载...");
            if (!loadingMore && !isRefreshing() && onLoadListener != null) {
                loadingMore = true;
                recyclerView.post(() -> onLoadListener.onLoadMore());
            }
        }
    }

    private class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return adapter == null ? 0 : adapter.getItemCount() + (footerShown ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return isFooter(position) ? TYPE_FOOTER : adapter.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != TYPE_FOOTER) return adapter.onCreateViewHolder(parent, viewType);
            TextView footer = new TextView(parent.getContext());
            footer.setGravity(Gravity.CENTER);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            footer.setPadding(0, padding, 0, padding);
            footer.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return new VH(footer);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindViewHolder(holder, position, Collections.emptyList());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            if (isFooter(position)) bindFooter((TextView) holder.itemView);
            else adapter.onBindViewHolder(holder, position, payloads);
        }
    }
}
