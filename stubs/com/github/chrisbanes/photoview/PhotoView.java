// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), which is not served here:
// only the members the app calls (an ImageView showing its photo fitted, zoomed by pinch and
// double tap, moved by drag when zoomed, and reporting taps on the photo).
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose PhotoViewAttacher fits, zooms and moves the photo and reports taps on it
 * through OnPhotoTapListener.
 */
public class PhotoView extends ImageView {

    private final PhotoViewAttacher mAttacher;

    /**
     * Only the inflation constructor is here; PhotoView also takes a context alone.
     */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAttacher = new PhotoViewAttacher(this);
    }

    public PhotoViewAttacher getAttacher() {
        return mAttacher;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mAttacher.setOnPhotoTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before the attacher exists.
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mAttacher.update();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mAttacher.onTouchEvent(event);
        return super.onTouchEvent(event) || handled;
    }
}
