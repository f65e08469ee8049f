// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), which is not served here:
// only the members the app calls (taps on the photo; no zooming).
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Watches the touches of a PhotoView and reports a single tap on the drawable with its position
 * relative to the drawable's shown area.
 */
public class PhotoViewAttacher {

    private final ImageView mImageView;
    private final GestureDetector mGestureDetector;
    private OnPhotoTapListener mPhotoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTap(e.getX(), e.getY());
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The area the drawable takes on the view, or null when there is no drawable.
     */
    RectF getDisplayRect() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = mImageView.getImageMatrix();
        if (matrix != null) {
            matrix.mapRect(rect);
        }
        rect.offset(mImageView.getPaddingLeft(), mImageView.getPaddingTop());
        return rect;
    }

    private boolean onTap(float x, float y) {
        RectF rect = getDisplayRect();
        if (mPhotoTapListener == null || rect == null || rect.width() <= 0 || rect.height() <= 0
                || !rect.contains(x, y)) {
            return false;
        }
        mPhotoTapListener.onPhotoTap(mImageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
        return true;
    }
}
