/*
 * Robolectric tests for the live-app package registry, the keep-alive service's notification
 * channel and foreground start, and three small builder helpers.
 */
package com.bellenor.zhuobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.util.Rational;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 直播 App 注册表与 Android 构建器。 */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

    @Test
    public void livePackagesSaveOnlyListedApps() {
        Context context = RuntimeEnvironment.getApplication();
        // Fresh preferences hold no saved package.
        assertNull(LivePackages.getSavedPackage(context));
        LivePackages.saveLivePackage(context, "com.smile.gifmaker");
        // A package outside the registry is not saved, so the listed one saved earlier stays.
        LivePackages.saveLivePackage(context, "com.example.other");
        assertEquals("com.smile.gifmaker", LivePackages.getSavedPackage(context));
        assertEquals("快手", LivePackages.appDisplayName(LivePackages.getSavedPackage(context)));
        // An unknown package is displayed as its own name, and null as an empty string.
        assertEquals("com.example.other", LivePackages.appDisplayName("com.example.other"));
        assertEquals("", LivePackages.appDisplayName(null));
        // 注册表已不含的旧值读出为 null
        context.getSharedPreferences("live_app", Context.MODE_PRIVATE).edit()
                .putString("last_live_pkg", "com.example.gone").apply();
        // The value planted directly in the live_app preferences is checked against the registry
        // when it is read.
        assertNull(LivePackages.getSavedPackage(context));
    }

    @Test
    public void keepAliveRegistersItsChannelAndGoesForeground() {
        // create runs onCreate, which registers the channel and enters the foreground before the
        // assertions run.
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class).create();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                nm.getNotificationChannel(KeepAliveService.CHANNEL_ID).getImportance());
        assertEquals(KeepAliveService.CHANNEL_ID,
                shadowOf(controller.get()).getLastForegroundNotification().getChannelId());
        // destroy runs onDestroy, which leaves the foreground and removes the notification.
        controller.destroy();
    }

    @Test
    public void buildersMakeUsableRequests() {
        // Each builder is checked by building it and reading the value back: focus gain, channel
        // name and picture-in-picture aspect ratio.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                AudioFocusHelper.createFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .build().getFocusGain());
        assertEquals("直播", NotificationChannels.createChannel("c", "直播",
                NotificationManager.IMPORTANCE_HIGH).getName());
        assertEquals(new Rational(9, 16), PictureInPictureHelper.createPipParamsBuilder()
                .setAspectRatio(new Rational(9, 16)).build().getAspectRatio());
    }
}
