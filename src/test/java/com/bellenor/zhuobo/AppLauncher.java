/*
 * Runs the app by hand inside Robolectric. It fills the form from system properties, starts live
 * and creates every service the activity asked for. For the configured number of seconds it
 * advances the main looper one second at a time and prints the overlay text whenever it changes.
 * At the end it stops, destroys the services and prints the closing text.
 */
package com.bellenor.zhuobo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * 启动器（不在默认测试中）：在 Robolectric 里像用户那样跑 App，连 stubs/ 的桩服务端，
 * 悬浮条文字一变就打印。设置：stub.url、merchant.id、merchant.key、launcher.seconds。
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static void print(String text) {
        // Newlines become " | " so that each status prints on one line after the clock time.
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  悬浮条: "
                + text.replace("\n", " | "));
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.baseUrlInput.setText(System.getProperty("stub.url", "http://127.0.0.1:8765"));
        activity.merchantIdInput.setText(System.getProperty("merchant.id", "m1"));
        activity.merchantKeyInput.setText(System.getProperty("merchant.key", "k1"));
        // Granted before the click so that startLive starts the overlay directly instead of taking
        // the settings path.
        ShadowSettings.setCanDrawOverlays(true);
        activity.startButton.performClick();

        // 宿主的一份：创建主界面启动的服务
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        StatusOverlayService overlay = null;
        Intent intent;
        // Robolectric records startService calls instead of running them, so each recorded intent
        // is drained here and its service is built and created.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            services.add(controller);
            if (controller.get() instanceof StatusOverlayService) overlay = (StatusOverlayService) controller.get();
        }

        String last = "";
        long end = System.currentTimeMillis() + Long.getLong("launcher.seconds", 150) * 1000;
        while (System.currentTimeMillis() < end) {
            // Posted work on the main looper runs only when the looper is advanced here; one
            // virtual second lets the overlay's one-second refresh fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String text = overlay.bar.getText().toString();
            if (!text.equals(last)) print(last = text);
            // The real sleep keeps the loop near wall-clock pace, so the configured seconds are
            // real seconds.
            Thread.sleep(1000);
        }

        activity.stopButton.performClick();
        // Each created controller is destroyed so that its onDestroy runs.
        for (ServiceController<? extends Service> controller : services) controller.destroy();
        print(StatusOverlayService.buildText(System.currentTimeMillis()));
    }
}
