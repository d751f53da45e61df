/*
 * Posts bullet reports as JSON to a merchant HTTP endpoint on a two-thread scheduler, so callers
 * never block on the network. reportIfDue limits the default type 5 report to one per 30 seconds
 * through lastReportMillis. submitBullet skips repeats of the same type, content and nickname for
 * 3 minutes through recentKeys. Both paths end in postBullet, which reads the response to update
 * BulletReportGate. On HTTP errors or exceptions it reschedules itself through retrySend with a
 * growing delay, up to four tries. All callers share the single INSTANCE.
 */
package com.bellenor.zhuobo;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 弹幕上报器。
 *
 * 服务端接口：/socket/httpapi/bullet
 * Headers: X-Merchant-Id, X-Merchant-Key, Content-Type: application/json
 * Body: {"type":"...","content":"...","nickname":"...","live_id":"...","ext":"...","host_nick":"..."}
 *
 * 用法：
 *   BulletReporter.getInstance().reportIfDue(baseUrl, merchantId, merchantKey, liveId, hostNick);  // 默认上报（type=5），30秒内不再默认上报
 *   BulletReporter.getInstance().submitBullet(baseUrl, merchantId, merchantKey, liveId, type, content, nickname, ext, hostNick); // 弹幕上报，3分钟内同模板跳过（type=6 不去重）
 */
public class BulletReporter {
    private static final String TAG = "BulletReporter";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final BulletReporter INSTANCE = new BulletReporter();

    private final OkHttpClient httpClient;
    private final ScheduledExecutorService scheduler;
    /**
     * Maps a key of type|content|nickname to the time it was last scheduled. The whole map is
     * wiped once it holds more than 2000 keys.
     */
    private final ConcurrentHashMap<String, Long> recentKeys;
    /**
     * Time the last default report passed the throttle; 0 until the first one does.
     */
    private volatile long lastReportMillis;

    private BulletReporter() {
        // Both timeouts are 5 seconds, so a stalled server fails the attempt and sends it down the
        // retry path.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        this.scheduler = Executors.newScheduledThreadPool(2);
        this.recentKeys = new ConcurrentHashMap<>();
        this.lastReportMillis = 0L;
    }

    public static BulletReporter getInstance() {
        return INSTANCE;
    }

    // ===== 默认上报 =====

    /**
     * 距离上次默认上报满30秒才执行，否则直接跳过。
     */
    public void reportIfDue(String baseUrl, String merchantId, String merchantKey, String liveId, String hostNick) {
        if (baseUrl == null || baseUrl.isEmpty()
                || merchantId == null || merchantId.isEmpty()
                || merchantKey == null || merchantKey.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now - lastReportMillis < 30_000) return;
        // Stamped when the report is scheduled, not when it is delivered, so a failed default
        // report still holds off the next one for 30 seconds.
        lastReportMillis = now;
        scheduler.execute(() -> sendDefault(baseUrl, merchantId, merchantKey, liveId, hostNick));
    }

    /** 默认上报（type=5）。 */
    private void sendDefault(String baseUrl, String merchantId, String merchantKey,
                             String liveId, String hostNick) {
        postBullet(baseUrl, merchantId, merchantKey, liveId, 5, "", "", "", hostNick, 0);
    }

    /** 补偿重试：以下一次尝试序号重新投递。 */
    private void retrySend(String baseUrl, String merchantId, String merchantKey,
                           String liveId, int type, String content,
                           String nickname, String ext, String hostNick, int attempt) {
        // The caller passes the attempt that failed, so this adds one; postBullet stops retrying
        // once the attempt reaches 3.
        postBullet(baseUrl, merchantId, merchantKey, liveId, type, content, nickname, ext, hostNick, attempt + 1);
    }

    // ===== 弹幕上报 =====

    /**
     * 同一"type+content+nickname"视为同模板，3分钟内只上报一次；type=6 不去重。
     *
     * @return true 表示已调度发送，false 表示参数缺失或因去重被跳过
     */
    public boolean submitBullet(String baseUrl, String merchantId, String merchantKey,
                                String liveId, int type, String content, String nickname,
                                String ext, String hostNick) {
        if (baseUrl == null || baseUrl.isEmpty()
                || merchantId == null || merchantId.isEmpty()
                || merchantKey == null || merchantKey.isEmpty()) return false;

        if (type != 6) {
            // Null content or nickname counts as empty, so null and "" share a key; for example
            // type 1, content hi and nickname null give 1|hi|.
            String key = type + "|" + (content != null ? content : "")
                    + "|" + (nickname != null ? nickname : "");
            long now = System.currentTimeMillis();
            Long last = recentKeys.get(key);
            // A key last seen 179,999 ms ago is skipped; at 180,000 ms or later it is renewed on
            // the next line and sent.
            if (last != null && now - last < 180_000) return false;  // 3分钟内同模板跳过
            recentKeys.put(key, now);
            // Clearing the whole map past 2000 entries bounds its size but also forgets every
            // window, so a repeat right after a clear goes out again.
            if (recentKeys.size() > 2000) recentKeys.clear();
        }

        scheduler.execute(() -> sendBullet(baseUrl, merchantId, merchantKey, liveId, type, content, nickname, ext, hostNick));
        return true;
    }

