/*
 * Turns a pasted or shared link into saved media, running one download at a time from a queue. A
 * link from the field, the clipboard or setMediaUrl goes through checkCopyBoard into
 * mDownloadQueue, which is saved under "download_task" on each change and restored in
 * onCreateView. nextDownload starts the queue head only when canExecuteNext allows it, after
 * storage permission is checked. The head is either shown from an existing database row, or loaded
 * through WebDialogFragment, parsed into a DownloadRecord and fetched file by file. downloadFinish
 * is what removes the head and chains to the next link. A real progress callback and a timed
 * CountDownTimer share one progress bar.
 */
package com.mt.downloader.ui.main;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.proxy.AppProxyFactory;
import app.proxy.CrashHandler;
import app.core.framework.proxy.task.TaskExecutor;
import app.util2.KeyboardUtils;
import app.util2.log.Logger;
import app.ui.common.Toaster;
import app.core.feature.model.DownloadRecord;
import app.video.download.VideoDownloadFragment;
import app.social.share.SocialApp;
import app.common.downloader.util.ActivityUtils;
import app.util.AdConfig;
import app.util.ClipboardHelper;
import app.util.DateFormatter;
import app.util.DownloadUtils;
import app.util.GsonHolder;
import app.util.MediaFiles;
import app.util.PremiumStatus;
import app.util.UriUtils;
import app.util.UrlUtils;
import lib.permission.runtime.PermissionRequester;

