/*
 * Shows a small status bar above other apps in a TYPE_APPLICATION_OVERLAY window at the top-left.
 * A Runnable that reposts itself on the main looper redraws it once per second. Tapping the bar
 * opens MainActivity. Destroying the service stops the refresh before it removes the window.
 */
package com.bellenor.zhuobo;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 悬浮条：在其他 App 之上显示直播状态，每秒刷新，点击展开主界面。
 */
public class StatusOverlayService extends Service {

    private static final long REFRESH_MS = 1_000L;

    /**
     * Uses the main looper because the view may only be touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    TextView bar;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            bar.setText(buildText(System.currentTimeMillis()));
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    /** 状态标题；有停播原因时另起一行。 */
    static String buildText(long nowMillis) {
        // The third resolveState argument is true only while the service is not running; the last
        // buildTitle argument is BulletReportGate's recent flag at nowMillis.
        String title = LiveStatusText.buildTitle(
                LiveStateUtils.resolveState(AudioPlaybackService.isLive(),
                        AudioPlaybackService.isRunning(), !AudioPlaybackService.isRunning()),
                ServerLiveTruth.getLiveOffset(),
                BulletReportGate.isRecent(nowMillis));
        String reason = BillingWatch.getStopReason();
        // The reason must be non-null; with a reason R the text is the title, a newline, then R.
        return reason.isEmpty() ? title : title + "\n" + reason;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = getSystemService(WindowManager.class);
        bar = new TextView(this);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(0xCC000000);
        bar.setPadding(24, 12, 24, 12);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        bar.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

        // The window is not focusable, so key input keeps going to the app below; TRANSLUCENT lets
        // the semi-transparent black background show through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(bar, lp);
        handler.post(refresh);
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so that a pending refresh cannot run against a removed view.
        handler.removeCallbacks(refresh);
        windowManager.removeView(bar);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
