/*
 * Holds a server-reported live state in static volatile fields that a scheduled poll writes and
 * isLive, isFresh and getLiveOffset read. start schedules poll on a fresh single-thread executor.
 * poll builds candidates from the sessions array, lets LiveStateUtils pick one and compute its
 * offset, and writes offset, alive and poll time together. stop clears the fields, and each task
 * checks that it still belongs to the current executor before writing.
 */
package com.bellenor.zhuobo;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 服务端真值直播判定 + 直播偏移
 *
 * <p>每 15s 轮询 {@code GET /api/me/sessions}，从返回的 sessions 中选出当前 slot，
 * 记录其存活状态 (alive) 与按 started_at / server_ts 算出的直播偏移。
 *
 * <p>{@link #isLive()} 需同时 {@code isFresh() && alive}。
 * 线程/生命周期模式同 {@link BillingWatch}。
 */
abstract class ServerLiveTruth {

    private static volatile ScheduledExecutorService executor;
    /**
     * A value of 0 means no successful poll since start or the last stop. Only successful, parsed
     * responses update it, so failures leave older values to age out.
     */
    private static volatile long lastPollMillis = 0L;
    private static volatile boolean alive = false;
    private static volatile long liveOffset = 0L;

    // 服务端真值轮询周期: 15s
    private static final long POLL_MS = 15_000L;
    // 初始启动延迟: 1.5s
    private static final long INITIAL_DELAY_MS = 1_500L;
    // 真值新鲜度门禁: 超过此值视作无数据 → isLive()=false
    private static final long FRESH_MAX_MS = 45_000L;

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * 取精确直播偏移 (毫秒)
     */
    static long getLiveOffset() {
        // The current live flag and stored offset are passed with the wall-clock time, so a stale
        // or non-live state reaches LiveStateUtils with the flag false.
        return LiveStateUtils.elapsedSince(isLive(), liveOffset, System.currentTimeMillis());
    }

    /**
     * 真值是否足够新鲜: 从未轮询成功、或最近一次距今超过 {@link #FRESH_MAX_MS} 即 false。
     */
    static boolean isFresh() {
        // A success at time t keeps this true through t + 44,999 ms, so about three 15 s periods
        // without a successful poll make it false.
        return lastPollMillis > 0 && (System.currentTimeMillis() - lastPollMillis) < FRESH_MAX_MS;
    }

    /**
     * 上次真值轮询完成的墙钟时刻。
     */
    static long getLastPollMillis() {
        return lastPollMillis;
    }

    /**
     * 服务端真值直播判定: 新鲜度门禁 AND 服务端选中的 slot 存活(alive)。
     */
    static boolean isLive() {
        // alive is not cleared on failed polls; the freshness gate is what turns a stale true into
        // not live.
        return isFresh() && alive;
    }

    /**
     * 启动服务端真值轮询。幂等。1.5s 后每 15s 拉取一次真值。
     */
    static void start(Context context) {
        if (executor != null) {
            return;
        }
        Context ctx = context.getApplicationContext();
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        executor = ses;

        ses.scheduleWithFixedDelay(
                () -> {
                    try {
                        poll(ctx, ses);
                    } catch (Throwable t) {
                        Log.w("ServerLiveTruth", "服务端真值轮询异常: " + t.getMessage());
                    }
                },
                INITIAL_DELAY_MS, POLL_MS, TimeUnit.MILLISECONDS);
        Log.i("ServerLiveTruth", "服务端真值轮询已启动(" + (POLL_MS / 1000) + "s)");
    }

    /**
     * 停止真值轮询。幂等。重置状态让 {@link #isLive()} 归 false。
     */
    static void stop() {
        ScheduledExecutorService ses = executor;
        executor = null;
        if (ses != null) ses.shutdownNow();
        // Zeroing the poll time makes isFresh, and so isLive, false at once, without waiting for
        // the 45 s gate.
        lastPollMillis = 0L;
        alive = false;
        liveOffset = 0L;
    }

    private static void poll(Context context, ScheduledExecutorService ownedSes) {
        // executor 已换代(stop→重建)时跳过, 避免旧轮询写入新状态
        if (executor != ownedSes) return;
        String[] conn = AudioPlaybackService.loadSavedConnection(context);
        if (conn == null) return;

        String base = conn[0].replaceAll("/+$", "");
        String deviceId = AudioPlaybackService.resolveDeviceId(context);
        Request request = new Request.Builder()
                .url(base + "/api/me/sessions")
                .addHeader("X-Merchant-Id", conn[1])
                .addHeader("X-Merchant-Key", conn[2])
                .addHeader("X-Device-Id", deviceId)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w("ServerLiveTruth", "服务端真值轮询失败: HTTP " + response.code());
                return;
            }
            JSONObject json = new JSONObject(response.body().string());
            // Missing fields fall back to server_ts 0, slot 0 and legacy false rather than failing
            // the poll.
            double serverTs = json.optDouble("server_ts", 0);
            int currentSlotId = json.optInt("current_slot_id", 0);
            boolean legacy = json.optBoolean("legacy", false);

            // 构建候选列表
            List<LiveStateUtils.Candidate> candidates = new ArrayList<>();
            JSONArray sessionsArr = json.optJSONArray("sessions");
            if (sessionsArr != null) {
                for (int i = 0; i < sessionsArr.length(); i++) {
                    JSONObject s = sessionsArr.optJSONObject(i);
                    // Entries that are not objects are skipped; missing session fields become slot
                    // 0, not alive, and started_at 0.
                    if (s == null) continue;
                    candidates.add(new LiveStateUtils.Candidate(
                            s.optInt("slot_id", 0),
                            s.optBoolean("alive", false),
                            s.optDouble("started_at", 0)));
                }
            }

            int idx = LiveStateUtils.pickCandidate(candidates, currentSlotId, legacy);
            // A negative index means no candidate was picked; the offset is then 0 and alive is
            // false.
            LiveStateUtils.Candidate picked = idx >= 0 ? candidates.get(idx) : null;

            long now = System.currentTimeMillis();
            long offset = picked == null
                    ? 0L : LiveStateUtils.computeOffsetMillis(picked.startedAtSec, serverTs, now);
            // 写入前再查一次, 防止请求期间 stop()/start() 已换代
            if (executor != ownedSes) return;
            liveOffset = offset;
            alive = picked != null && picked.primary;
            // All three fields share one now value, and the poll time is written last.
            lastPollMillis = now;
        } catch (Exception e) {
            Log.w("ServerLiveTruth", "服务端真值请求异常: " + e.getMessage());
        }
    }
}
