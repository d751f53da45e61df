/*
 * Shares one timestamp of the latest report the server dropped. recordResult sets or clears it
 * under a lock, and isRecent reads it without the lock to test for a drop within the last 60
 * seconds.
 */
package com.bellenor.zhuobo;

/**
 * 上报结果门控：记录最近一次上报被服务端丢弃（dropped）的时间，
 * 60 秒内有丢弃即视为本机所在房间与绑定房间不符。
 */
abstract class BulletReportGate {
    /** 最近一次上报被服务端丢弃的时间；0 表示无。 */
    private static volatile long lastDroppedMillis = 0L;

    /** 丢弃记录的有效时间窗。 */
    private static final long DROP_WINDOW_MS = 60_000L;

    /** type 为 5、6 的上报成败不计入门控。 */
    static boolean isCountableType(String wireType) {
        return wireType != null && !"5".equals(wireType) && !"6".equals(wireType);
    }

    /** 时间窗内是否有上报被丢弃。 */
    static boolean isRecent(long nowMillis) {
        long last = lastDroppedMillis;
        return last > 0L && nowMillis - last <= DROP_WINDOW_MS;
    }

    /**
     * 记录一次上报结果：被丢弃时记下时间；未被丢弃时清除不晚于本次的丢弃记录。
     */
    static synchronized void recordResult(long nowMillis, boolean dropped) {
        if (dropped) {
            lastDroppedMillis = nowMillis;
        } else if (nowMillis >= lastDroppedMillis) {
            lastDroppedMillis = 0L;
        }
    }
}
