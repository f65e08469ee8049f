/*
 * Shows one media item on a preview page: an image loaded through Glide into a zoomable PhotoView,
 * or a video played in a VideoView. newInstance packs the position, url and tap-to-finish flag
 * into arguments. onCreate reads them, marks non-http urls as local files and takes the media
 * category from the url's extension. onCreateView binds the views and wires tap and long press,
 * and onActivityCreated then starts the image load or, on the visible page, video playback. A long
 * press opens a popup whose save, filter, share and delete actions work on the url, and delete
 * reports the page position back through ActionListener.
 */
package app.photo.picker;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.mt.framework.application.FrameworkApplication;
import com.mt.framework.view.popupwindow.OperateImagePopupWindow;

import java.io.File;

import com.fbtake.downloader.R;
import app.media.MediaType;
import app.core.framework.proxy.task.TaskExecutor;
import app.ui.common.Toaster;
import app.util2.FileUtils;
import app.photo.picker.util.ImageUtils;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.github.chrisbanes.photoview.OnPhotoTapListener;

public class PhotoPreviewFragment extends Fragment {

    public PhotoView photoView;
    public ProgressBar progressBar;
    /**
     * Bound only when mediaType is 2 and null for images; every video lifecycle hook checks for
     * null before using it.
     */
    public VideoView videoView;

    /**
     * Receives onAction(3, position) after a delete; it may stay null, and the delete branch
     * checks for that.
     */
    public PhotoPreviewFragment.ActionListener listener;

    /**
     * Set in onCreate when the url is non-empty and does not start with http; it shows share,
     * delete and possibly filter in the long-press popup and hides save.
     */
    public boolean isLocalFile;
    public String url;
    /**
     * When true, a tap on the photo finishes the host activity; onCreate reads it from
     * key_intent_finish and keeps true when there are no arguments.
     */
    public boolean finishOnTap = true;

    /**
     * Created on the first long press and reused for every later one.
     */
    public OperateImagePopupWindow popupWindow;

    // 1 = image, 2 = video
    public int mediaType = 1;

    public PhotoPreviewFragment() {
        // Required empty public constructor
    }

