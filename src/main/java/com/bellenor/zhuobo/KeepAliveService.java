/*
 * A foreground service that posts an ongoing, low-importance notification; tapping the
 * notification opens MainActivity, and the notification is removed when the service is destroyed.
 */
package com.bellenor.zhuobo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 前台保活服务：常驻通知让系统不回收进程。
 */
public class KeepAliveService extends Service {

    static final String CHANNEL_ID = "keep_alive";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before a notification that names it is posted; creating it again
        // with the same id does not make a second channel.
        getSystemService(NotificationManager.class).createNotificationChannel(
                NotificationChannels.createChannel(CHANNEL_ID, "直播保活", NotificationManager.IMPORTANCE_LOW));
        // FLAG_IMMUTABLE keeps the receiver of the pending intent from altering the wrapped
        // intent.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("得招数字人")
                .setContentText("直播服务运行中")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // startForeground must follow soon after the startForegroundService call that MainActivity
        // makes, and the notification id must be nonzero.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
