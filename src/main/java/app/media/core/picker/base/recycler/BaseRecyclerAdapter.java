/*
 * Shows the items of data in one item layout, optionally preceded by a single header row. Every
 * position is shifted by getHeaderCount: with a header, position 0 is the header and position p
 * binds data.get(p - 1). Subclasses fill only item rows, through bindItem, which gets the data
 * index. Each created row gets one click listener, which sends its adapter position, header
 * included, to itemCallback.
 */
package app.media.core.picker.base.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.callback.SingleCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items inflated from one layout, with an optional header view at
 * position 0. Item and header clicks report the adapter position.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerHolder> {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;

    public Context context;
    /**
     * Kept by reference: the list handed to setData is the one shown and changed.
     */
    public List<T> data = new ArrayList<>();
    public int itemLayout;
    public int headerLayout;
    public SingleCallback<Integer> itemCallback;

    public BaseRecyclerAdapter(Context context, @LayoutRes int itemLayout) {
        this.context = context;
        this.itemLayout = itemLayout;
    }

    public abstract void bindItem(RecyclerHolder holder, T item, int position);

    public void setItemCallback(SingleCallback<Integer> itemCallback) {
        this.itemCallback = itemCallback;
    }

    public void setHeaderLayout(@LayoutRes int headerLayout) {
        this.headerLayout = headerLayout;
        // Refreshes everything, since adding or removing the header shifts every position.
        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headerLayout != 0 ? 1 : 0;
    }

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Removes the item at this index of data.
     */
    public void removeAt(int index) {
        data.remove(index);
        // Notifies the adapter position, so with a header, removing index 2 reports position 3.
        notifyItemRemoved(index + getHeaderCount());
    }

    public void refreshItem(int position) {
        // Takes an adapter position, not a data index, so callers add getHeaderCount themselves.
        notifyItemChanged(position);
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position < getHeaderCount() ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return data.size() + getHeaderCount();
    }

    @NonNull
    @Override
    public RecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewType == TYPE_HEADER ? headerLayout : itemLayout, parent, false);
        final RecyclerHolder holder = new RecyclerHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                // NO_POSITION appears during removal or before layout, and such clicks are
                // dropped. The position counts the header, so with a header the first item reports
                // 1.
                if (itemCallback != null && position != RecyclerView.NO_POSITION) {
                    itemCallback.onResult(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerHolder holder, int position) {
        // The header row is inflated but never bound, and it shows only what its layout holds.
        if (getItemViewType(position) == TYPE_ITEM) {
            int index = position - getHeaderCount();
            bindItem(holder, data.get(index), index);
        }
    }
}