import com.fbtake.downloader.R;
import com.google.gson.reflect.TypeToken;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.widget.BaseDialogFragment;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class MainFragment extends VideoDownloadFragment {
    /**
     * Request codes passed to startActivityForResult; only REQUEST_CODE_PERMISSION is handled in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_NOTICE = 1002;//notice
    public static final int REQUEST_CODE_SETTING = 1003;//settings
    public static final int REQUEST_CODE_PERMISSION = 1004;//permission
    private TextView mErrorTv;
    private EditText mUrlEt;
    private TextView mCopyTv;
    private ProgressBar mDownProgressBar;
    /**
     * Created lazily by showFrequentVisit and shared by every showMedia call to display finished
     * records.
     */
    private FrequentVisit mFrequentVisit;
    private MainActivity.MediaMultiActionListener mMediaMultiActionListener;
    private MainActivity.MediaDownloadStatusListener mDownloadStatusListener;
    /**
     * Pending links in arrival order. The head stays in place while it is processed, and only
     * downloadFinish polls it off.
     */
    private ConcurrentLinkedQueue<String> mDownloadQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set only through setDownloadingStatus, which posts the change to the UI thread. It is
     * volatile because download callbacks read it and may run off that thread.
     */
    private volatile boolean mDownloadingStatus = false;
    private long mDownloadingTime = 0;
    /**
     * Span of the timed progress: 3 * 60 * 1000 = 180000 ms.
     */
    private final long mDownloadingTimeout = 3 * 60 * 1000;
    private CountDownTimer mCountDownTimer;
    /**
     * Once the bar passes this value, onTick stops the timer so the simulated progress never
     * reaches 100.
     */
    private final long mCountDownMaxProgress = 99;
    /**
     * Tick period of the timed progress. onCreateView halves it for users who are not ad eligible,
     * and continueDownload resets it for each record.
     */
    private long mCountDownIntervalTime = 1200;
    /**
     * Delay in ms before reading the clipboard on Android Q and later, and before showing an
     * already stored record.
     */
    private final long mCheckClipBoardTime = 200;
    /**
     * True while a storage permission request is denied or waiting for its rationale.
     * canExecuteNext then blocks the queue, and addDownloadQueue asks for the permission again
     * instead of adding.
     */
    private boolean mApplyAppStoragePermission = false;
    private final int REQUEST_CODE_DOWNLOAD = 1001;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Adds a link to the queue, or asks for permission again if an earlier request is still
     * unresolved. A duplicate is not added twice, but nextDownload is still called so a stalled
     * queue can resume.
     */
    private void addDownloadQueue(String url) {
        if (mApplyAppStoragePermission) {
            applyPermission();
            return;
        }
        if (mDownloadQueue.contains(url)) {
            Toaster.getInstance().showShort(R.string.tip_link_add_download_queue);
            nextDownload();
            return;
        }
        mDownloadQueue.add(url);
        // Saving the whole queue as JSON lets onCreateView restore the pending links after the
        // fragment is recreated.
        AppProxyFactory.getProxy().getPreferences().put("download_task", GsonHolder.getGson().toJson(mDownloadQueue));
        // checkCopyBoard showed the loading view before calling this method, so a link queued
        // behind a running task only needs that view dismissed.
        if (mDownloadingStatus) {
            Toaster.getInstance().showShort(R.string.tip_link_add_download_queue);
            dismissLoading();
        } else {
            nextDownload();
        }
    }

    /**
     * Requests read and write storage. Every path either resumes the queue head through
     * executeDownloadTask or leaves the flag set so the queue stays blocked.
     */
    private void applyPermission() {
        dismissLoading();
        PermissionRequester.with(getActivity()).runtime()
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(permissions -> {
                    // A grant ends any pending request, so canExecuteNext can start queued links.
                    mApplyAppStoragePermission = false;
                    executeDownloadTask();
                })
                .onDenied(permissions -> {
                    // Blocks canExecuteNext. If the user did not choose to always deny, nothing
                    // else happens, and the next addDownloadQueue call asks again.
                    mApplyAppStoragePermission = true;
                    if (PermissionRequester.hasAlwaysDeniedPermission(InsApplication.getInsApplication(), permissions)) {
                        InsApplication.getInsApplication().showConfirmDialog(getActivity(), R.string.tip_grant_permission, new BaseDialogFragment.ConfirmListener() {
                            @Override
                            public void onConfirm(Object reasonObj) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                                intent.setData(uri);
                                // onActivityResult with REQUEST_CODE_PERMISSION calls
                                // applyPermission again when the user returns from the app
                                // settings page.
                                startActivityForResult(intent, REQUEST_CODE_PERMISSION);
                                mApplyAppStoragePermission = false;
                            }

                            @Override
                            public void onCancel() {
                                // downloadFail ends the task through downloadFinish, which polls
                                // the head, so the refused link is dropped from the queue.
                                downloadFail(new Exception("Permission onCancel"));
                                mApplyAppStoragePermission = false;
                            }
                        });
                    }
                }).rationale((context, permissions, executor) -> {
                    // Keeps the queue blocked while the rationale dialog is open. The executor
                    // then continues or cancels the pending request.
                    mApplyAppStoragePermission = true;
                    InsApplication.getInsApplication().showConfirmDialog(getActivity(), R.string.permission_title_permission_rationale, R.string.permission_message_permission_rationale, R.string.permission_resume, R.string.permission_cancel,
                            new BaseDialogFragment.ConfirmListener() {
                                @Override
                                public void onConfirm(Object reasonObj) {
                                    executor.execute();
                                }

                                @Override
                                public void onCancel() {
                                    executor.cancel();

                                }
                            });
                }
                ).start();
    }

    /**
     * All three must hold: no task running, no unresolved permission request, and at least one
     * queued link.
     */
    private boolean canExecuteNext() {
        return !mDownloadingStatus && !mApplyAppStoragePermission && mDownloadQueue.size() > 0;
    }

    /**
     * The cancel is posted to the UI thread so it runs in order with the posted creation in
     * startCountDownTimer, and any tick already queued still sees a consistent field.
     */
    private void cancelCountDownTimer() {
        mUrlEt.post(() -> {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
        });
    }

    /**
     * Entry point for the paste button, onResume and setMediaUrl. An empty argument means the link
     * is read from the clipboard.
     */
    private void checkCopyBoard(String copyUrl) {
        if (TextUtils.isEmpty(copyUrl)) {
            copyUrl = ClipboardHelper.readClipboardText();
            if (!TextUtils.isEmpty(copyUrl)) {
                // Clearing the clipboard keeps the next onResume from queuing the same link again.
                ClipboardHelper.clearClipboard();
            }
        }
        if (!TextUtils.isEmpty(copyUrl)) {
            mErrorTv.setText("");
            showLoading();
            // Pulls the first URL out of surrounding share text. Only links that SocialApp matches
            // to FACEBOOK are queued, and anything else is rejected as unsupported.
            String extractResult = UrlUtils.extractUrl(copyUrl);
            if (!TextUtils.isEmpty(extractResult)) {
                SocialApp temp = SocialApp.findByText(extractResult);
                if (temp != null && temp == SocialApp.FACEBOOK) {
                    addDownloadQueue(extractResult);
                    return;
                }
            }
            mUrlEt.setText("");
            mUrlEt.setCursorVisible(false);
            Toaster.getInstance().showShort(R.string.tip_link_not_supported);
            dismissLoading();
        }
        // Also reached when there is no link at all, so queued links restored in onCreateView get
        // started on resume. The extra dialog is considered only when nothing can start.
        nextDownload();
        if (!canExecuteNext()) {
            showExtraDialog();
        }
    }

    /**
     * Downloads every file of a parsed record in parallel into one ordered map. shouldRecord is
     * true only after a reward ad was offered, and in that case the ad page is not shown again.
     */
    private void continueDownload(InsBeanDao insBeanDao, DownloadRecord downloadRecord, boolean shouldRecord) {
        Toaster.getInstance().showShort(R.string.tip_is_downloading);
        mUrlEt.post(() -> {
            mDownProgressBar.setVisibility(View.VISIBLE);
            mDownProgressBar.setProgress(1);
            if (!shouldRecord) {
                InsApplication.getInsApplication().showAdPage();
            }
        });
        // The record's urls field holds several values joined with the literal separator
        // "BreakChar".
        List<String> originList = Arrays.asList(downloadRecord.getUrls().split("BreakChar"));
        final TreeMap<Integer, String> temp = new TreeMap<>();
        // Picks the tick period for timed progress. Progress is computed from elapsed time, so the
        // period only sets how often the bar moves: 1800 ms adds about 1 percent per tick over
        // 180000 ms, and 600 ms about a third of that.
        if (originList.size() <= 4 && downloadRecord.getType() != 2) {
            if (!PremiumStatus.isAdEligible()) {
                mCountDownIntervalTime = 600;
            } else {
                mCountDownIntervalTime = 1200;
            }
        } else {
            if (!PremiumStatus.isAdEligible()) {
                mCountDownIntervalTime = 1200;
            } else {
                mCountDownIntervalTime = 1800;
            }
        }
        for (int i = 0; i < originList.size(); i++) {
            // Each file gets its own retry counter starting at 1 and its index i, so the TreeMap
            // keeps the original order whatever order the downloads finish in.
            download(originList.get(i), i, temp, originList.size(), insBeanDao, new AtomicInteger(1), downloadRecord);
        }
        // Single-file records of type 1 get the timed progress straight away instead of waiting
        // for onFakeDownload.
        if (downloadRecord.getType() == 1 && originList.size() == 1) {
            mUrlEt.post(() -> startCountDownTimer());
        }
    }

    private void dismissLoading() {
        if (ActivityUtils.isActivityAlive(getActivity())) {
            mUrlEt.post(() -> ((MainActivity) getActivity()).dismissLoading());
        }
    }

    /**
     * Downloads one file and records its result under index i. When the map holds originSize
     * entries, insertResource builds the final record.
     */
    private void download(String downUrl, Integer i, Map<Integer, String> temp, int originSize, InsBeanDao insBeanDao, AtomicInteger reTry, DownloadRecord downloadRecord) {
        UriUtils.MediaType mediaType = UriUtils.MediaType.resolveByNameOrCategory(downloadRecord.getType(), downUrl);
        DownloadUtils.downloadUrl(mediaType.getCategory(), downUrl, DownloadUtils.getSavePath(downUrl, mediaType.getCategory(), mediaType.getExtension()), new MediaFiles.DownloadListener() {
            @Override
            public void onDownloadProgress(int progress) {
                MainFragment.this.onDownloadProgressChanged(progress);
            }

            @Override
            public void onDownloadStatus(boolean isSuccess, String filePath, Exception e) {
                // Results that arrive after the task was marked not downloading are ignored,
                // except that the bar is hidden.
                if (mDownloadingStatus) {
                    if (!isSuccess) {
                        // The counter starts at 1, so the third failure reaches 4 and gives up,
                        // which allows three attempts in all. The failed URL is stored in place of
                        // a file path before downloadFail ends the task.
                        if (reTry.incrementAndGet() > 3) {
                            temp.put(i, downUrl);
                            onDownloadProgress((temp.size() * 100) / originSize);
                            downloadFail(e);
                        } else {
                            // Stops the timed progress before retrying, and onFakeDownload may
                            // start it again.
                            cancelCountDownTimer();
                            download(downUrl, i, temp, originSize, insBeanDao, reTry, downloadRecord);
                        }
                        return;
                    }
                    temp.put(i, filePath);
                    // Progress counts finished files. Two of three done gives 2 * 100 / 3 = 66,
                    // and all three give 100, which hides the bar in onDownloadProgressChanged.
                    onDownloadProgress((temp.size() * 100) / originSize);
                    if (temp.size() == originSize) {
                        insertResource(temp, insBeanDao, downloadRecord);
                    }
                } else {
                    mUrlEt.post(() -> mDownProgressBar.setVisibility(View.GONE));
                }
            }

            @Override
            public void onFakeDownload() {
                // The downloader asks for timed progress here. At most one timer is started while
                // none exists.
                if (mCountDownTimer == null) {
                    mUrlEt.post(() -> startCountDownTimer());
                }
            }
        });
    }

    /**
     * Handles type 3 records: fetches the extra file named by getH5Url and appends its path to
     * urls. Success or failure both end in downloadSuccess, so the record is stored either way.
     */
    private void download4H5(InsBeanDao insBeanDao, DownloadRecord downloadRecord) {
        String downUrl = downloadRecord.getH5Url();
        if (TextUtils.isEmpty(downUrl)) {
            downloadSuccess(insBeanDao, downloadRecord);
            return;
        }
        if (mCountDownTimer == null) {
            mUrlEt.post(() -> startCountDownTimer());
        }
        UriUtils.MediaType mediaType = UriUtils.MediaType.fromPath(downUrl);
        DownloadUtils.downloadUrl(mediaType.getCategory(), downUrl, DownloadUtils.getSavePath(downUrl, mediaType.getCategory(), mediaType.getExtension()), new MediaFiles.DownloadListener() {
            @Override
            public void onDownloadProgress(int progress) {
                MainFragment.this.onDownloadProgressChanged(progress);
            }

            @Override
            public void onDownloadStatus(boolean isSuccess, String filePath, Exception e) {
                if (isSuccess) {
                    downloadRecord.setUrls(downloadRecord.getUrls() + "BreakChar" + filePath);
                } else {
                    // A failed extra file is only reported, and the record is still saved with its
                    // earlier urls.
                    CrashHandler.getInstance().handleException(e);
                }
                onDownloadProgressChanged(100);
                downloadSuccess(insBeanDao, downloadRecord);
            }

            @Override
            public void onFakeDownload() {

            }
        });
    }

    /**
     * Logs and reports the error when there is one, then ends the current task and tells the user
     * it failed.
     */
    private void downloadFail(Exception ex) {
        if (ex != null) {
            Logger.tag("MtDownload").log(ex.getMessage());
            CrashHandler.getInstance().handleException(ex);
        }
        downloadFinish();
        Toaster.getInstance().showShort(R.string.tip_download_fail);
    }

    /**
     * This is the single point that removes the queue head. setDownloadingStatus posts its change,
     * so nextDownload is posted after it and sees the cleared flag.
     */
    private void downloadFinish() {
        cancelCountDownTimer();
        // Passing 100 hides the progress bar.
        onDownloadProgressChanged(100);
        mDownloadQueue.poll();
        // Saves the shortened queue so a restored queue no longer contains the finished link.
        AppProxyFactory.getProxy().getPreferences().put("download_task", GsonHolder.getGson().toJson(mDownloadQueue));
        dismissLoading();
        setDownloadingStatus(false);
        mUrlEt.post(() -> nextDownload());
    }

    /**
     * Loads the link page in WebDialogFragment on a TaskExecutor task. The dialog either returns
     * JSON through receiveData or ends the task through dismiss.
     */
    private void executeDownload(SocialApp socialApp, String url, InsBeanDao insBeanDao) {
        showLoading();
        TaskExecutor.execute(() -> {
            try {
                WebDialogFragment.show(getActivity(), url, new WebDialogFragment.IHtmlListener() {
                    @Override
                    public void dismiss() {
                        downloadFinish();
                    }

                    @Override
                    public void receiveData(final String html) {
                        try {
                            // Any failure from here on, including the NullPointerException
                            // saveResource throws when a record has neither user id nor name, is
                            // sent to downloadFail.
                            DownloadRecord downloadRecord = GsonHolder.getGson().fromJson(html, DownloadRecord.class);
                            downloadRecord.setUrl(url);
                            if (TextUtils.isEmpty(downloadRecord.getUserId())) {
                                if (url.contains("story_fbid")) {
                                    downloadRecord.setUserId(url.split("&id=")[1].split("&")[0]);
                                } else {
                                    downloadRecord.setUserId(url.split("/")[3]);
                                }
                            }
                            saveResource(insBeanDao, downloadRecord);
                        } catch (Exception e) {
                            downloadFail(e);
                        }
                    }
                });
            } catch (Exception e) {
                downloadFail(e);
            }
        });
    }

    /**
     * Processes the queue head without removing it. A link with no SocialApp match, or one other
     * than FACEBOOK, is finished at once so the queue moves on.
     */
    private void executeDownloadTask() {
        String url = mDownloadQueue.peek();
        SocialApp socialApp = SocialApp.findByText(url);
        if (socialApp == null) {
            downloadFinish();
            return;
        }
        if (socialApp == SocialApp.FACEBOOK) {
            handleDownloadTask(url, socialApp);
        } else {
            mUrlEt.setText("");
            Toaster.getInstance().showShort(R.string.tip_link_not_supported);
            downloadFinish();
        }
    }

    /**
     * The high-quality choice only applies to records that support direct high quality. The
     * ordinary download always follows.
     */
    private void executeRewardResult(boolean isReward, DownloadRecord downloadRecord, InsBeanDao insBeanDao, boolean shouldRecord) {
        if (supportDirectHighQuality(downloadRecord)) {
            handleDownloadResource(isReward, downloadRecord);
        }
        continueDownload(insBeanDao, downloadRecord, shouldRecord);
    }

    /**
     * Shows the link in the field, then reuses a row already stored with the same URL, or starts a
     * fresh download.
     */
    private void handleDownloadTask(String url, SocialApp socialApp) {
        mUrlEt.setText(url);
        mUrlEt.setSelection(0);
        mUrlEt.setCursorVisible(false);
        if (mDownloadQueue.size() > 1) {
            // The count includes the link being started, so 3 queued links report 3.
            Toaster.getInstance().showShort(AdConfig.formatString(getActivity(), R.string.tip_download_task_left, mDownloadQueue.size()));
        }
        showLoading();
        showFrequentVisit();
        InsBeanDao insBeanDao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
        List<DownloadRecord> insList = insBeanDao.queryRaw("where " + InsBeanDao.Properties.Url.columnName + "=?", url);
        if (insList.size() > 0) {
            // The delay lets the loading view and the FrequentVisit transaction settle first.
            // showMedia also ends the task through downloadFinish.
            mUrlEt.postDelayed(() -> {
                showMedia(insList.get(0));
                Toaster.getInstance().showShort(R.string.tip_download_yet);
            }, mCheckClipBoardTime);
        } else {
            executeDownload(socialApp, url, insBeanDao);
        }
    }

    /**
     * Joins the downloaded paths in index order with the "BreakChar" separator and decides between
     * watermark removal and a direct save.
     */
    private void insertResource(Map<Integer, String> temp, InsBeanDao insBeanDao, DownloadRecord downloadRecord) {
        Iterator<Integer> iterator = temp.keySet().iterator();
        StringBuilder stringBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            String path = temp.get(iterator.next());
            // Empty paths are skipped, so a record whose every entry is empty fails instead of
            // being saved.
            if (!TextUtils.isEmpty(path)) {
                stringBuilder.append(path).append("BreakChar");
            }
        }
        String urls = stringBuilder.toString();
        if (downloadRecord == null || TextUtils.isEmpty(urls)) {
            downloadFail(new NullPointerException("insertResource result is Empty"));
        } else {
            // drop the trailing "BreakChar" separator
            downloadRecord.setUrls(urls.substring(0, urls.length() - 9));
            // With active high quality available to this user, the bar is reset to 0 for a second
            // stage, and removeWaterMark takes over from the timer.
            if (supportActiveHighQuality(downloadRecord) && PremiumStatus.canUseHighQuality()) {
                Toaster.getInstance().showShort(R.string.tip_is_downloading);
                cancelCountDownTimer();
                mUrlEt.post(() -> {
                    mDownProgressBar.setVisibility(View.VISIBLE);
                    mDownProgressBar.setProgress(0);
                });
                removeWaterMark(downloadRecord, insBeanDao);
            } else {
                downloadSuccess(insBeanDao, downloadRecord);
            }
        }
    }

    /**
     * Used by the paste button. A task stuck behind an unresolved permission request does not
     * count, so pasting again goes through addDownloadQueue and asks for the permission again.
     */
    private boolean isDownloading() {
        return mDownloadingStatus && !mApplyAppStoragePermission;
    }

    /**
     * Starts the queue head if allowed. The flag change is posted, but executeDownloadTask runs
     * right now.
     */
    private void nextDownload() {
        if (canExecuteNext()) {
            setDownloadingStatus(true);
            if (PermissionRequester.hasPermissions(InsApplication.getInsApplication(), Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                executeDownloadTask();
            } else {
                applyPermission();
            }
        }
    }

    /**
     * Routes a parsed record. With no urls it becomes type 4 and is saved as is. Type 3 goes to
     * download4H5. High-quality-capable records may first offer a reward ad, and all others
     * download directly.
     */
    private void saveResource(InsBeanDao insBeanDao, DownloadRecord downloadRecord) {
        dismissLoading();
        if (TextUtils.isEmpty(downloadRecord.getUrls())) {
            downloadRecord.setType(4);
        }
        if (TextUtils.isEmpty(downloadRecord.getUserId()) && TextUtils.isEmpty(downloadRecord.getUserName())) {
            throw new NullPointerException("userId or userName cannot be null");
        }
        if (downloadRecord.getType() == 3) {
            download4H5(insBeanDao, downloadRecord);
        } else {
            if (!TextUtils.isEmpty(downloadRecord.getUrls())) {
                if (supportActiveHighQuality(downloadRecord) || supportDirectHighQuality(downloadRecord)) {
                    // The ad offer appears only when PremiumStatus allows it and the record splits
                    // into an even number of parts: "a BreakChar b" has 2 parts and gets the
                    // dialog.
                    if (PremiumStatus.shouldShowQualityAd() && downloadRecord.getUrls().split("BreakChar").length % 2 == 0) {
                        // The dialog is posted only while the activity is alive.
                        if (ActivityUtils.isActivityAlive(getActivity())) {
                            mUrlEt.post(() ->
                                    InsApplication.getInsApplication().showNormalDialog(getActivity(), R.string.text_no_watermark, R.string.text_no_watermark_video, null, new BaseDialogFragment.ConfirmListener() {
                                        @Override
                                        public void onConfirm(Object o) {
                                            InsApplication.getInsApplication().showAdReward(getActivity(), isReward -> {
                                                if (isReward) {
                                                    // A granted reward is kept in preferences under
                                                    // "high_quality" and updates the quality ad time.
                                                    AppProxyFactory.getProxy().getPreferences().put("high_quality", Boolean.TRUE);
                                                    PremiumStatus.updateQualityAdTime(false);
                                                }
                                                executeRewardResult(isReward, downloadRecord, insBeanDao, true);
                                            }, true);
                                        }

                                        @Override
                                        public void onCancel() {
                                            executeRewardResult(false, downloadRecord, insBeanDao, false);
                                        }
                                    }, null)
                            );
                        }
                    } else {
                        // Without the dialog, high quality applies to users already marked high
                        // quality or on their first launch.
                        executeRewardResult(PremiumStatus.isHighQuality() || PremiumStatus.isFirstLaunch(), downloadRecord, insBeanDao, false);
                    }
                } else {
                    continueDownload(insBeanDao, downloadRecord, false);
                }
            } else {
                downloadSuccess(insBeanDao, downloadRecord);
            }
        }
    }

    /**
     * Posting keeps every change on the UI thread in order with the other posted steps, such as
     * the nextDownload that downloadFinish posts right after.
     */
    private void setDownloadingStatus(boolean status) {
        mUrlEt.post(() -> {
            mDownloadingStatus = status;
            mDownloadingTime = status ? System.currentTimeMillis() : 0;
        });
    }

    /**
     * Shows at most one promotion when the day count from the stored "show_dialog_time" is a
     * nonzero multiple of 3 (group dialog) or of 7 (rate dialog, only until rating was accepted).
     * Day 21 takes the group branch, because it is checked first.
     */
    private void showExtraDialog() {
        long diffDay = DateFormatter.toDays(AppProxyFactory.getProxy().getPreferences().get("show_dialog_time", 0L));
        if (diffDay != 0 && diffDay % 3 == 0) {
            // Resetting the stored time restarts the day count, so the next prompt is measured
            // from this one.
            AppProxyFactory.getProxy().getPreferences().put("show_dialog_time", System.currentTimeMillis());
            InsApplication.getInsApplication().showGroupDialog(getActivity(), R.string.text_app_group_tip, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object o) {
                    InsApplication.getInsApplication().goFamilyApp(getActivity());
                }

                @Override
                public void onCancel() {

                }
            });
        } else if (!AppProxyFactory.getProxy().getPreferences().get("show_rate_flag", false) && (diffDay != 0 && diffDay % 7 == 0)) {
            AppProxyFactory.getProxy().getPreferences().put("show_dialog_time", System.currentTimeMillis());
            InsApplication.getInsApplication().showGroupDialog(getActivity(), R.string.text_app_rate_tip, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object o) {
                    AppProxyFactory.getProxy().getPreferences().put("show_rate_flag", true);
                    InsApplication.getInsApplication().showRateDialog(getActivity());
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Creates FrequentVisit once and puts it in fl_content when it is not visible. The listener is
     * attached only at creation, so setMediaMultiActionListener has to be called before the first
     * call, which happens in onCreateView.
     */
    private void showFrequentVisit() {
        if (mFrequentVisit == null) {
            mFrequentVisit = FrequentVisit.getInstance();
            mFrequentVisit.setMediaMultiActionListener(mMediaMultiActionListener);
        }
        if (getFragmentManager() != null && !mFrequentVisit.isVisible()) {
            getFragmentManager().beginTransaction().replace(R.id.fl_content, mFrequentVisit).commit();
        }
    }

    private void showLoading() {
        if (ActivityUtils.isActivityAlive(getActivity())) {
            mUrlEt.post(() -> ((MainActivity) getActivity()).showLoading());
        }
    }

    /**
     * Ends the current task, records the time of the first download once, and displays the record.
     * The extra dialog is considered only when no further link can start and the urls are not
     * plain http links.
     */
    private void showMedia(DownloadRecord downloadRecord) {
        mUrlEt.setText("");
        mUrlEt.setCursorVisible(false);
        downloadFinish();
        if (AppProxyFactory.getProxy().getPreferences().get("first_download_time", 0L) == 0) {
            AppProxyFactory.getProxy().getPreferences().put("first_download_time", System.currentTimeMillis());
        }
        mFrequentVisit.showPost(downloadRecord);
        if (!canExecuteNext() && !UrlUtils.isHttpScheme(downloadRecord.getUrls())) {
            showExtraDialog();
        }
    }

    /**
     * Starts simulated progress over mDownloadingTimeout. At 90000 ms remaining it shows (180000 -
     * 90000) * 100 / 180000 = 50. onDownloadProgressChanged only moves the bar forward, so a
     * higher real value is kept.
     */
    private void startCountDownTimer() {
        // The cancel is posted ahead of the creation below, so an existing timer stops before the
        // field is replaced.
        cancelCountDownTimer();
        mUrlEt.post(() -> {
            mCountDownTimer = new CountDownTimer(mDownloadingTimeout, mCountDownIntervalTime) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (mDownProgressBar.getProgress() > mCountDownMaxProgress) {
                        cancelCountDownTimer();
                    } else {
                        int progress = (int) ((mDownloadingTimeout - millisUntilFinished) * 100 / mDownloadingTimeout);
                        onDownloadProgressChanged(progress);
                    }
                }

                @Override
                public void onFinish() {

                }
            }.start();
        });
    }

    @Override
    public void downloadSuccess(InsBeanDao insBeanDao, DownloadRecord downloadRecord) {
        try {
            insBeanDao.insert(downloadRecord);
            Logger.tag("MtDownload").log("InsBean Id:" + downloadRecord.getId());
            Toaster.getInstance().showShort(R.string.tip_download_success);
            mUrlEt.post(() -> {
                if (mDownloadStatusListener != null) {
                    mDownloadStatusListener.onMediaAdded(downloadRecord);
                }
            });
        } catch (Exception e) {
            Toaster.getInstance().showShort(R.string.tip_download_yet);
        } finally {
            mUrlEt.post(() -> showMedia(downloadRecord));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the app settings page triggers a new permission request, which resumes
        // the queue head if the permission is now granted.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                applyPermission();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_paste:
                // Text typed in the field is used first. An empty field falls back to the
                // clipboard in checkCopyBoard.
                if (!isDownloading()) {
                    KeyboardUtils.hideKeyboard(v);
                    checkCopyBoard(mUrlEt.getText().toString());
                } else {
                    Toaster.getInstance().showLong(R.string.tip_is_downloading);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        mErrorTv = view.findViewById(R.id.tv_error);
        mUrlEt = view.findViewById(R.id.et_url);
        mUrlEt.setOnClickListener(v -> mUrlEt.setCursorVisible(true));
        mCopyTv = view.findViewById(R.id.tv_paste);
        mDownProgressBar = view.findViewById(R.id.pb_download_progress);
        view.findViewById(R.id.tv_paste).setOnClickListener(this);
        showFrequentVisit();
        // On first run, stores the current time as the base for the day count in showExtraDialog.
        if (AppProxyFactory.getProxy().getPreferences().get("show_dialog_time", 0L) == 0) {
            AppProxyFactory.getProxy().getPreferences().put("show_dialog_time", System.currentTimeMillis());
        }
        String queues = AppProxyFactory.getProxy().getPreferences().get("download_task", "");
        // Restores the queue saved by addDownloadQueue and downloadFinish. An empty or missing
        // value yields null, which keeps the empty queue created with the field.
        ConcurrentLinkedQueue<String> temp = GsonHolder.getGson().fromJson(queues, new TypeToken<ConcurrentLinkedQueue<String>>() {
        }.getType());
        if (temp != null) {
            mDownloadQueue = temp;
        }
        if (!PremiumStatus.isAdEligible()) {
            mCountDownIntervalTime = mCountDownIntervalTime / 2;
        }
        return view;
    }

    @Override
    public void onDetach() {
        // Stops the timer so its ticks do not keep posting to a detached fragment's views.
        cancelCountDownTimer();
        super.onDetach();
    }

    @Override
    public void onDownloadProgressChanged(int progress) {
        mUrlEt.post(() -> {
            if (progress >= 0 && progress < 100) {
                mDownProgressBar.setVisibility(View.VISIBLE);
                if (mDownProgressBar.getProgress() < progress) {
                    mDownProgressBar.setProgress(progress);
                }
            } else {
                mDownProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // On Android Q and later the clipboard is readable only while the app's window has focus,
        // so the read waits mCheckClipBoardTime after resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mCopyTv.postDelayed(() -> checkCopyBoard(""), mCheckClipBoardTime);
        } else {
            checkCopyBoard("");
        }
    }

    /**
     * Passes the request on to FrequentVisit, and does nothing before showFrequentVisit has
     * created it.
     */
    public void reloadAd() {
        if (mFrequentVisit != null) {
            mFrequentVisit.reloadAd();
        }
    }

    public void setDownloadStatusListener(MainActivity.MediaDownloadStatusListener downloadStatusListener) {
        mDownloadStatusListener = downloadStatusListener;
    }

    public void setMediaMultiActionListener(MainActivity.MediaMultiActionListener mediaMultiActionListener) {
        mMediaMultiActionListener = mediaMultiActionListener;
    }

    /**
     * External entry for a shared link, handled the same way as the paste button.
     */
    public void setMediaUrl(String copyUrl) {
        checkCopyBoard(copyUrl);
    }

    /**
     * Replaces fl_content with UsageFragment, created lazily and reused afterwards. A later
     * showFrequentVisit swaps it back.
     */
    public void showHow2Use() {
        if (mUsageFragment == null) {
            mUsageFragment = UsageFragment.getInstance();
        }
        if (getFragmentManager() != null && !mUsageFragment.isVisible()) {
            getFragmentManager().beginTransaction().replace(R.id.fl_content, mUsageFragment).commit();
        }
    }

    /**
     * Replaces fl_content with a new PrivacyFragment that receives the given callback, and does
     * nothing when the fragment has no manager.
     */
    public void showPrivacy(MainActivity.Callback callback) {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().replace(R.id.fl_content, PrivacyFragment.getInstance(callback)).commit();
        }
    }

    private UsageFragment mUsageFragment;
}
