package com.mt.downloader.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * Holder that binds one item itself; SimpleAdapter hands every item to bind.
 */
public abstract class AdapterViewHolder<T> extends BaseViewHolder {

    public AdapterViewHolder(View view) {
        super(view);
    }

    public abstract void bind(T item);

    /**
     * Sends clicks on the child view to the adapter's child-click listener, with the item's
     * position; the adapter only wires its own child ids when the holder is created.
     */
    public AdapterViewHolder<T> addChildClickId(int viewId) {
        getView(viewId).setOnClickListener(v -> {
            // The adapter that bound this holder, which may sit inside a ConcatAdapter.
            RecyclerView.Adapter<?> adapter = getBindingAdapter();
            int position = getBindingAdapterPosition();
            // NO_POSITION means the item is gone or not yet laid out, so the click is dropped.
            if (adapter instanceof BaseQuickAdapter && position != RecyclerView.NO_POSITION) {
                BaseQuickAdapter<?, ?> quickAdapter = (BaseQuickAdapter<?, ?>) adapter;
                OnItemChildClickListener listener = quickAdapter.getOnItemChildClickListener();
                if (listener != null) {
                    // Listener positions exclude headers: with one header, adapter position 3 is
                    // item 2.
                    listener.onItemChildClick(quickAdapter, v, position - quickAdapter.getHeaderLayoutCount());
                }
            }
        });
        return this;
    }
}
