// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), which is not served here:
// only the members the app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Told when the user taps on the photo.
 */
public interface OnPhotoTapListener {

    /**
     * @param view the view tapped
     * @param x    where the user tapped from the left of the drawable, as a fraction of its width
     * @param y    where the user tapped from the top of the drawable, as a fraction of its height
     */
    void onPhotoTap(ImageView view, float x, float y);
}
