/*
 * Scores how much two time windows overlap as intersection over union, with each window given as a
 * (start, end) pair. The clear-event variant reuses it for each overlapping window pair.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;

public class IOU implements EventCooccurenceTest {
    private Pair<Long, Long> firstMetricWindow;
    private Pair<Long, Long> secondMetricWindow;

    public IOU(Pair<Long, Long> firstMetricWindow, Pair<Long, Long> secondMetricWindow) {
        this.firstMetricWindow = firstMetricWindow;
        this.secondMetricWindow = secondMetricWindow;
    }

    @Override
    public EventCooccurrenceTests getTestType() {
        return EventCooccurrenceTests.IOU;
    }


    @Override
    public EventCooccurrenceTestResult test() {
        long firstStart = firstMetricWindow.getValue0();
        long firstEnd = firstMetricWindow.getValue1();
        long secondStart = secondMetricWindow.getValue0();
        long secondEnd = secondMetricWindow.getValue1();

        long intersectionStart = Math.max(firstStart, secondStart);
        long intersectionEnd = Math.min(firstEnd, secondEnd);
        // Disjoint windows, or windows that merely touch, give zero intersection.
        long intersection = Math.max(0, intersectionEnd - intersectionStart);

        long firstDuration = firstEnd - firstStart;
        long secondDuration = secondEnd - secondStart;
        long union = (firstDuration + secondDuration) - intersection;

        EventCooccurrenceTestResult resIOU = new EventCooccurrenceTestResult();
        // Example: (0,10) and (5,20) give intersection 5 and union 10 + 15 - 5 = 20, so the score
        // is 0.25. When both windows have zero length the union is 0, and the score is 0.0 instead
        // of a division by zero.
        resIOU.setScore(union > 0 ? (double) intersection / union : 0.0);
        return resIOU;
    }
}
