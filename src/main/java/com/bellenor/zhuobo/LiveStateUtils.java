/*
 * Pure helpers for live-state decisions. They compute a clock offset from server timestamps and
 * elapsed playback time, choose one Candidate from a list by type and primary flag, and map three
 * connection flags to a LiveState. None of them keep state between calls.
 */
package com.bellenor.zhuobo;

import java.util.List;

/**
 * 直播状态相关纯函数工具，不依赖 Service / Context / Log。
 */
abstract class LiveStateUtils {

    /** 实时连接状态 */
    enum LiveState { LIVE, CONNECTING, DOWN }

    /**
     * 供 pickCandidate 使用的候选项。
     * type: 0=默认；primary=首选。
     */
    static final class Candidate {
        final int type;
        final boolean primary;
        final double startedAtSec;
        Candidate(int type, boolean primary, double startedAtSec) {
            this.type = type; this.primary = primary; this.startedAtSec = startedAtSec;
        }
    }

    /**
     * 两个参数都为正时返回 localTimeMs - serverTsSec*1000 + startedAtSec*1000，
     * 结果不为正或参数无效时返回 0。
     */
    static long computeOffsetMillis(double startedAtSec, double serverTsSec, long localTimeMs) {
        // Example: started at 2.5 s, server ts 1000 s, local 1,000,500 ms gives 500 + 2,500 =
        // 3,000 ms.
        if (startedAtSec <= 0 || serverTsSec <= 0) return 0L;
        // Math.round turns seconds into whole milliseconds before subtracting, so each fractional
        // timestamp loses less than 1 ms.
        long clockSkewMs = localTimeMs - Math.round(serverTsSec * 1000);
        long offsetMs = clockSkewMs + Math.round(startedAtSec * 1000);
        // If the local clock is far enough behind the server, the sum is negative and is clamped
        // to 0, the same value returned for invalid input.
        return offsetMs > 0 ? offsetMs : 0L;
    }

    /**
     * 播放中且有开始时间时返回已播时长，否则返回 0。
     */
    static long elapsedSince(boolean isPlaying, long liveStartTimeMs, long nowMs) {
        if (!isPlaying || liveStartTimeMs <= 0) return 0L;
        long elapsed = nowMs - liveStartTimeMs;
        // A start time later than nowMs also gives 0 rather than a negative duration.
        return elapsed > 0 ? elapsed : 0L;
    }

    /**
     * 从候选项中选出下标。
     * 优先顺序：preferredType 的首选项 → preferredType 的第一项 → 默认首选项 → 默认第一项。
     *
     * @param preferredType 优先 type；≤0 表示不指定
     * @param allowDefaultFallback 是否允许回落到 type=0 的默认项
     * @return 选中的下标，没有则为 -1
     */
    static int pickCandidate(List<Candidate> candidates,
                              int preferredType,
                              boolean allowDefaultFallback) {
        if (candidates == null || candidates.isEmpty()) return -1;

        int bestSpecificIdx = -1;
        int bestDefaultPrimaryIdx = -1;
        int bestDefaultSecondaryIdx = -1;

        // Example: for [type 0 primary, type 3, type 3 primary], preferredType 3 returns 2.
        // preferredType 4 with fallback allowed returns 0, and with fallback off it returns -1.
        for (int i = 0; i < candidates.size(); i++) {
            Candidate c = candidates.get(i);
            // Null entries are skipped but keep their index, so the returned index still matches
            // the caller's list.
            if (c == null) continue;
            // With preferredType 0 or less this branch never matches, so only type 0 defaults can
            // be chosen, and only when fallback is allowed.
            if (preferredType > 0 && c.type == preferredType) {
                if (c.primary) {
                    // 指定 type 的首选项直接返回
                    return i;
                }
                if (bestSpecificIdx < 0) bestSpecificIdx = i;
            } else if (allowDefaultFallback && c.type == 0) {
                if (c.primary) {
                    if (bestDefaultPrimaryIdx < 0) bestDefaultPrimaryIdx = i;
                } else {
                    if (bestDefaultSecondaryIdx < 0) bestDefaultSecondaryIdx = i;
                }
            }
        }

        if (bestSpecificIdx >= 0) return bestSpecificIdx;
        if (bestDefaultPrimaryIdx >= 0) return bestDefaultPrimaryIdx;
        if (bestDefaultSecondaryIdx >= 0) return bestDefaultSecondaryIdx;
        return -1;
    }

    /**
     * 连接状态判定：connected → LIVE；stopped → DOWN；connecting → CONNECTING；其余 DOWN。
     */
    static LiveState resolveState(boolean connected, boolean connecting, boolean stopped) {
        if (connected) return LiveState.LIVE;
        // stopped is checked before connecting, so a link flagged both stopped and connecting
        // reads as DOWN; connected outranks both.
        if (stopped) return LiveState.DOWN;
        if (connecting) return LiveState.CONNECTING;
        return LiveState.DOWN;
    }
}
