/*
 * Drives MainActivity through its start and stop buttons under Robolectric. The tests check the
 * saved connection, the auto-play flag, and the order of services that ShadowApplication records
 * as started or stopped. ShadowSettings switches the overlay permission, so one test can see the
 * overlay held back until the activity resumes with the permission granted. The audio service is
 * also created for real in one test, so that its stopSelf can be observed.
 */
package com.bellenor.zhuobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** 开播 / 收摊，从主界面起。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServiceController<AudioPlaybackService> audio;

    @After
    public void tearDown() {
        if (audio != null) audio.destroy();
    }

    /**
     * setup() takes the activity through create, start and resume before the fields are filled.
     * The controller is returned so a test can drive further lifecycle steps.
     */
    private static ActivityController<MainActivity> fill(String base, String id, String key) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.baseUrlInput.setText(base);
        activity.merchantIdInput.setText(id);
        activity.merchantKeyInput.setText(key);
        return controller;
    }

    /**
     * Each call consumes one entry from the shadow's queue of started services and returns null
     * once the queue is empty.
     */
    private static String nextStarted(ShadowApplication app) {
        Intent intent = app.getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startSavesConnectionAndStartsThreeServices() {
        // With the permission already granted, the overlay starts at once instead of waiting.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = fill("http://127.0.0.1:1/", "m1", "k1").get();
        activity.startButton.performClick();

        String[] conn = AudioPlaybackService.loadSavedConnection(activity);
        // The base URL is saved exactly as typed, including its trailing slash.
        assertEquals("http://127.0.0.1:1/|m1|k1", String.join("|", conn));
        assertTrue(AudioPlaybackService.isAutoPlayEnabled(activity));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The order is fixed: audio first, then keep-alive, then overlay.
        assertEquals(AudioPlaybackService.class.getName(), nextStarted(app));
        assertEquals(KeepAliveService.class.getName(), nextStarted(app));
        assertEquals(StatusOverlayService.class.getName(), nextStarted(app));

        // 再次打开主界面时带出已存的连接
        assertEquals("m1", Robolectric.buildActivity(MainActivity.class).setup().get()
                .merchantIdInput.getText().toString());
    }

    @Test
    public void emptyFieldStartsNothing() {
        // A key of a single space counts as empty, so validation rejects whitespace-only fields.
        MainActivity activity = fill("http://127.0.0.1:1", "m1", " ").get();
        activity.startButton.performClick();

        assertEquals("请填写服务器地址、商户ID和商户密钥", ShadowToast.getTextOfLatestToast());
        assertNull(AudioPlaybackService.loadSavedConnection(activity));
        assertFalse(AudioPlaybackService.isAutoPlayEnabled(activity));
        // No service intents were queued at all.
        assertNull(nextStarted(shadowOf(activity.getApplication())));
    }

    @Test
    public void overlayWaitsForPermission() {
        // Without overlay permission, the click sends the user to the system overlay settings
        // screen.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = fill("http://127.0.0.1:1", "m1", "k1");
        MainActivity activity = controller.get();
        activity.startButton.performClick();

        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        ShadowApplication app = shadowOf(activity.getApplication());
        // Two services do start; these calls discard them so the third poll can show that the
        // overlay was held back.
        nextStarted(app);
        nextStarted(app);
        assertNull(nextStarted(app));

        ShadowSettings.setCanDrawOverlays(true);
        // Resuming after the grant is what starts the overlay that was held back.
        controller.pause().resume();
        assertEquals(StatusOverlayService.class.getName(), nextStarted(app));
    }

    @Test
    public void teardownStopsEverything() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = fill("http://127.0.0.1:1", "m1", "k1").get();
        activity.startButton.performClick();
        // A real service instance is needed here so that its stopSelf call can be observed.
        audio = Robolectric.buildService(AudioPlaybackService.class).create();
        assertTrue(AudioPlaybackService.isRunning());

        activity.stopButton.performClick();

        assertFalse(AudioPlaybackService.isAutoPlayEnabled(activity));
        // The audio service stops itself, while keep-alive and overlay are stopped from outside,
        // in that order.
        assertTrue(shadowOf(audio.get()).isStoppedBySelf());
        ShadowApplication app = shadowOf(activity.getApplication());
        assertEquals(KeepAliveService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(StatusOverlayService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }
}
