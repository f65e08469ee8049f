package com.mt.downloader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Video view of the media pages: plays a local file with the system controls, keeps its position
 * over pause and resume and lets the player go when destroyed. Its parent is a FrameLayout.
 */
public class SpecialVideoView extends VideoView {

    /**
     * Milliseconds into the video at the last pause while playing; 0 means play from the start.
     */
    private int mPosition;

    public SpecialVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the file and starts playing it.
     */
    @Override
    public void setVideoPath(String path) {
        MediaController controller = new MediaController(getContext());
        controller.setAnchorView(this);
        setMediaController(controller);
        super.setVideoPath(path);
        start();
    }

    /**
     * Saves the position only while playing, so a second pause keeps the first one.
     */
    public void onPause() {
        if (isPlaying()) {
            mPosition = getCurrentPosition();
            pause();
        }
    }

    public void onResume() {
        if (mPosition > 0) {
            seekTo(mPosition);
        }
        // Starts even when nothing was saved, so resuming always plays.
        start();
    }

    public void onDestroy() {
        stopPlayback();
    }
}
