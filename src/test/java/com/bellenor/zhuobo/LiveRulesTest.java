/*
 * Plain JUnit checks of the pure rules in LiveStateUtils and LiveStatusText: choosing a candidate
 * index, clamping offsets and elapsed time at zero, and formatting the overlay title.
 */
package com.bellenor.zhuobo;

import static org.junit.Assert.assertEquals;

import com.bellenor.zhuobo.LiveStateUtils.Candidate;
import com.bellenor.zhuobo.LiveStateUtils.LiveState;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** 选 slot、直播偏移与状态标题的规则。 */
public class LiveRulesTest {

    @Test
    public void pickCandidatePrefersCurrentSlotThenDefaults() {
        // Index 1 is null and must be skipped; slot 2 appears at indexes 2, 4 and 5, and only
        // index 4 carries true.
        List<Candidate> list = Arrays.asList(
                new Candidate(0, false, 1), null, new Candidate(2, false, 2),
                new Candidate(0, true, 3), new Candidate(2, true, 4), new Candidate(2, false, 5));
        // Among the slot-2 entries, the one with true wins. Results are list indexes: index 0
        // returns 0 below even though its third value is 1.
        assertEquals(4, LiveStateUtils.pickCandidate(list, 2, true));
        assertEquals(2, LiveStateUtils.pickCandidate(list.subList(0, 4), 2, false));
        // 指定 slot 不在列表中：仅 legacy 时回落默认项，首选项优先
        assertEquals(3, LiveStateUtils.pickCandidate(list, 7, true));
        assertEquals(0, LiveStateUtils.pickCandidate(list.subList(0, 3), 0, true));
        // Without the flag, an absent slot has no fallback and gives -1, as a null list does.
        assertEquals(-1, LiveStateUtils.pickCandidate(list, 7, false));
        assertEquals(-1, LiveStateUtils.pickCandidate(null, 2, true));
    }

    @Test
    public void offsetAndElapsedNeverGoNegative() {
        assertEquals(3_000L, LiveStateUtils.computeOffsetMillis(2.5, 1000, 1_000_500));
        // An offset that would be negative is clamped to 0, and a first argument of 0 gives 0 too.
        assertEquals(0L, LiveStateUtils.computeOffsetMillis(2.5, 2000, 1_000_500));
        assertEquals(0L, LiveStateUtils.computeOffsetMillis(0, 1000, 1_000_500));
        assertEquals(500L, LiveStateUtils.elapsedSince(true, 1_000, 1_500));
        assertEquals(0L, LiveStateUtils.elapsedSince(true, 2_000, 1_500));
        assertEquals(0L, LiveStateUtils.elapsedSince(false, 1_000, 1_500));
    }

    @Test
    public void titleShowsDurationOnlyWhileLiveAndMatched() {
        // 3_765_999 ms truncates to 3765 s, which is 1 h 2 min 45 s.
        assertEquals("1:02:45", LiveStatusText.formatDuration(3_765_999));
        // 83_000 ms is 1 min 23 s and is shown as 01:23; a zero offset leaves the duration out.
        assertEquals("🎙 得招数字人 · ● AI 直播中 · 已播 01:23\n点此展开",
                LiveStatusText.buildTitle(LiveState.LIVE, 83_000, false));
        assertEquals("🎙 得招数字人 · ● AI 直播中\n点此展开",
                LiveStatusText.buildTitle(LiveState.LIVE, 0, false));
        // 房间不匹配只在直播中替换标签
        assertEquals("🎙 得招数字人 · ○ AI 连接中…\n点此展开",
                LiveStatusText.buildTitle(LiveState.CONNECTING, 83_000, true));
        assertEquals(LiveState.LIVE, LiveStateUtils.resolveState(true, true, true));
        assertEquals(LiveState.DOWN, LiveStateUtils.resolveState(false, true, true));
        assertEquals(LiveState.DOWN, LiveStateUtils.resolveState(false, false, false));
    }
}
