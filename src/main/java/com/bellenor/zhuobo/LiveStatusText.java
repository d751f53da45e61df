/*
 * Builds the two-line status title from a LiveState, the elapsed playback time and a room-mismatch
 * flag. It combines statusLabel with formatDuration.
 */
package com.bellenor.zhuobo;

import java.util.Locale;

/**
 * 状态标题格式的纯函数工具。
 *
 * 输出格式：
 *   🎙 得招数字人 · ● AI 直播中 · 已播 12:34
 *   🎙 得招数字人 · ⚠ 房间不匹配，弹幕已丢弃
 * 最后换行加上"点此展开"。
 */
abstract class LiveStatusText {

    static String statusLabel(LiveStateUtils.LiveState liveState,
                                        boolean roomMismatch) {
        // The mismatch warning replaces only the LIVE label; while connecting or down the flag has
        // no effect.
        if (roomMismatch && liveState == LiveStateUtils.LiveState.LIVE) {
            return "⚠ 房间不匹配，弹幕已丢弃";
        }
        switch (liveState) {
            case LIVE:
                return "● AI 直播中";
            case CONNECTING:
                return "○ AI 连接中…";
            default:
                return "○ AI 未运行";
        }
    }

    /** "01:23" / "1:02:45" —— 有小时才显示小时，分秒两位补零。 */
    static String formatDuration(long elapsedMs) {
        // Integer division drops the milliseconds; for example 3,765,999 ms is 3765 s, that is 1 h
        // 2 min 45 s, printed as 1:02:45.
        long totalSeconds = elapsedMs / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * 状态标题；房间不匹配时不显示已播时长。
     */
    static String buildTitle(LiveStateUtils.LiveState liveState,
                              long livePlaybackElapsedMs,
                              boolean roomMismatch) {
        StringBuilder sb = new StringBuilder();
        sb.append("🎙 得招数字人").append(" · ")
          .append(statusLabel(liveState, roomMismatch));

        // A zero or negative elapsed time leaves out the duration part entirely.
        if (!roomMismatch && liveState == LiveStateUtils.LiveState.LIVE && livePlaybackElapsedMs > 0) {
            sb.append(" · 已播 ").append(formatDuration(livePlaybackElapsedMs));
        }
        sb.append("\n点此展开");
        return sb.toString();
    }
}
