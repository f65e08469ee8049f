/*
 * Popup list for choosing a picture folder. The constructor loads the buckets once, shows each as
 * its name with its count in brackets in a single-choice list, and starts the slide-down. A tap
 * dismisses the popup and passes the row's position and bucket to the callback. Every dismissal,
 * whether by a tap or an outside touch, also calls the callback's dismiss. The callback may be set
 * after construction, because both listeners read the field only when they fire, and it may stay
 * null.
 */
package com.mt.framework.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fbtake.downloader.R;

import image.picker.data.MediaRepository;
import image.picker.model.ImageBucket;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list of the image folders on the device, read from MediaRepository when the popup is
 * created. Choosing one reports it and closes the popup.
 */
public class ImageFolderPopupWindow extends PopupWindow {
    /**
     * Kept in the same order as the rows, so a row position indexes straight into it.
     */
    public final List<ImageBucket> buckets;
    public final ListView listView;
    public ChooseFolderCallBack callBack;

    public ImageFolderPopupWindow(Context context, View contentView) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        // Loaded once per popup, so folders added later appear only in a newly built popup.
        buckets = MediaRepository.getInstance(context).getBuckets(true);
        List<String> names = new ArrayList<>();
        for (ImageBucket bucket : buckets) {
            // Row text, for example a folder name followed by " (12)" for twelve items.
            names.add(bucket.bucketName + " (" + bucket.count + ")");
        }
        listView = contentView.findViewById(R.id.lv_folder);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dismiss() fires the dismiss listener below straight away, so the callback gets
                // dismiss() before onChooseFolder.
                dismiss();
                if (callBack != null) {
                    callBack.onChooseFolder(position, buckets.get(position));
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (callBack != null) {
                    callBack.dismiss();
                }
            }
        });
        startAnim();
    }

    public void setChooseFolderCallBack(ChooseFolderCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Slides the list down from the anchor.
     */
    public void startAnim() {
        // Y moves from one full height of the view above its place to 0, so the list slides down
        // into view over 200 ms.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        getContentView().startAnimation(animation);
    }

    public interface ChooseFolderCallBack {
        void onChooseFolder(int position, ImageBucket entity);

        void dismiss();
    }
}
