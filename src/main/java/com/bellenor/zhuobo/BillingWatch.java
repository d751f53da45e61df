/*
 * Keeps one static stop-reason message that a scheduled poll fills and callers read. start
 * schedules check on a fresh single-thread executor. check counts consecutive idle polls and calls
 * fetchStopReason once the threshold is met and no message is held. stop and getStopReason clear
 * both the streak and the message.
 */
package com.bellenor.zhuobo;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 自动接单停播账单巡检
 *
 * <p>每 60s 检: service 在跑、本端未在直播且开启了自动接单时累计计数；连续两次确认后
 * 拉 {@code /api/me/billing} 的 {@code last_stop_reason} 作为停播原因文案。
 *
 * <p>线程/生命周期模式同 {@link ServerLiveTruth}：每次 start 绑定独立单线程 executor，
 * stop/新 start 换代后旧线程看到 {@code executor != ownedSes} 即 no-op。
 */
abstract class BillingWatch {

    /**
     * Null while stopped. Each scheduled task holds the executor it was created on and compares it
     * by identity, so tasks of a stopped or replaced executor do nothing.
     */
    private static volatile ScheduledExecutorService executor;

    private static final long POLL_MS = 60_000L;
    private static final long INITIAL_DELAY_MS = 10_000L;
    private static final int STOP_STREAK_REQUIRED = 2;

    private static volatile int stopStreak = 0;
    private static volatile String stopReason = "";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * 拉服务端账单并抽取 last_stop_reason。无连接 / 非 2xx / 异常 → null。
     */
    private static String fetchStopReason(Context context) {
        // Index 0 serves as the base URL, and indexes 1 and 2 as the merchant id and key headers.
        String[] conn = AudioPlaybackService.loadSavedConnection(context);
        if (conn == null) return null;

        String base = conn[0].replaceAll("/+$", "");
        String deviceId = AudioPlaybackService.resolveDeviceId(context);
        Request request = new Request.Builder()
                .url(base + "/api/me/billing")
                .addHeader("X-Merchant-Id", conn[1])
                .addHeader("X-Merchant-Key", conn[2])
                .addHeader("X-Device-Id", deviceId)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w("BillingWatch", "账单巡检失败: HTTP " + response.code());
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            // A successful body without the field yields "", which check treats like a failure: no
            // message is set, and the query repeats on the next poll.
            return json.optString("last_stop_reason", "");
        } catch (Exception e) {
            Log.w("BillingWatch", "账单巡检请求异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 单次巡检。service 不在跑 / 正在直播 / 未开启自动接单 → 清零 {@link #stopStreak} 与
     * {@link #stopReason}；否则连续计数满 {@link #STOP_STREAK_REQUIRED} 次且尚无原因时，
     * 查询 last_stop_reason 写入 {@link #stopReason}。
     */
    private static void check(Context context, ScheduledExecutorService ownedSes) {
        if (executor != ownedSes) return;
        if (!AudioPlaybackService.isRunning()
                || AudioPlaybackService.isLive()
                || !AudioPlaybackService.isAutoPlayEnabled(context)) {
            stopStreak = 0;
            stopReason = "";
            return;
        }
        // The streak is capped at the threshold. The first eligible poll goes 0→1 and returns, and
        // the second goes 1→2 and queries. Later polls stay at 2 and query every time until a
        // non-empty reason is stored.
        if (stopStreak < STOP_STREAK_REQUIRED) {
            stopStreak++;
        }
        if (stopStreak < STOP_STREAK_REQUIRED || !stopReason.isEmpty()) return;
        String reason = fetchStopReason(context);
        // Checked again after the blocking request, because stop or a new start may run meanwhile;
        // without it, a stale reason could refill state that was just cleared.
        if (executor != ownedSes) return;
        if (reason != null && !reason.isEmpty()) {
            stopReason = "⚠ 已停播：" + reason;
            Log.i("BillingWatch", "服务端停播原因: " + reason);
        }
    }

    /** 启动账单巡检。幂等。 */
    static void start(Context context) {
        if (executor != null) return;
        Context ctx = context.getApplicationContext();
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        executor = ses;

        ses.scheduleWithFixedDelay(
                () -> {
                    try {
                        check(ctx, ses);
                    } catch (Throwable t) {
                        Log.w("BillingWatch", "账单巡检异常: " + t.getMessage());
                    }
                },
                INITIAL_DELAY_MS, POLL_MS, TimeUnit.MILLISECONDS);
        Log.i("BillingWatch", "账单巡检已启动(" + (POLL_MS / 1000) + "s)");
    }

    /** 停止账单巡检并清计数与 {@link #stopReason}。幂等。 */
    static void stop() {
        ScheduledExecutorService ses = executor;
        // The field is cleared before shutdown so that a check already running sees the mismatch
        // and skips its writes.
        executor = null;
        if (ses != null) ses.shutdownNow();
        stopStreak = 0;
        stopReason = "";
    }

    /** 读最近一次服务端停播原因(无则 "")。正在直播时惰性清零。 */
    static String getStopReason() {
        if (!stopReason.isEmpty() && AudioPlaybackService.isLive()) {
            stopReason = "";
            stopStreak = 0;
        }
        return stopReason;
    }
}