    private void sendBullet(String baseUrl, String merchantId, String merchantKey,
                            String liveId, int type, String content, String nickname,
                            String ext, String hostNick) {
        postBullet(baseUrl, merchantId, merchantKey, liveId, type, content, nickname, ext, hostNick, 0);
    }

    /**
     * 投递上报（默认/弹幕共用）。失败最多重试 3 次，间隔依次为 5、10、15 秒。
     *
     * 服务端 2xx 时看 body 里的 dropped 判断是否被丢弃；被丢弃不走重试。
     */
    private void postBullet(String baseUrl, String merchantId, String merchantKey,
                            String liveId, int type, String content, String nickname,
                            String ext, String hostNick, int attempt) {
        // Set only on the HTTP-error and exception paths; every delivered, dropped or unreadable
        // outcome returns early, so only failures reach the retry code below.
        String failure;
        try {
            JSONObject json = new JSONObject();
            json.put("type", String.valueOf(type));
            json.put("content", content != null ? content : "");
            json.put("nickname", nickname != null ? nickname : "");
            // A null liveId falls back to the merchant id.
            json.put("live_id", liveId != null ? liveId : merchantId);
            json.put("ext", ext != null ? ext : "");
            json.put("host_nick", hostNick != null ? hostNick : "");

            // Trailing slashes are stripped before the path is appended, so a base URL ending in
            // one or more slashes and one without both give a single slash.
            String url = baseUrl.replaceFirst("/+$", "") + "/socket/httpapi/bullet";
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-Merchant-Id", merchantId)
                    .addHeader("X-Merchant-Key", merchantKey)
                    .post(RequestBody.create(json.toString(), JSON_MEDIA_TYPE))
                    .build();

            // try-with-resources closes the response, and with it the body that parseDroppedReason
            // has already read.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // body 带 dropped 表示被服务端丢弃
                    String droppedReason = parseDroppedReason(response);
                    // null means the body could not be read, an empty string means delivered, and
                    // any other text means dropped for that reason.
                    if (droppedReason != null) {
                        // Outcomes for types 5 and 6 leave the gate alone; other types set it on a
                        // drop and clear it on a delivery.
                        if (BulletReportGate.isCountableType(String.valueOf(type))) {
                            BulletReportGate.recordResult(System.currentTimeMillis(), !droppedReason.isEmpty());
                        }
                        if (!droppedReason.isEmpty()) {
                            Log.w(TAG, "弹幕被服务端丢弃 type=" + type + " 原因=" + droppedReason
                                    + " nick=" + nickname + " content=" + content
                                    + " —— 归属门判本机所在房间与绑定房间不符，本条没有进 AI");
                            return;
                        } else {
                            Log.i(TAG, "弹幕上报 OK type=" + type + " nick=" + nickname + " content=" + content);
                            return;
                        }
                    } else {
                        // An unreadable 2xx body ends the attempt without a retry and without
                        // touching the gate.
                        Log.w(TAG, "弹幕上报回体无法解读，投递结果未知 type=" + type);
                        return;
                    }
                } else {
                    failure = "HTTP " + response.code() + " url=" + url;
                }
            }
        } catch (Exception e) {
            // Catches JSON, URL and network errors alike; when getMessage() returns null the text
            // reads "异常 null".
            failure = "异常 " + e.getMessage();
        }

        // attempt starts at 0, so attempts 0 to 3 make four tries in all before the report is
        // abandoned.
        if (attempt >= 3) {
            Log.w(TAG, "弹幕上报重试耗尽丢弃 type=" + type + " content=" + content
                    + " nick=" + nickname + " 原因=" + failure + " 尝试=" + (attempt + 1) + "次");
            return;
        }
        int next = attempt + 1;
        Log.w(TAG, "弹幕上报失败将重试 type=" + type + " content=" + content
                + " 原因=" + failure + " 第" + next + "次");
        // The delay is next times 5 seconds, giving 5, 10 and 15 seconds for the three retries;
        // retrySend turns attempt into next.
        scheduler.schedule(
                () -> retrySend(baseUrl, merchantId, merchantKey, liveId, type, content, nickname, ext, hostNick, attempt),
                next * 5_000L,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Reads the body once. Returns null when there is no body, when it is empty or when it is not
     * JSON. Returns the dropped field as text when the key is present, and an empty string when
     * the JSON has no dropped key.
     */
    private static String parseDroppedReason(Response response) {
        try {
            ResponseBody body = response.body();
            if (body == null) return null;
            String raw = body.string();
            if (raw.isEmpty()) return null;
            JSONObject json = new JSONObject(raw);
            if (json.has("dropped")) return json.optString("dropped", "");
            return "";
        } catch (Exception e) {
            return null;
        }
    }
}
