/*
 * Keeps the connection settings, a device id and an auto-play flag in a private preference file.
 * While the service exists, it publishes itself in a static field that the UI reads through
 * isRunning, isLive and stopIfRunning. Creating the service starts ServerLiveTruth and
 * BillingWatch. Destroying it stops both before the field is cleared.
 */
package com.bellenor.zhuobo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

/**
 * 直播主服务：在跑期间轮询服务端直播真值并巡检停播账单。
 */
public class AudioPlaybackService extends Service {

    private static final String PREFS = "zhuobo";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_MERCHANT_ID = "merchant_id";
    private static final String KEY_MERCHANT_KEY = "merchant_key";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_AUTO_PLAY = "auto_play";

    /**
     * Set in onCreate and cleared in onDestroy; volatile, so callers on other threads see the
     * current value.
     */
    private static volatile AudioPlaybackService instance;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** {baseUrl, merchantId, merchantKey}；任一缺失或为空 → null。 */
    static String[] loadSavedConnection(Context context) {
        SharedPreferences sp = prefs(context);
        // Missing keys default to empty, so an absent value and a blank one are rejected alike.
        // Callers read the three values by index in the order baseUrl, merchantId, merchantKey.
        String[] conn = {
                sp.getString(KEY_BASE_URL, ""),
                sp.getString(KEY_MERCHANT_ID, ""),
                sp.getString(KEY_MERCHANT_KEY, "")};
        for (String value : conn) {
            if (value.isEmpty()) return null;
        }
        return conn;
    }

    static void saveConnection(Context context, String baseUrl, String merchantId, String merchantKey) {
        // apply writes to disk in the background but updates the in-memory values at once, so an
        // immediate loadSavedConnection already sees them.
        prefs(context).edit()
                .putString(KEY_BASE_URL, baseUrl)
                .putString(KEY_MERCHANT_ID, merchantId)
                .putString(KEY_MERCHANT_KEY, merchantKey)
                .apply();
    }

    /** 本次安装内不变的设备 id：首次生成后存入偏好。 */
    static synchronized String resolveDeviceId(Context context) {
        SharedPreferences sp = prefs(context);
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (id != null) return id;
        id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to a random UUID. Later calls return the stored
        // value, and synchronized keeps two first calls from storing different ids.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        sp.edit().putString(KEY_DEVICE_ID, id).apply();
        return id;
    }

    static boolean isAutoPlayEnabled(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_PLAY, false);
    }

    static void setAutoPlay(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_AUTO_PLAY, enabled).apply();
    }

    static boolean isRunning() {
        return instance != null;
    }

    /** 以服务端真值为准。 */
    static boolean isLive() {
        return isRunning() && ServerLiveTruth.isLive();
    }

    static void stopIfRunning() {
        // The field is read once into a local, so a concurrent onDestroy that clears it cannot
        // null it between the check and stopSelf.
        AudioPlaybackService service = instance;
        if (service != null) service.stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServerLiveTruth.start(this);
        BillingWatch.start(this);
        Log.i("AudioPlaybackService", "直播服务已启动");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ServerLiveTruth.stop();
        BillingWatch.stop();
        instance = null;
        Log.i("AudioPlaybackService", "直播服务已停止");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
