/*
 * Shows a full-screen preview pager over the images shared through the in-memory store, with an
 * optional picking mode. onCreate copies the store's lists and reads the mode and limits from the
 * intent. It builds one PhotoPreviewFragment per image and wires the pick and done buttons. In
 * select mode, each pick change goes through toggleCurrent, which keeps isSelected and selectOrder
 * in step with chosen and writes both lists back through putLists. showPageState then redraws the
 * indicator, the tick and the done count, and deletes from a preview page arrive in onAction.
 */
package com.mt.framework.view.activity.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fbtake.downloader.R;

import app.photo.picker.PhotoPreviewFragment;
import app.photo.picker.proxy.StoreFactory;
import app.service.MemoryStore;
import app.ui.common.Toaster;
import image.picker.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of PhotoPreviewFragment pages over the store's "image_list", opened at
 * key_intent_position. Action 1 (select mode) lets the user pick pages up to can_add_image_size
 * and hands the lists back through the store, or the picked paths with activity_finish when done;
 * action 0 (view mode) reports a deleted page as key_intent_operate 3 with its position.
 */
public class ImageViewActivity extends AppCompatActivity implements PhotoPreviewFragment.ActionListener {
    /**
     * Copy of the store's image_list; the pager positions index straight into it.
     */
    public List<ImageItem> images;
    /**
     * Picked items in pick order; stays empty in view mode.
     */
    public List<ImageItem> chosen;
    public boolean selectMode;
    /**
     * chosen.size() is capped by canAddCount. maxAddCount is the number shown in the limit toast
     * and the default for canAddCount.
     */
    public int canAddCount;
    public int maxAddCount;

    public ViewPager pager;
    public TextView indicator;
    public View selectView;
    public TextView doneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        MemoryStore store = StoreFactory.getInstance().createStore();
        List<ImageItem> storedImages = store.get("image_list");
        List<ImageItem> storedChosen = store.get("image_chosen_list");
        // These are copies, so changes made here reach the store only when putLists writes new
        // lists.
        images = storedImages != null ? new ArrayList<>(storedImages) : new ArrayList<ImageItem>();
        selectMode = getIntent().getIntExtra("key_intent_action", 0) == 1;
        chosen = selectMode && storedChosen != null ? new ArrayList<>(storedChosen) : new ArrayList<ImageItem>();
        // Defaults to at most 6 images, with room for all of them when can_add_image_size is
        // absent.
        maxAddCount = getIntent().getIntExtra("max_add_image_size", 6);
        canAddCount = getIntent().getIntExtra("can_add_image_size", maxAddCount);

        pager = findViewById(R.id.view_pager);
        indicator = findViewById(R.id.tv_indicator);
        selectView = findViewById(R.id.iv_select);
        doneView = findViewById(R.id.tv_done);
        // A state adapter: pages far from the shown one are destroyed and later rebuilt through
        // getItem.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                PhotoPreviewFragment fragment = PhotoPreviewFragment.newInstance(position, images.get(position).sourcePath, true);
                // Each page reports to this activity, so a delete on any page reaches onAction.
                fragment.setListener(ImageViewActivity.this);
                return fragment;
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageState();
            }
        });
        // Opens without animation at the requested page; showPageState at the end draws that
        // page's state either way.
        pager.setCurrentItem(getIntent().getIntExtra("key_intent_position", 0), false);

        if (selectMode) {
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCurrent();
                }
            });
            doneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithChosen();
                }
            });
            // Publishes the lists and sets RESULT_OK straight away, so backing out still leaves
            // the caller the current lists.
            putLists();
        } else {
            selectView.setVisibility(View.GONE);
            doneView.setVisibility(View.GONE);
        }
        showPageState();
    }

    /**
     * Picks or drops the shown page, keeping the pick order 1..n without gaps.
     */
    public void toggleCurrent() {
        ImageItem item = images.get(pager.getCurrentItem());
        // Dropping an item closes the gap in the numbering: picks numbered 1, 2, 3 with 2 dropped
        // become 1, 2.
        if (item.isSelected) {
            int order = item.selectOrder;
            item.isSelected = false;
            item.selectOrder = 0;
            chosen.remove(item);
            for (ImageItem other : chosen) {
                if (other.selectOrder > order) other.selectOrder--;
            }
        } else {
            // At the cap, nothing changes and the store is not rewritten.
            if (chosen.size() >= canAddCount) {
                Toaster.getInstance().showShort(getString(R.string.select_limit_hint, maxAddCount));
                return;
            }
            item.isSelected = true;
            chosen.add(item);
            // Set after the add, so the new pick's order equals the new count; for example, the
            // third pick gets 3.
            item.selectOrder = chosen.size();
        }
        putLists();
        showPageState();
    }

    /**
     * New lists go to the store so the picker can refill its own lists from them.
     */
    public void putLists() {
        MemoryStore store = StoreFactory.getInstance().createStore();
        // Writes fresh list objects, so the store never holds this activity's working lists.
        store.put("image_list", new ArrayList<>(images));
        store.put("image_chosen_list", new ArrayList<>(chosen));
        setResult(RESULT_OK, new Intent());
    }

    public void finishWithChosen() {
        // With nothing picked, the screen stays open and no result is changed.
        if (chosen.isEmpty()) {
            Toaster.getInstance().showShort("请选择1张图片~");
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (ImageItem item : chosen) {
            paths.add(item.sourcePath);
        }
        Intent intent = new Intent();
        // This result replaces the plain one from putLists and carries the picked paths in pick
        // order.
        intent.putExtra("activity_finish", true);
        intent.putStringArrayListExtra("image_list", paths);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showPageState() {
        int position = pager.getCurrentItem();
        indicator.setText(getString(R.string.sen_indicator, position + 1, images.size()));
        // The bound covers an empty image list, where the current item is 0 but there is no image
        // to read.
        if (selectMode && position < images.size()) {
            selectView.setSelected(images.get(position).isSelected);
            doneView.setText("完成(" + chosen.size() + ")");
        }
    }

    /**
     * A page was deleted: select mode drops it from the lists handed back, view mode reports it.
     */
    @Override
    public void onAction(int action, int position) {
        if (selectMode) {
            pager.setCurrentItem(position, false);
            // The pager is moved to the deleted position so that toggleCurrent acts on it.
            // Unpicking first renumbers the other picks and takes the item out of chosen before it
            // leaves images.
            if (images.get(position).isSelected) toggleCurrent();
            images.remove(position);
            putLists();
            // Select mode closes right after a delete; the caller reads the smaller lists from the
            // store.
            finish();
            return;
        }
        // View mode removes nothing itself; it returns the fragment's action code and the position
        // to the caller.
        Intent intent = new Intent();
        intent.putExtra("key_intent_operate", action);
        intent.putExtra("key_intent_position", position);
        setResult(RESULT_OK, intent);
        finish();
    }
}
