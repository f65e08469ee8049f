/*
 * Lists frequently visited entries as an icon with a name. A tap first tries IntentUtils.openApp
 * with the entry's app and user data, and only calls the registered listener when that returns
 * false. setItems replaces the whole list, and appendItems adds to the end with a range-insert
 * notification.
 */
package com.mt.downloader.ui.adapter;

import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.SimpleAdapter;
import app.util.DimenUtils;
import app.util.IntentUtils;
import app.util.ResourceUtils;
import app.util.UrlUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.core.feature.model.VisitItem;

import com.fbtake.downloader.R;
import com.mt.downloader.widget.AdapterViewHolder;

import java.util.List;

public class FrequentAdapter extends SimpleAdapter<VisitItem, FrequentAdapter.FrequentHolder> {

    /**
     * Optional; while null, a tap whose app could not be opened does nothing.
     */
    private OnItemClickListener listener;

    public FrequentAdapter(int itemLayout) {
        super(itemLayout);
    }

    @Override
    public FrequentAdapter.FrequentHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return new FrequentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frequest_visit, parent, false));
    }

    public void setItems(List<VisitItem> items) {
        getData().clear();
        getData().addAll(items);
        // Notifies only when called on the main thread; from another thread the data is replaced,
        // but the list is not redrawn until some later notify.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        }
    }

    public void appendItems(List<VisitItem> items) {
        // Null or empty input is ignored. For example, with 5 items present, appending 3 calls
        // notifyItemRangeInserted(5, 3); when the list was empty, a full refresh is used instead.
        if (items == null || items.size() == 0) return;
        int startPosition = getData().size();
        getData().addAll(items);
        if (startPosition == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(startPosition, items.size());
        }
    }

    public class FrequentHolder extends AdapterViewHolder<VisitItem> {

        private ImageView avatar;
        private int width, height;
        private TextView nameView;

        public FrequentHolder(View itemView) {
            super(itemView);
            avatar = getView(R.id.iv_avatar);
            nameView = getView(R.id.tv_name);
            // Icons are decoded at a fixed 50dp square, computed once per holder and reused for
            // every bind.
            width = height = DimenUtils.dpToPx(itemView.getContext(), 50.0F);
        }

        @Override
        public void bind(VisitItem visitItem) {
            // centerCrop with override decodes each icon at the avatar's 50dp size and crops it to
            // fill the square.
            RequestOptions options = new RequestOptions().centerCrop().override(width, height);

            // The icon is chosen in this order: an empty value shows the gray logo, a network URL
            // or local path goes to Glide, and anything else is treated as a resource name.
            // An unknown name, giving id 0, shows the gray logo too.
            if (TextUtils.isEmpty(visitItem.getIconUrl())) {
                avatar.setImageResource(R.mipmap.ic_logo_gray);
            } else if (UrlUtils.isHttpScheme(visitItem.getIconUrl()) || UrlUtils.isLocalPath(visitItem.getIconUrl())) {
                Glide.with(avatar).asBitmap().load(visitItem.getIconUrl()).apply(options).into(avatar);
            } else {
                int resId = ResourceUtils.getResId(visitItem.getIconUrl());
                if (resId != 0) {
                    Glide.with(avatar).asBitmap().load(resId).apply(options).into(avatar);
                } else {
                    avatar.setImageResource(R.mipmap.ic_logo_gray);
                }
            }

            nameView.setText(visitItem.getUserName());
            // The listener is set again on each bind so that a recycled row acts on the entry it
            // currently shows.
            itemView.setOnClickListener(v -> handleClick(visitItem, v));
        }

        /**
         * The listener is only a fallback: it runs just when openApp reports that it could not
         * open the entry's app.
         */
        private void handleClick(VisitItem visitItem, View view) {
            if (!IntentUtils.openApp(itemView.getContext(), visitItem.getAppId(), visitItem.getUserId(), visitItem.getUserName())) {
                if (listener != null) {
                    listener.onItemClick(visitItem);
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(VisitItem visitItem);
    }
}
