/*
 * Shows download records in one of two row layouts and sends each row's taps to an
 * ItemActionListener by the row's current position. getItemViewType chooses the layout from
 * bigMode, and onCreateDefViewHolder builds a BigHolder or SmallHolder to match. adFlags and
 * selectedFlags are parallel lists that remove, addItemAt, setAdFlags and toggleSort keep in step
 * with the data. setAdFlags must run before a row binds with selectionEnabled, and
 * selectionListener must be set before selection calls run, because neither is null-checked there.
 * Images use the URL as the view tag, so a recycled view ignores a late result that was meant for
 * another record.
 */
package com.mt.downloader.ui.adapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bumptech.glide.request.target.ImageViewTarget;
import app.core.feature.model.DownloadRecord;
import app.album.util.ItemNameHelper;
import app.util.AdConfig;
import app.util.AdFactory;
import app.util.DimenUtils;
import app.util.ImageLoader;
import app.dialog.PopupFactory;
import app.dialog.SimpleAdapter;
import app.proxy.AppProxyFactory;
import app.util2.DisplayUtils;
import app.util2.log.Logger;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.fbtake.downloader.R;
import com.mt.downloader.MainActivity;
import com.mt.downloader.widget.AdapterViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List adapter for download records with two row layouts (big and small), per-row ad flags, and a
 * select mode; adFlags and selectedFlags must stay index-aligned with getData().
 */
public class MultiAdapter extends SimpleAdapter<DownloadRecord, AdapterViewHolder> {

    /**
     * Side of the square image in small rows, in pixels; ensureAdPlaceholder asks for a 75dp ad to
     * match it.
     */
    public int smallImageSize = DisplayUtils.dpToPx(75f);
    /**
     * Side of the square image in big rows: screen width less 16dp, computed once when the adapter
     * is created.
     */
    public int bigImageSize = DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(16f);
    /**
     * Set by setAllSelected and cleared by clearSelection; bind does not read it.
     */
    public boolean allSelected;
    /**
     * Picks view type 1, the image size and gravity used by resizeImage, and the ad unit and size
     * used by ensureAdPlaceholder.
     */
    public boolean bigMode;
    /**
     * While true, rows show their choice box, small rows hide the more button, and count changes
     * reach selectionListener.
     */
    public boolean selectMode;
    public boolean sortByName;
    // per-position flags; true shows the ad view in that row
    public List<Boolean> adFlags;
    /**
     * One entry per row; setAdFlags rebuilds it with every entry false.
     */
    public List<Boolean> selectedFlags;

    /**
     * Running total kept in step by increment and decrement in onChoiceClick rather than by
     * recounting selectedFlags. For example, setAllSelected(true) on 3 rows gives 3, and
     * unchecking one row then gives 2.
     */
    public int selectedCount;

    public ItemActionListener itemListener;

    /**
     * Called without a null check in toggleSelectMode, onChoiceClick, and in the select-mode
     * branches of clearSelection, setAllSelected and setAdFlags.
     */
    public MainActivity.MediaMultiActionListener selectionListener;

    /**
     * When false, the big-mode preference is never read so bigMode starts false, rows leave their
     * choice box alone, and small rows keep the more button INVISIBLE.
     */
    public boolean selectionEnabled;

