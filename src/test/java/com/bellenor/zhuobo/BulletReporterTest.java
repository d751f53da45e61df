/*
 * Robolectric tests that point the shared BulletReporter at a MockWebServer. They check the posted
 * body and headers, de-duplication by type, and how a dropped answer sets or clears
 * BulletReportGate. They also check the retry after a server error and the throttled default
 * report.
 */
package com.bellenor.zhuobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 弹幕上报：发什么、去重、dropped 回体进门控、失败重试。 */
@RunWith(RobolectricTestRunner.class)
public class BulletReporterTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * The reporter is a single shared instance, so remembered submissions carry over between
     * tests; System.nanoTime in each content keeps it unique.
     */
    private final BulletReporter reporter = BulletReporter.getInstance();
    private String base;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The base ends in a doubled slash, yet nextPost expects /api/socket/httpapi/bullet, so
        // the reporter must join paths without doubling the slash.
        base = server.url("/api//").toString();
        // Resets the static gate so that an earlier test's dropped answer does not leak into this
        // one.
        BulletReportGate.recordResult(System.currentTimeMillis(), false);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private boolean submit(int type, String content, String answer) {
        // The answer is queued before submitting so that the post finds it waiting.
        server.enqueue(new MockResponse().setBody(answer));
        // With the fourth argument null, the body's live_id is m1, the merchant id; the null
        // eighth argument gives an empty ext, as the first test asserts.
        return reporter.submitBullet(base, "m1", "k1", null, type, content, "nick", null, "主播");
    }

    private JSONObject nextPost() throws Exception {
        RecordedRequest request = server.takeRequest(3, TimeUnit.SECONDS);
        assertEquals("/api/socket/httpapi/bullet", request.getPath());
        assertEquals("m1", request.getHeader("X-Merchant-Id"));
        assertEquals("k1", request.getHeader("X-Merchant-Key"));
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        return new JSONObject(request.getBody().readUtf8());
    }

    private static void awaitGate(boolean recent) throws Exception {
        // Polls because the gate changes only after the reporter has handled the answer.
        LiveServicesTest.await(() -> BulletReportGate.isRecent(System.currentTimeMillis()) == recent, 3000);
    }

    @Test
    public void postsBulletOnceWithinThreeMinutes() throws Exception {
        String content = "你好 " + System.nanoTime();
        assertTrue(submit(3, content, "{}"));
        JSONObject body = nextPost();
        assertEquals("3", body.getString("type"));
        assertEquals(content, body.getString("content"));
        assertEquals("nick", body.getString("nickname"));
        assertEquals("m1", body.getString("live_id"));
        assertEquals("", body.getString("ext"));
        assertEquals("主播", body.getString("host_nick"));

        // The same type 3 content sent again within the window is refused, and nothing reaches the
        // server within 500 ms.
        assertFalse(submit(3, content, "{}"));
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        // type 6 不去重
        assertTrue(submit(6, content, "{}"));
        assertTrue(submit(6, content, "{}"));
        assertEquals("6", nextPost().getString("type"));
        assertEquals("6", nextPost().getString("type"));
        // 缺商户信息不发
        assertFalse(reporter.submitBullet(base, "m1", "", null, 1, content, "", "", ""));
    }

    @Test
    public void droppedAnswerFeedsGateForCountableTypesOnly() throws Exception {
        submit(6, "six " + System.nanoTime(), "{\"dropped\":\"room\"}");
        nextPost();
        // A negative check needs a pause; a dropped answer for type 6 must leave the gate off.
        Thread.sleep(500);
        assertFalse(BulletReportGate.isRecent(System.currentTimeMillis()));

        submit(1, "one " + System.nanoTime(), "{\"dropped\":\"room\"}");
        nextPost();
        // Type 1 counts, so its dropped answer turns the gate on.
        awaitGate(true);

        // 一次未被丢弃的上报清掉门控
        submit(2, "two " + System.nanoTime(), "{\"ok\":true}");
        nextPost();
        awaitGate(false);
    }

    @Test
    public void failedPostIsRetried() throws Exception {
        // The queue holds a 500 for the first post and, through submit, an empty object for the
        // retry.
        server.enqueue(new MockResponse().setResponseCode(500));
        String content = "retry " + System.nanoTime();
        assertTrue(submit(4, content, "{}"));
        assertEquals(content, nextPost().getString("content"));
        // The second request carries the same content, which shows that the failed post was
        // resent.
        RecordedRequest retry = server.takeRequest(8, TimeUnit.SECONDS);
        assertEquals(content, new JSONObject(retry.getBody().readUtf8()).getString("content"));
    }

    @Test
    public void defaultReportAtMostEveryThirtySeconds() throws Exception {
        // 缺密钥的调用不占用 30s 窗口
        reporter.reportIfDue(base, "m1", null, "room-1", "主播");
        server.enqueue(new MockResponse().setBody("{}"));
        // Only this call, which has a key, opens the 30-second window.
        reporter.reportIfDue(base, "m1", "k1", "room-1", "主播");
        JSONObject body = nextPost();
        assertEquals("5", body.getString("type"));
        assertEquals("", body.getString("content"));
        assertEquals("room-1", body.getString("live_id"));

        // Called again at once, inside the window, it sends nothing.
        reporter.reportIfDue(base, "m1", "k1", "room-1", "主播");
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}
