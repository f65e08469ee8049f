/*
 * Keeps a persistent notification that opens the main screen, and switches it on and off through
 * broadcasts. On creation the service registers a receiver for its own action and posts the
 * notice; a broadcast with the open flag true (or absent) reposts it, and false removes it. On
 * Android O and later the notice is posted with startForeground on a recreated channel, so the
 * service runs in the foreground while the notice shows. Before O it is posted and cancelled
 * through the notification manager kept in a field. Destroying the service removes the notice and
 * then unregisters the receiver.
 */
package com.mt.downloader.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import app.util.DimenUtils;
import base.common.app.util.NoticeUtils;
import app.util2.log.Logger;

import com.fbtake.downloader.R;
import com.mt.downloader.MainActivity;

public class NoticeService extends Service {
    //Notification管理类
    private NotificationManager mNotificationManager = null;
    //通知消息
    private Notification mNotification = null;
    //唯一标识
    private static int mNotifyId = 1;

    /**
     * Action of the broadcast that switches the notice; the receiver's filter admits only this
     * action.
     */
    public static String INTENT_ACTION_MESSAGE_NOTICE = "intent_action_message_notice";

    /**
     * Boolean extra read from that broadcast: true or absent opens the notice, false closes it.
     */
    public static String INTENT_KEY_OPEN_NOTICE = "intent_key_open_notice";

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (INTENT_ACTION_MESSAGE_NOTICE.equals(intent.getAction())) {
                boolean isOpen =  intent.getBooleanExtra(INTENT_KEY_OPEN_NOTICE, true);
                if (isOpen) {
                    openNotice();
                } else {
                    closeNotice();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("MtDownload", "NoticeService onBind()");
        // Returning null means clients cannot bind; the service only runs by being started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("MtDownload", "NoticeService onCreate");
        IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_MESSAGE_NOTICE);
        // The receiver is registered before the first post and stays registered until onDestroy
        // removes it.
        registerReceiver(mMessageReceiver, intentFilter);
        openNotice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeNotice();
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.log("MtDownload", "NoticeService onStart()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("MtDownload", "NoticeService onStartCommand()");
        // Each start command rebuilds and reposts the notification, so repeated starts refresh it
        // without stacking copies, because the same id is always used. A start while the notice
        // is switched off (the off path starts the service too) closes it again.
        openNotice();
        if (!NoticeUtils.isEnabled(this)) {
            closeNotice();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private String CHANNEL_ID = "download_channel_01";

    private void closeNotice() {
        // On O and later the service leaves the foreground (removing the notice) before its
        // channel is deleted, which is not allowed while it is in the foreground; openNotice
        // recreates the channel each time, so a later open still works.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(CHANNEL_ID);
        } else {
            // Before O the manager field is set only by openNotice, which onCreate always calls
            // first, so the field is set whenever this runs after creation.
            mNotificationManager.cancel(mNotifyId);
        }
    }

    private void openNotice() {
        //点击intent
        Intent intent = new Intent();
        // SINGLE_TOP makes a tap reuse a MainActivity already at the top of the stack instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(this.getApplicationContext(), MainActivity.class);

        // A resource id serves as the request code; with FLAG_UPDATE_CURRENT each repost reuses
        // the same pending intent and updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            CharSequence name = DimenUtils.getStringRes(this, R.string.text_app_notice_content);
            // The channel is created on every open because closeNotice deletes it, and creating
            // one that already exists does not fail.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Private visibility shows only a redacted form of the notice on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            mNotification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(DimenUtils.getStringRes(this, R.string.text_app_notice_title))
                    .setContentText(DimenUtils.getStringRes(this, R.string.text_app_notice_content))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            // These flags are set after build and mark the notice as ongoing and not clearable, so
            // the user cannot swipe it away.
            mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            // startForeground both posts the notice and makes this a foreground service;
            // closeNotice undoes both with stopForeground(true).
            startForeground(mNotifyId, mNotification);
        } else {
            mNotification = new Notification.Builder(this)
                    .setContentTitle(DimenUtils.getStringRes(this, R.string.text_app_notice_title))
                    .setContentText(DimenUtils.getStringRes(this, R.string.text_app_notice_content))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            // The manager is kept in a field because closeNotice cancels through it on these
            // versions.
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(mNotifyId, mNotification);
        }
    }


}