    /**
     * Reads stored preferences, defaulting to small rows and name order; the data is not reordered
     * here, only toggleSort sorts it.
     */
    public MultiAdapter(int layoutResId, boolean selectionEnabled) {
        super(layoutResId);
        this.selectionEnabled = selectionEnabled;
        if (selectionEnabled) {
            bigMode = AppProxyFactory.getProxy().getPreferences().get("show_type_big", false);
        }
        sortByName = AppProxyFactory.getProxy().getPreferences().get("show_by_name", true);
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public boolean isBigMode() {
        return bigMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public boolean isSortByName() {
        return sortByName;
    }

    public List<Boolean> getSelectedFlags() {
        return selectedFlags;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Removes the flag entries at the same index before the record so later rows keep their flags;
     * both lists must already exist from setAdFlags.
     */
    @Override
    public void remove(int position) {
        adFlags.remove(position);
        selectedFlags.remove(position);
        super.remove(position);
    }

    /**
     * Every row is type 1 in big mode; any other value makes onCreateDefViewHolder build a small
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.bigMode) {
            return 1;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public AdapterViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_image, parent, false);
            return new BigHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_cascade, parent, false);
            return new SmallHolder(v);
        }
    }

    public void setItemListener(ItemActionListener listener) {
        itemListener = listener;
    }

    public void setSelectionListener(MainActivity.MediaMultiActionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Flips the order, then sorts in place. Time order is newest first: times 5, 9, 2 become 9, 5,
     * 2, because the comparator returns 1 when the second record is later.
     */
    public void toggleSort() {
        sortByName = !sortByName;
        if (sortByName) {
            // Name order is ascending and uses String.compareTo, so it is case-sensitive; a record
            // saved with a user id only has no name and sorts as "null".
            Collections.sort(getData(), (item1, item2) -> {
                return String.valueOf(item1.getUserName()).compareTo(String.valueOf(item2.getUserName()));
            });
        } else {
            Collections.sort(getData(), (item1, item2) -> {
                return item2.getTime() > item1.getTime() ? 1 : (item2.getTime() < item1.getTime() ? -1 : 0);
            });
        }
        // Ad flags are recomputed after sorting because they are positional; setAdFlags also resets
        // every selection to false.
        setAdFlags(AdFactory.computeAdFlags(getData()));
        notifyDataSetChanged();
    }

    /**
     * Inserts false flags at the same index so later rows shift with their flags; the new row
     * shows no ad, starts unselected and leaves selectedCount as it was.
     */
    public void addItemAt(int index, DownloadRecord item) {
        adFlags.add(index, false);
        selectedFlags.add(index, false);
        super.addData(index, item);
    }

    /**
     * Resets the count to 0 but leaves selectedFlags as they are; the listener hears 0 only when
     * entering select mode, and the full rebind shows or hides every choice box.
     */
    public void toggleSelectMode() {
        selectedCount = 0;
        selectMode = !selectMode;
        if (selectMode) {
            selectionListener.onChosenCountChanged(0);
        }
        notifyDataSetChanged();
    }


    /**
     * The listener hears 0 only while in select mode; the flags are reset either way.
     */
    public void clearSelection() {
        allSelected = false;
        selectedFlags.clear();
        // The loop only uses adFlags for its size, so selectedFlags is rebuilt with one
        // false entry per row.
        for (Boolean flag : adFlags) {
            selectedFlags.add(false);
        }
        selectedCount = 0;
        if (selectMode) {
            selectionListener.onChosenCountChanged(0);
        }
        notifyDataSetChanged();
    }

    /**
     * The count becomes the number of rows. For example, true on 4 rows sets 4 flags and reports
     * 4, while false reports 0.
     */
    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
        selectedFlags.clear();
        for (Boolean flag : adFlags) {
            selectedFlags.add(allSelected);
        }
        if (allSelected) {
            selectedCount = selectedFlags.size();
        } else {
            selectedCount = 0;
        }
        if (selectMode) {
            selectionListener.onChosenCountChanged(selectedCount);
        }
        notifyDataSetChanged();
    }

    /**
     * Ad flags are recomputed before the mode flips, so switching layouts also clears every
     * selection. The full rebind then recreates rows through the new view type.
     */
    public void toggleBigMode() {
        setAdFlags(AdFactory.computeAdFlags(getData()));
        bigMode = !bigMode;
        notifyDataSetChanged();
    }

    /**
     * The tag is set before the request starts, and the callback applies a drawable only while the
     * tag still equals this URL. resizeImage runs after both success and failure, so the view is
     * sized either way.
     */
    public final void loadImageWithTag(final ImageView view, final String url) {
        view.setTag(url);
        ImageLoader.loadImageWithCallback(view.getContext(), url, new ImageViewTarget<Drawable>(view) {
            @Override
            public void setResource(Drawable resource) {
                if (resource != null) {
                    if (url.equals(view.getTag())) {
                        view.setImageDrawable(resource);
                    }
                }
                resizeImage(view);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                resizeImage(view);
            }
        });
    }

    /**
     * Changes only layout params of the class expected for the current mode; other params are left
     * as they are. In big mode, width and height both become bigImageSize and the image is
     * centered horizontally.
     */
    public final void resizeImage(ImageView view) {
        if (bigMode) {
            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.width = params.height = bigImageSize;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                view.setLayoutParams(params);
            }
        } else {
            if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = params.height = smallImageSize;
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Adds at most one ad view per container, since any existing child means one is already there.
     * The new view starts GONE. Its size is bigImageSize converted to dp in big mode, otherwise
     * 75dp, and big mode uses the splash unit id instead of the banner id.
     */
    public final void ensureAdPlaceholder(ViewGroup adLayout) {
        if (adLayout.getChildCount() > 0) {
            return;
        }
        AdFactory.createBannerAd(adLayout, bigMode ? DimenUtils.pxToDp(bigImageSize) : 75,
                bigMode ? AdConfig.getSplashAdUnitId() : AdConfig.getBannerAdUnitId(),
                null).setVisibility(View.GONE);
    }

    /**
     * Runs on every bind and replaces the previous listener; the record captured here decides
     * which menu entries show, while actions use the holder's position at tap time.
     */
    public final void setupMoreClick(ViewGroup moreLayout, final BaseViewHolder holder, DownloadRecord item) {
        moreLayout.setOnClickListener((view) -> {
            showMoreMenu(moreLayout, item, holder, view);
        });
    }

    /**
     * Detail, rename and their dividers appear only for records of type 2. Every entry except copy
     * closes the popup after notifying the listener.
     */
    private void showMoreMenu(ViewGroup moreLayout, DownloadRecord item, BaseViewHolder holder, View v) {
        PopupWindow pw = new PopupFactory().createPopupWindow(moreLayout.getContext(), R.layout.more_post_window);
        View popup = pw.getContentView();
        popup.findViewById(R.id.tv_detail).setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);
        popup.findViewById(R.id.tv_rename).setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);
        popup.findViewById(R.id.divider_detail).setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);
        popup.findViewById(R.id.divider_rename).setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);
        popup.findViewById(R.id.tv_origin).setOnClickListener((view) -> { onOriginClicked(holder, pw, view); });
        popup.findViewById(R.id.tv_copy).setOnClickListener((view) -> { onCopyClicked(holder, view); });
        popup.findViewById(R.id.tv_repost).setOnClickListener((view) -> { onRepostClicked(holder, pw, view); });
        popup.findViewById(R.id.tv_share).setOnClickListener((view) -> { onShareClicked(holder, pw, view); });
        popup.findViewById(R.id.tv_delete).setOnClickListener((view) -> { onDeleteClicked(holder, pw, view); });
        popup.findViewById(R.id.tv_detail).setOnClickListener((view) -> { onDetailClicked(holder, pw, view); });
        popup.findViewById(R.id.tv_rename).setOnClickListener((view) -> { onRenameClicked(holder, pw, view); });

