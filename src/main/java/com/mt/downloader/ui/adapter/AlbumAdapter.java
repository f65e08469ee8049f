/*
 * Feeds a four-column image grid of ImageItem with square cells. An edit mode shows a selection
 * frame on each cell that mirrors the item's isSelected flag. Select-all writes that flag on every
 * item and redraws the whole grid.
 */
package com.mt.downloader.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.dialog.SimpleAdapter;
import app.util.ImageLoader;
import app.util2.DisplayUtils;
import image.picker.model.ImageItem;

import com.fbtake.downloader.R;
import com.mt.downloader.widget.AdapterViewHolder;

public class AlbumAdapter extends SimpleAdapter<ImageItem, AlbumAdapter.AlbumViewHolder> {

    private boolean allSelected;
    private int editState;//0 非编辑模式  1编辑模式

    /**
     * Four equal columns after 20dp of padding; for example, a 1080px-wide screen where 20dp is
     * 60px gives (1080 − 60) / 4 = 255px per cell.
     */
    private int itemSize = (DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(20.0F)) / 4;

    public AlbumAdapter(int layoutResId) {
        super(layoutResId);
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
        for (ImageItem item : getData()) {
            item.isSelected = allSelected;
        }
        notifyDataSetChanged();
    }

    public boolean toggleEditState() {
        // Flips between 0 and 1 and redraws, so every visible cell shows or hides its frame; it
        // returns true when edit mode is now on.
        editState = 1 - editState;
        notifyDataSetChanged();
        return editState == 1;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public boolean isEditMode() {
        return editState == 1;
    }

    public class AlbumViewHolder extends AdapterViewHolder<ImageItem> {

        public AlbumViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(ImageItem item) {

            ImageView imageView = getView(R.id.iv_image);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = itemSize;
            params.height = itemSize;
            imageView.setLayoutParams(params);

            ImageLoader.loadImageIntoView(item.sourcePath, imageView);

            // The frame is gone outside edit mode, and its selected state follows item.isSelected;
            // registering it as a child click id lets clicks on the frame be reported separately
            // from clicks on the cell.
            setGone(R.id.fl_choice, editState == 0);
            getView(R.id.fl_choice).setSelected(item.isSelected);

            addChildClickId(R.id.fl_choice);
        }
    }
}
