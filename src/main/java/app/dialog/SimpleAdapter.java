/*
 * Generic adapter that hands every bound item to the view holder's own bind method.
 */
package app.dialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mt.downloader.widget.AdapterViewHolder;

/**
 * 对Adapter进行简单封装
 */
public class SimpleAdapter<T, H extends AdapterViewHolder> extends BaseQuickAdapter<T, H> {

    public SimpleAdapter(int res) {
        super(res);
    }

    @Override
    public void convert(H holder, T item) {
        holder.bind(item);
    }
}