        int[] loc = new int[2];
        moreLayout.getLocationInWindow(loc);
        int realHeight = DisplayUtils.getScreenHeight();
        // Content that has not been measured has height 0, so a 230dp estimate stands in for the
        // popup height.
        int popHeight = popup.getHeight() == 0 ? DisplayUtils.dpToPx(230f) : popup.getHeight();
        // drop down below the anchor if there is room, otherwise show above it
        if (realHeight - loc[1] > popHeight) {
            pw.showAsDropDown(moreLayout, 0, DisplayUtils.dpToPx(11f));
        } else {
            // For example, with a 2000px screen, the anchor at y 1900 and a popHeight of 600, only
            // 100px remain below, so the popup is placed at y 1300, above the anchor.
            pw.showAtLocation(moreLayout, Gravity.NO_GRAVITY, loc[0], loc[1] - popHeight);
        }
        Logger.log("MtDownload",
                "realHeight:" + realHeight + "popHeight:" + popHeight + "x:" + loc[0] + "y:" + loc[1]);
    }

    private void onRenameClicked(BaseViewHolder holder, PopupWindow pw, View view) {
        if (itemListener != null) {
            itemListener.onRename(holder.getBindingAdapterPosition());
        }
        pw.dismiss();
    }

    private void onDetailClicked(BaseViewHolder holder, PopupWindow pw, View view) {
        if (itemListener != null) {
            itemListener.onDetail(holder.getBindingAdapterPosition());
        }
        pw.dismiss();
    }

    /**
     * The position is read when the entry is tapped, so it follows any moves since bind; a holder
     * no longer bound reports NO_POSITION (-1).
     */
    private void onOriginClicked(BaseViewHolder holder, PopupWindow pw, View view) {
        if (itemListener != null) {
            itemListener.onOrigin(holder.getBindingAdapterPosition());
        }
        pw.dismiss();
    }

    /**
     * Unlike the other entries, copy leaves the popup open.
     */
    private void onCopyClicked(BaseViewHolder holder, View view) {
        if (itemListener != null) {
            itemListener.onCopy(holder.getBindingAdapterPosition());
        }
    }

    private void onRepostClicked(BaseViewHolder holder, PopupWindow pw, View view) {
        if (itemListener != null) {
            itemListener.onRepost(holder.getBindingAdapterPosition());
        }
        pw.dismiss();
    }

    private void onShareClicked(BaseViewHolder holder, PopupWindow pw, View view) {
        if (itemListener != null) {
            itemListener.onShare(holder.getBindingAdapterPosition());
        }
        pw.dismiss();
    }

    private void onDeleteClicked(BaseViewHolder holder, PopupWindow pw, View view) {
        if (itemListener != null) {
            itemListener.onDelete(holder.getBindingAdapterPosition());
        }
        pw.dismiss();
    }

    /**
     * Keeps the given list itself and builds a new selectedFlags of the same size. The caller must
     * pass exactly one entry per data row, or the per-position lookups in bind will misalign.
     */
    public void setAdFlags(List<Boolean> adFlags) {
        this.adFlags = adFlags;
        this.selectedFlags = new ArrayList<>();
        for (Boolean flag : adFlags) {
            selectedFlags.add(false);
        }
        selectedCount = 0;
        if (selectMode) {
            selectionListener.onChosenCountChanged(0);
        }
    }

    /**
     * Binding shared by both row layouts: ad slot, image, avatar, name, content, label, click
     * routing and the choice box.
     */
    public class MultiHolder extends AdapterViewHolder<DownloadRecord> {

        public ImageView image = getView(R.id.iv_image);
        public ImageView avatar = getView(R.id.iv_avatar);
        public ViewGroup choiceLayout = getView(R.id.fl_choice);

        public MultiHolder(View view) {
            super(view);
        }

        @Override
        public void bind(DownloadRecord item) {
            // adFlags may be null before the first setAdFlags; rows are then bound without an
            // ad. A position of NO_POSITION would throw here.
            if (adFlags != null && adFlags.get(getBindingAdapterPosition())) {
                setGone(R.id.ad_small_view, false);
                setGone(R.id.tv_ad, false);
                ensureAdPlaceholder(getView(R.id.ad_small_view));
            } else {
                setGone(R.id.ad_small_view, true);
                setGone(R.id.tv_ad, true);
            }
            image = getView(R.id.iv_image);
            String url = ItemNameHelper.getItemName(item);
            // With no name, the tag is cleared so a pending load for the old URL can no longer set
            // its drawable here, and the grey logo is sized like a loaded image.
            if (!TextUtils.isEmpty(url)) {
                loadImageWithTag(image, url);
            } else {
                image.setTag(null);
                image.setImageResource(R.mipmap.ic_logo_gray);
                resizeImage(image);
            }
            if (TextUtils.isEmpty(item.getAvatar())) {
                avatar.setImageResource(R.mipmap.ic_logo_gray);
            } else {
                ImageLoader.loadImageIntoView(item.getAvatar(), avatar);
            }
            setText(R.id.tv_name, item.getUserName());
            if (!TextUtils.isEmpty(item.getContent())) {
                // Content containing HTML tags is rendered through Html.fromHtml; other content is
                // set as plain text.
                if (AdConfig.containsHtmlTag(item.getContent())) {
                    setText(R.id.tv_content, Html.fromHtml(item.getContent()));
                } else {
                    setText(R.id.tv_content, item.getContent());
                }
                setGone(R.id.tv_content, false);
            } else {
                setGone(R.id.tv_content, true);
            }
            String label = item.getLabel();
            // A label made only of whitespace is hidden; any other label is shown trimmed.
            if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(label.trim())) {
                setGone(R.id.tv_label, false);
                setText(R.id.tv_label, item.getLabel().trim());
            } else {
                setGone(R.id.tv_label, true);
            }
            // Listeners are set again on every bind, and each handler reads the position only when
            // tapped.
            avatar.setOnClickListener((view) -> onAvatarClick(view));
            image.setOnClickListener((view) -> onPhotoClick(view));
            itemView.setOnClickListener((view) -> onItemClick(view));
            choiceLayout.setOnClickListener((view) -> onChoiceClick(view));

            // The choice box is handled only when selection is enabled; its checked state comes
            // from selectedFlags at this row's position.
            if (selectionEnabled) {
                choiceLayout.setSelected(getSelectedFlags().get(getBindingAdapterPosition()));
                choiceLayout.setVisibility(isSelectMode() ? View.VISIBLE : View.GONE);
            }
        }

        private void onAvatarClick(View view) {
            if (itemListener != null) {
                itemListener.onAvatarClicked(getBindingAdapterPosition());
            }
        }

        private void onPhotoClick(View view) {
            if (itemListener != null) {
                itemListener.onPhotoClicked(getBindingAdapterPosition());
            }
        }

        private void onItemClick(View view) {
            if (itemListener != null) {
                itemListener.onItemClicked(getBindingAdapterPosition());
            }
        }

        /**
         * The view's own selected state is taken as the truth, and the flag at this index is
         * replaced by its opposite through remove then add at the same index. For example, with a
         * count of 2, tapping an unchecked box sets the flag true and reports 3.
         */
        private void onChoiceClick(View view) {
            boolean selected = choiceLayout.isSelected();
            getSelectedFlags().remove(getBindingAdapterPosition());
            getSelectedFlags().add(getBindingAdapterPosition(), !selected);
            choiceLayout.setSelected(!selected);
            selectionListener.onChosenCountChanged(!selected ? ++selectedCount : --selectedCount);
        }
    }

    /**
     * Big rows show the actions inline instead of through a popup; rename and detail appear only
     * for records of type 2.
     */
    public class BigHolder extends MultiHolder {

        public ViewGroup originLayout = getView(R.id.fl_origin);
        public ViewGroup copyLayout = getView(R.id.fl_copy);
        public ViewGroup repostLayout = getView(R.id.fl_repost);
        public ViewGroup shareLayout = getView(R.id.fl_share);
        public ViewGroup deleteLayout = getView(R.id.fl_delete);

        public BigHolder(View view) {
            super(view);
        }

        @Override
        public void bind(DownloadRecord item) {
            super.bind(item);
            originLayout.setOnClickListener((view) -> onOriginClick(view));
            copyLayout.setOnClickListener((view) -> onCopyClick(view));
            repostLayout.setOnClickListener((view) -> onRepostClick(view));
            shareLayout.setOnClickListener((view) -> onShareClick(view));
            getView(R.id.fl_rename).setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);
            getView(R.id.fl_rename).setOnClickListener((view) -> onRenameClick(view));
            getView(R.id.fl_detail).setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);
            getView(R.id.fl_detail).setOnClickListener((view) -> onDetailClick(view));
            deleteLayout.setOnClickListener((view) -> onDeleteClick(view));
        }

        private void onOriginClick(View view) {
            if (itemListener != null) {
                itemListener.onOrigin(getBindingAdapterPosition());
            }
        }

        private void onCopyClick(View view) {
            if (itemListener != null) {
                itemListener.onCopy(getBindingAdapterPosition());
            }
        }

        private void onRepostClick(View view) {
            if (itemListener != null) {
                itemListener.onRepost(getBindingAdapterPosition());
            }
        }

        private void onShareClick(View view) {
            if (itemListener != null) {
                itemListener.onShare(getBindingAdapterPosition());
            }
        }

        private void onRenameClick(View view) {
            if (itemListener != null) {
                itemListener.onRename(getBindingAdapterPosition());
            }
        }

        private void onDetailClick(View view) {
            if (itemListener != null) {
                itemListener.onDetail(getBindingAdapterPosition());
            }
        }

        private void onDeleteClick(View view) {
            if (itemListener != null) {
                itemListener.onDelete(getBindingAdapterPosition());
            }
        }
    }

    public class SmallHolder extends MultiHolder {

        public ViewGroup moreLayout = getView(R.id.fl_more);

        public SmallHolder(View view) {
            super(view);
        }

        @Override
        public void bind(DownloadRecord item) {
            super.bind(item);
            // With selection disabled the button is INVISIBLE, so it keeps its space; with
            // selection enabled it is hidden only in select mode.
            moreLayout.setVisibility(selectionEnabled ? View.VISIBLE : View.INVISIBLE);
            setupMoreClick(moreLayout, this, item);
            if (selectionEnabled) {
                moreLayout.setVisibility(isSelectMode() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Each position passed here is the holder's binding adapter position at the moment of the tap.
     */
    public interface ItemActionListener {

        void onAvatarClicked(int position);

        void onPhotoClicked(int position);

        void onItemClicked(int position);

        void onOrigin(int position);

        void onCopy(int position);

        void onRepost(int position);

        void onShare(int position);

        void onDelete(int position);

        void onRename(int adapterPosition);

        void onDetail(int adapterPosition);
    }
}
