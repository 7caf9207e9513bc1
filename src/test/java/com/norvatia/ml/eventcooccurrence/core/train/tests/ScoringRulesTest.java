/*
 * Calls the scoring classes directly instead of going through training: the executor over two
 * firing lists, the Instantaneous kernel and its Simpson integration, AOI buffering, IOU, DTW
 * distances and hour differences, and windows built from clear events. firing() and span() build
 * inputs from offsets of DAY, with severity 3 for every firing.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

import static com.norvatia.ml.eventcooccurrence.core.Fixtures.DAY;
import static com.norvatia.ml.eventcooccurrence.core.Fixtures.event;
import static com.norvatia.ml.eventcooccurrence.core.Fixtures.scorer;
import static com.norvatia.ml.eventcooccurrence.core.Fixtures.windows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.eventcooccurrence.core.Fixtures.Scorer;
import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventCooccurrenceData;
import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScoringRulesTest {

    private static List<Pair<Long, Integer>> firing(long... offsets) {
        List<Pair<Long, Integer>> pairs = new ArrayList<>();
        for (long offset : offsets) {
            pairs.add(new Pair<>(DAY + offset, 3));
        }
        return pairs;
    }

    private static Pair<Long, Long> span(long start, long end) {
        return new Pair<>(start, end);
    }

    @Test
    void executorScoresOnePairWithClosestPairs() throws Exception {
        // The first metric fires at 0 and 1200 and the second at 60 and 1500.
        EventCooccurrenceTestData data = new EventCooccurrenceTestData(firing(0, 1200), firing(60, 1500), null, null, false);
        Scorer scorer = scorer(EventCooccurrenceTests.INSTANTANEOUS);
        scorer.closestPair = true;

        EventCooccurrenceTestResult all = new EventCooccurrenceTestExecutor(data, scorer).runTests(scorer.weights)
                .get(EventCooccurrenceTests.INSTANTANEOUS);
        assertTrue(all.getScore() > 0.3 && all.getScore() < 0.7, "score " + all.getScore());
        // 1500 is exactly the allowed five minutes from 1200, and the limit is inclusive.
        assertEquals(Map.of(DAY, List.of(DAY + 60), DAY + 1200, List.of(DAY + 1500)), all.getClosestPairs());

        // Only the first bursts overlap above the mean of the overlap curve.
        scorer.onlyOverlapped = true;
        EventCooccurrenceTestResult overlapped = new EventCooccurrenceTestExecutor(data, scorer).runTests(scorer.weights)
                .get(EventCooccurrenceTests.INSTANTANEOUS);
        assertEquals(Map.of(DAY, List.of(DAY + 60)), overlapped.getClosestPairs());
        // onlyOverlapped narrows the closest pairs but leaves the score unchanged.
        assertEquals(all.getScore(), overlapped.getScore());
    }

    @Test
    void instantaneousKernelWidensWithSigma() throws Exception {
        Scorer narrow = scorer(EventCooccurrenceTests.INSTANTANEOUS);
        narrow.sigma = 90;
        Scorer wide = scorer(EventCooccurrenceTests.INSTANTANEOUS);
        wide.sigma = 120;
        List<Long> first = List.of(1700000040L);
        // The two events are 120 seconds apart; the wider sigma scores them higher.
        List<Long> second = List.of(1700000160L);

        double narrowScore = new Instantaneous(first, second, narrow).test().getScore();
        assertEquals(0.8723710860456176, narrowScore, 1e-9);
        assertTrue(new Instantaneous(first, second, wide).test().getScore() > narrowScore);
        // Both in one minute: a full score without integrating.
        assertEquals(1.0, new Instantaneous(List.of(DAY + 5), List.of(DAY + 50), narrow).test().getScore());
    }

    @Test
    void aoiBuffersTheWindowThatEndsFirst() {
        Scorer scorer = scorer(EventCooccurrenceTests.AOI);
        // The spans overlap by 300 seconds, over the shorter span of 600, giving 0.5. A 5-minute
        // buffer stretches [0,600] to 900, so the overlap [300,900] = 600 is divided by 900,
        // whichever argument comes first.
        assertEquals(0.5, new AOI(span(0, 600), span(300, 1500), scorer).test().getScore());
        scorer.bufferMinutes = 5;
        assertEquals(600 / 900.0, new AOI(span(0, 600), span(300, 1500), scorer).test().getScore(), 1e-12);
        assertEquals(600 / 900.0, new AOI(span(300, 1500), span(0, 600), scorer).test().getScore(), 1e-12);
        // Equal ends: no buffer on either.
        assertEquals(1.0, new AOI(span(0, 600), span(300, 600), scorer).test().getScore());
    }

    @Test
    void iouOfOverlappingDisjointAndZeroLengthSpans() {
        // [0,10] and [5,15] overlap by 5 over a union of 15. Disjoint spans score 0, and so do two
        // zero-length spans.
        assertEquals(1 / 3.0, new IOU(span(0, 10), span(5, 15)).test().getScore(), 1e-12);
        assertEquals(0.0, new IOU(span(0, 10), span(20, 30)).test().getScore());
        assertEquals(0.0, new IOU(span(5, 5), span(5, 5)).test().getScore());
    }

    @Test
    void dtwWarpDistanceAndHourDifference() {
        // Warping aligns the shifted ones; only the last 0 against 1 costs.
        assertEquals(1.0, DTW.dynamicTimeWarp(List.of(0, 1, 1, 0), List.of(0, 0, 1, 1)));
        // The series may differ in length.
        assertEquals(1.0, DTW.dynamicTimeWarp(List.of(1, 0, 1), List.of(1, 1)));
        // The normalized score is 1 minus the distance over the series length: 1 - 1/4 = 0.75.
        assertEquals(0.75, DTW.normalizeDistanceScore(1.0, List.of(0, 1, 1, 0)));
        // Only whole hours count (5400 seconds gives 1), and the argument order does not matter.
        assertEquals(1, DTW.calcHourDiff(0, 5400));
        assertEquals(2, DTW.calcHourDiff(7200, 0));
    }

    @Test
    void simpsonsRuleForOddAndEvenPointCounts() throws Exception {
        // Exact for a parabola: the integral of x^2 from 0 to 120.
        assertEquals(576000.0, Instantaneous.simpsonsRule(new double[] { 0, 3600, 14400 }, new long[] { 0, 60, 120 }, 1, "avg"), 1e-6);
        double[] y = { 0, 1, 0, 1 };
        long[] x = { 0, 1, 2, 3 };
        // With four points, "first" applies Simpson to [0,1,2] (4/3) and a trapezoid to [2,3]
        // (0.5). "last" uses a trapezoid on [0,1] and Simpson on [1,2,3] (2/3), and "avg" takes
        // the mean of the two, 1.5.
        assertEquals(4 / 3.0 + 0.5, Instantaneous.simpsonsRule(y, x, 1, "first"), 1e-12);
        assertEquals(0.5 + 2 / 3.0, Instantaneous.simpsonsRule(y, x, 1, "last"), 1e-12);
        assertEquals(1.5, Instantaneous.simpsonsRule(y, x, 1, "avg"), 1e-12);
        // Any mode other than first, last or avg is refused with INVALID_DATA, and so is a single
        // point.
        assertEquals(ResponseCode.INVALID_DATA, assertThrows(EventCooccurrenceException.class,
                () -> Instantaneous.simpsonsRule(y, x, 1, "middle")).getResponseCode());
        assertThrows(EventCooccurrenceException.class, () -> Instantaneous.simpsonsRule(new double[] { 1 }, null, 1, "avg"));
    }

    @Test
    void windowsFromClearEvents() throws Exception {
        long day2 = 86400;
        long day3 = 2 * 86400;
        long first = DAY + 100;
        long last = DAY + day3 + 7200;
        EventCooccurrenceData data = new EventCooccurrenceData(List.of(
                event("a", 1000, 5), event("a", 2000, 3), event("a", 3000, 3), event("a", 4000, 5), event("a", 5000, 5),
                event("a", 6000, 2), event("b", 500, 5), event("b", 900, 5), event("a", day2 + 600, 5),
                event("a", day2 + 3600, 3), event("a", day3 + 3600, 3)), first, last);
        // Windows are keyed by metric label and then by day number starting at 1. A day closes at
        // its last second (DAY+86399), and the final day closes at the dataset's last timestamp.
        Map<Integer, Map<Integer, List<Pair<Long, Long>>>> windows = EventCooccurrenceTestData.precomputeMetricWindows(data, 2, List.of(0, 1));

        Map<Integer, List<Pair<Long, Long>>> a = windows.get(0);
        // Day 1 starts at the dataset's first timestamp: a leading clear event closes a window from
        // there, 2000 and 3000 merge up to the clear at 4000, the clear at 5000 adds nothing and 6000
        // stays open to the day's end.
        assertEquals(List.of(List.of(first, DAY + 1000), List.of(DAY + 2000, DAY + 4000), List.of(DAY + 6000, DAY + 86399)),
                windows(a.get(1)));
        // On day 2, the clear at 600 closes a window opened at the day's start, and the firing at
        // 3600 stays open to the day's end.
        assertEquals(List.of(List.of(DAY + day2, DAY + day2 + 600), List.of(DAY + day2 + 3600, DAY + day3 - 1)), windows(a.get(2)));
        assertEquals(List.of(List.of(DAY + day3 + 3600, last)), windows(a.get(3)));
        // A day of only clear events: one window up to the first of them; days without events are empty.
        Map<Integer, List<Pair<Long, Long>>> b = windows.get(1);
        assertEquals(List.of(List.of(first, DAY + 500)), windows(b.get(1)));
        // b has no events on days 2 and 3 and gets empty lists, but all three days are still
        // present.
        assertEquals(List.of(), b.get(2));
        assertEquals(3, b.size());
    }
}
