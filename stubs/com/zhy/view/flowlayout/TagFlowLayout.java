// Stands in for the FlowLayout library's TagFlowLayout: a FlowLayout whose tags come from a TagAdapter, each in a
// frame that answers taps its own views leave.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TagFlowLayout extends FlowLayout {
    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter<?> adapter;
    private OnTagClickListener onTagClickListener;

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagAdapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.setOnDataChanged(this::makeTags);
        makeTags();
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    /**
     * A tap here only calls the listener and ignores its result, while the library's TagFlowLayout
     * can also select or unselect the tapped tag.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void makeTags() {
        removeAllViews();
        TagAdapter a = adapter;
        for (int i = 0; i < a.getCount(); i++) {
            final int position = i;
            FrameLayout tag = new FrameLayout(getContext());
            tag.addView(a.getView(this, i, a.getItem(i)));
            tag.setOnClickListener(v -> {
                if (onTagClickListener != null) onTagClickListener.onTagClick(v, position, this);
            });
            addView(tag);
        }
    }
}