    /**
     * pos is read back only by the delete branch; these argument keys must match the ones read in
     * onCreate and onOperate.
     */
    public static PhotoPreviewFragment newInstance(int pos, String url, boolean finish) {
        PhotoPreviewFragment instance = new PhotoPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("key_intent_position", pos);
        bundle.putString("key_intent_url", url);
        bundle.putBoolean("key_intent_finish", finish);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate runs before this and has already set mediaType from the url's extension.
        if (mediaType == 1) {
            Glide.with(this)
                    .load(url)
                    .into(new ImageViewTarget<Drawable>(photoView) {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // The spinner appears only when nothing is shown yet, so a reload over
                            // an existing image does not bring it back.
                            if (photoView.getDrawable() == null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void setResource(Drawable resource) {
                            // A null resource leaves the spinner visible.
                            if (resource != null) {
                                photoView.setImageDrawable(resource);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

        } else if (mediaType == 2) {
            // Only the page on screen starts here; other pages start later through
            // setUserVisibleHint.
            if (getUserVisibleHint()) {
                startPlayVideo();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the url stays null and finishOnTap stays true.
        url = getArguments() != null ? getArguments().getString("key_intent_url") : null;
        finishOnTap = getArguments() != null ? getArguments().getBoolean("key_intent_finish") : true;
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            isLocalFile = true;
        }
        mediaType = MediaType.fromExtension(url).getCategory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutInflated = inflater.inflate(R.layout.fragment_photo_preview, container, false);
        photoView = layoutInflated.findViewById(R.id.photo_view);

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The popup layout and the visibility of its actions are set up once; later
                // presses reuse the same popup.
                if (popupWindow == null) {
                    View picView = inflater.inflate(R.layout.popup_operate_image, null);
                    if (isLocalFile) {
                        // Filter appears only for local images when the framework flag is set; for
                        // any local file, save is hidden and share and delete are shown.
                        if (mediaType == 1 && FrameworkApplication.isHasFilter()) {
                            picView.findViewById(R.id.operate_filter).setVisibility(View.VISIBLE);
                        }
                        picView.findViewById(R.id.operate_save).setVisibility(View.GONE);
                        picView.findViewById(R.id.operate_share).setVisibility(View.VISIBLE);
                        picView.findViewById(R.id.operate_delete).setVisibility(View.VISIBLE);
                    }
                    popupWindow = new OperateImagePopupWindow(getActivity(), picView,
                            new OperateImagePopupWindow.OnOperateListener() {
                                @Override
                                public void onOperate(int id) {
                                    // The ids 0 to 3 map to save, filter, share and delete, as the
                                    // branch comments show.
                                    if (id == 0) {
                                        //save
                                        if (photoView.getDrawable() != null) {
                                            // Saving runs through TaskExecutor, and the drawable
                                            // is read when the task runs, not at the moment of the
                                            // click.
                                            TaskExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!TextUtils.isEmpty(url)) {
                                                        ImageUtils.saveDrawable(photoView.getDrawable());
                                                    }
                                                }
                                            });
                                        }
                                    } else if (id == 1) {
                                        // Opens the filter screen through ARouter, passing the url
                                        // under intent_url.
                                        ARouter.getInstance().build("/main/activity/filter")
                                                .withString("intent_url", url)
                                                .navigation(getActivity());
                                    } else if (id == 2) {
                                        //share
                                        Intent intent = new Intent();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileProvider", new File(url)));
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        } else {
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
                                        }
                                        intent.setAction(Intent.ACTION_SEND); //设置分享行为
                                        if (mediaType == 1) {
                                            intent.setType("image/*"); //设置分享内容的类型
                                        } else if (mediaType == 2) {
                                            intent.setType("video/*");
                                        } else {
                                            intent.setType("*/*");
                                        }
                                        startActivity(Intent.createChooser(intent, "分享到"));
                                    } else if (id == 3) {
                                        //delete
                                        FileUtils.deleteFile(url);
                                        Toaster.getInstance().showShort("已删除");
                                        ImageUtils.deleteImage(url);
                                        // The host gets action 3 with the position from the
                                        // key_intent_position argument, so it can tell which
                                        // page's file was removed.
                                        if (listener != null) {
                                            listener.onAction(3, getArguments().getInt("key_intent_position"));
                                        }
                                    }
                                }
                            });
                    popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // The popup is anchored at the bottom of photoView, which is bound in both
                    // image and video mode.
                    popupWindow.showAtLocation(photoView, Gravity.BOTTOM, 0, 0);
                } else {
                    popupWindow.startAnim();
                    popupWindow.showAtLocation(photoView, Gravity.BOTTOM, 0, 0);
                }
                // Returning false leaves the long press unconsumed, so other handling of the event
                // still runs.
                return false;
            }
        };

        // For images videoView stays null, which turns the pause, resume, destroy and visibility
        // hooks into no-ops.
        if (mediaType == 2) {
            videoView = layoutInflated.findViewById(R.id.video_view);
        }
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                if (finishOnTap)
                    getActivity().finish();
            }
        });
        progressBar = layoutInflated.findViewById(R.id.progress_bar);
        photoView.setOnLongClickListener(longClickListener);
        return layoutInflated;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoView != null) {
            // suspend releases the MediaPlayer along with the view. A view that comes back is bound
            // anew and started in onActivityCreated when it is on screen.
            videoView.suspend();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // Pausing keeps the position, and onResume resumes from it.
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page on screen plays on; start keeps the paused position.
        if (videoView != null && getUserVisibleHint()) {
            videoView.start();
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            startPlayVideo();
        } else if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Each call sets the path again, so the video is prepared anew, and installs fresh listeners
     * and a new MediaController; playback itself begins in onPrepared.
     */
    public final void startPlayVideo() {
        if (videoView != null) {
            videoView.setVideoPath(url);
            videoView.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback runs once without looping and starts as soon as it is prepared, on
                    // the page on screen only.
                    mp.setLooping(false);
                    if (getUserVisibleHint()) {
                        videoView.start();
                    }
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });
            MediaController mediaController = new MediaController(getContext());
            videoView.setMediaController(mediaController);
        }
    }


    /**
     * Callback from a page to its host; the only call made here is action 3 with the page
     * position.
     */
    public interface ActionListener {
        void onAction(int action, int position);
    }
}
