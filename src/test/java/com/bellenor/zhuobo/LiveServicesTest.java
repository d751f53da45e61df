/*
 * Runs the audio and overlay services as Robolectric creates them, with a MockWebServer standing
 * in for the merchant backend, and checks the overlay bar text that results. The dispatcher routes
 * each request by path: sessions requests get whatever JSON is currently in `sessions`, billing
 * requests get a fixed stop reason, and every other path gets a room-mismatch drop. Each request
 * is also queued so a test can block until the service has really called. setUp saves a connection
 * to the mock server and turns auto-play on before any service is built, so each test only sets
 * `sessions` and then creates services.
 */
package com.bellenor.zhuobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 直播真值、悬浮条与停播原因：服务像 Android 那样被创建，MockWebServer 充当商户服务端。 */
@RunWith(RobolectricTestRunner.class)
public class LiveServicesTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Each queue collects every request seen for one path, so a test can poll with a timeout until
     * the service has made that call.
     */
    private final BlockingQueue<RecordedRequest> sessionCalls = new LinkedBlockingQueue<>();
    private final BlockingQueue<RecordedRequest> billingCalls = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread writes it while the dispatcher reads it on the server's own
     * thread; it stays "{}" until a test sets it.
     */
    private volatile String sessions = "{}";
    private ServiceController<AudioPlaybackService> audio;
    private ServiceController<StatusOverlayService> overlay;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/api/me/sessions")) {
                    sessionCalls.add(request);
                    return new MockResponse().setBody(sessions);
                }
                if (path.equals("/api/me/billing")) {
                    billingCalls.add(request);
                    return new MockResponse().setBody("{\"last_stop_reason\":\"余额不足\"}");
                }
                // The bullet test relies on this body: it has the submission answered with a
                // room-mismatch drop.
                return new MockResponse().setBody("{\"dropped\":\"room mismatch\"}");
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // server.url("/") gives the mock server's base URL with a trailing slash, so the services
        // talk to this server with merchant m1 and key k1.
        AudioPlaybackService.saveConnection(context, server.url("/").toString(), "m1", "k1");
        AudioPlaybackService.setAutoPlay(context, true);
    }

    @After
    public void tearDown() throws Exception {
        if (overlay != null) overlay.destroy();
        if (audio != null) audio.destroy();
        // BulletReportGate is reached only through static calls, so its state outlives a single
        // test; recording a false result here overwrites what the bullet test left behind.
        BulletReportGate.recordResult(System.currentTimeMillis(), false);
        server.shutdown();
    }

    /**
     * Times are epoch seconds relative to now: slot 1 is always dead and started 900 s ago, while
     * slot 2 has the given alive flag. For example, (2, true, 125) makes slot 2 current and live,
     * started 125 s before server_ts. Locale.US keeps '.' as the decimal separator.
     */
    private String sessionsJson(int currentSlot, boolean alive, double startedAgoSec) {
        double now = System.currentTimeMillis() / 1000.0;
        return String.format(Locale.US, "{\"server_ts\":%.3f,\"current_slot_id\":%d,\"legacy\":false,"
                + "\"sessions\":[{\"slot_id\":1,\"alive\":false,\"started_at\":%.3f},"
                + "{\"slot_id\":2,\"alive\":%b,\"started_at\":%.3f}]}",
                now, currentSlot, now - 900, alive, now - startedAgoSec);
    }

    private String barText() {
        // Advancing the main looper by 1 s runs the overlay's queued updates, so the text that
        // follows is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return overlay.get().bar.getText().toString();
    }

    /**
     * Polls every 100 ms until the condition holds or the deadline passes, then checks it once
     * more, so a timeout fails with the message instead of returning quietly.
     */
    static void await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.call() && System.currentTimeMillis() < deadline) Thread.sleep(100);
        assertTrue("condition not met in " + timeoutMs + " ms", condition.call());
    }

    @Test
    public void liveTruthDrivesStatusBar() throws Exception {
        sessions = sessionsJson(2, true, 125);
        overlay = Robolectric.buildService(StatusOverlayService.class).create();
        // With no audio service yet, the bar reports the AI as not running.
        assertEquals("🎙 得招数字人 · ○ AI 未运行\n点此展开", barText());

        audio = Robolectric.buildService(AudioPlaybackService.class).create();
        assertEquals("🎙 得招数字人 · ○ AI 连接中…\n点此展开", barText());

        // Waits up to 5 s for the first sessions poll; its headers must carry the saved merchant
        // id and key plus this device's id.
        RecordedRequest poll = sessionCalls.poll(5, TimeUnit.SECONDS);
        assertEquals("m1", poll.getHeader("X-Merchant-Id"));
        assertEquals("k1", poll.getHeader("X-Merchant-Key"));
        assertEquals(AudioPlaybackService.resolveDeviceId(context), poll.getHeader("X-Device-Id"));
        await(AudioPlaybackService::isLive, 3000);
        long offset = ServerLiveTruth.getLiveOffset();
        // The 125–135 s window allows for time passing between building the JSON and reading the
        // offset.
        assertTrue("offset " + offset, offset >= 125_000 && offset < 135_000);
        // 125 s elapsed is 2 minutes and a few seconds, hence "已播 02:".
        assertTrue(barText().startsWith("🎙 得招数字人 · ● AI 直播中 · 已播 02:"));

        // 服务端判弹幕房间不符 → 悬浮条换成房间不匹配
        BulletReporter.getInstance().submitBullet(server.url("/").toString(), "m1", "k1", "room-9",
                1, "hi " + System.nanoTime(), "nick", "", "host");
        // Waits until the gate records a recent report, which shows the submission has been
        // answered.
        await(() -> BulletReportGate.isRecent(System.currentTimeMillis()), 3000);
        assertEquals("🎙 得招数字人 · ⚠ 房间不匹配，弹幕已丢弃\n点此展开", barText());
    }

    @Test
    public void stoppedStreamShowsServerReason() throws Exception {
        // 当前 slot 已停：不在直播，自动接单开着
        sessions = sessionsJson(2, false, 300);
        audio = Robolectric.buildService(AudioPlaybackService.class).create();
        overlay = Robolectric.buildService(StatusOverlayService.class).create();

        // 第二次巡检约在启动后 70s
        RecordedRequest billing = billingCalls.poll(90, TimeUnit.SECONDS);
        // The billing check sends the same saved merchant key.
        assertEquals("k1", billing.getHeader("X-Merchant-Key"));
        await(() -> !BillingWatch.getStopReason().isEmpty(), 3000);
        // The first line stays "connecting" because the current slot is not alive, and the stop
        // reason from billing is added as a third line.
        assertEquals("🎙 得招数字人 · ○ AI 连接中…\n点此展开\n⚠ 已停播：余额不足", barText());
        assertFalse(AudioPlaybackService.isLive());
    }
}
