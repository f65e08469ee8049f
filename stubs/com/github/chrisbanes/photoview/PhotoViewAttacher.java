// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), which is not served here:
// only the members the app calls (fitting, pinch and double-tap zoom, drag, taps on the photo).
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Drives a PhotoView's image matrix: the photo is fitted to the view (as FIT_CENTER would), a pinch
 * zooms it about the fingers, a double tap zooms it about the tap or, when zoomed, returns it to
 * fit, and a drag moves a zoomed photo. A single tap is reported with its position relative to the
 * photo's shown area.
 */
public class PhotoViewAttacher {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final ImageView mImageView;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    /** Fits the drawable to the view. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and move, applied after the fit. */
    private final Matrix mZoomMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private OnPhotoTapListener mPhotoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onTap(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getZoom() > 1f) {
                    mZoomMatrix.reset();
                } else {
                    // A double tap here either doubles the zoom or returns to fit, at once.
                    // PhotoView instead steps through its medium and maximum scales, with
                    // animation.
                    mZoomMatrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM,
                            e.getX() - mImageView.getPaddingLeft(), e.getY() - mImageView.getPaddingTop());
                }
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No fling follows the drag here, unlike PhotoView, which keeps a zoomed photo
                // moving after release.
                if (mScaleDetector.isInProgress() || getZoom() <= 1f) {
                    return false;
                }
                mZoomMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = getZoom();
                // Pinch zoom stops at 4 here, while PhotoView's default maximum is 3.
                float target = Math.min(MAX_ZOOM, zoom * detector.getScaleFactor());
                if (target <= 1f) {
                    mZoomMatrix.reset();
                } else {
                    mZoomMatrix.postScale(target / zoom, target / zoom,
                            detector.getFocusX() - mImageView.getPaddingLeft(),
                            detector.getFocusY() - mImageView.getPaddingTop());
                }
                apply();
                return true;
            }
        });
        mScaleDetector.setQuickScaleEnabled(false);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    boolean onTouchEvent(MotionEvent event) {
        // While pinching or zoomed, the touches move the photo, not a parent pager.
        if (mImageView.getParent() != null && (event.getPointerCount() > 1 || getZoom() > 1f)) {
            mImageView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = mScaleDetector.onTouchEvent(event);
        return mGestureDetector.onTouchEvent(event) || handled;
    }

    /**
     * Fits the drawable to the view again, dropping any zoom; called when either changes.
     */
    void update() {
        Drawable drawable = mImageView.getDrawable();
        int width = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int height = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        mBaseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && width > 0 && height > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        mZoomMatrix.reset();
        apply();
    }

    /** The zoom relative to the fitted photo (1 when fitted). */
    private float getZoom() {
        mZoomMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Keeps the photo centred where it is smaller than the view and without gaps at the edges where
     * it is larger, then shows it with the fit followed by the zoom.
     */
    private void apply() {
        Matrix matrix = new Matrix(mBaseMatrix);
        matrix.postConcat(mZoomMatrix);
        Drawable drawable = mImageView.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            float dx = offset(rect.left, rect.right,
                    mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight());
            float dy = offset(rect.top, rect.bottom,
                    mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom());
            mZoomMatrix.postTranslate(dx, dy);
            matrix.postTranslate(dx, dy);
        }
        mImageView.setImageMatrix(matrix);
    }

    /** How far to move a span [start, end] so it is centred in [0, size] or covers it. */
    private static float offset(float start, float end, float size) {
        if (end - start <= size) {
            return (size - end - start) / 2;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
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
