/*
 * Scores two metrics' clear-event windows by averaging, over days, the mean
 * intersection-over-union of their overlapping windows. test walks the union of both maps' day
 * indexes. It counts a day when either metric has windows on it, but scores the day through
 * getScoreForADay only when both do. A day on which just one metric is active therefore lowers the
 * average by adding zero.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IOUWithClearEvents implements EventCooccurenceTest {
    private Map<Integer, List<Pair<Long, Long>>> firstMetricWindowsMap;
    private Map<Integer, List<Pair<Long, Long>>> secondMetricWindowsMap;

    public IOUWithClearEvents(Map<Integer, List<Pair<Long, Long>>> firstMetricWindowsMap, Map<Integer, List<Pair<Long, Long>>> secondMetricWindowsMap) {
        this.firstMetricWindowsMap = firstMetricWindowsMap;
        this.secondMetricWindowsMap = secondMetricWindowsMap;
    }

    @Override
    public EventCooccurrenceTests getTestType() {
        return EventCooccurrenceTests.IOU_CLEAR_EVENTS;
    }

    @Override
    public EventCooccurrenceTestResult test() {
        EventCooccurrenceTestResult resultIOUClear = new EventCooccurrenceTestResult();
        // An empty map on either side scores 0.0 before any day is examined.
        if (firstMetricWindowsMap.isEmpty() || secondMetricWindowsMap.isEmpty()) {
            resultIOUClear.setScore(0.0);
            return resultIOUClear;
        }

        double totalScore = 0.0;
        int dayCount = 0;
        Set<Integer> allDays = new HashSet<>();
        allDays.addAll(firstMetricWindowsMap.keySet());
        allDays.addAll(secondMetricWindowsMap.keySet());

        for (int day : allDays) {
            // take all windows
            List<Pair<Long, Long>> firstWindows = firstMetricWindowsMap.getOrDefault(day, Collections.emptyList());
            List<Pair<Long, Long>> secondWindows = secondMetricWindowsMap.getOrDefault(day, Collections.emptyList());

            // only count day if either metric has windows on that day
            if (!firstWindows.isEmpty() || !secondWindows.isEmpty()) {
                dayCount++;
            }

            // ignore days where either metric has no windows
            if (!firstWindows.isEmpty() && !secondWindows.isEmpty()) {
                totalScore += getScoreForADay(firstMetricWindowsMap.get(day), secondMetricWindowsMap.get(day));
            }

        }

        // Example: day 1 with (0,10) against (5,20) scores 0.25, day 2 with (0,10) against no
        // windows adds nothing but is counted, and day 3, empty for both, is not counted. The
        // result is 0.25 / 2 = 0.125.
        double finalScore = dayCount > 0 ? totalScore / dayCount : 0.0; // Avoid division by zero if no valid days exist

        resultIOUClear.setScore(finalScore);
        return resultIOUClear;
    }

    private double getScoreForADay(List<Pair<Long, Long>> firstWindowsInADay, List<Pair<Long, Long>> secondWindowsInADay) {
        // The shorter list drives the outer loop. Because IOU is symmetric and every pair is still
        // visited, this changes only the loop order, not the result.
        List<Pair<Long, Long>> firstList = firstWindowsInADay.size() <= secondWindowsInADay.size() ? firstWindowsInADay : secondWindowsInADay;
        List<Pair<Long, Long>> secondList = firstWindowsInADay.size() <= secondWindowsInADay.size() ? secondWindowsInADay : firstWindowsInADay;

        double totalIouScore = 0.0;
        int validComparisons = 0;

        for (Pair<Long, Long> firstWindow : firstList) {
            for (Pair<Long, Long> secondWindow : secondList) {

                // we only want intersecting windows
                if (firstWindow.getValue0() < secondWindow.getValue1() && secondWindow.getValue0() < firstWindow.getValue1()) {
                    double iou = new IOU(firstWindow, secondWindow).test().getScore();
                    totalIouScore += iou;
                    validComparisons++;
                }
            }
        }
        // The day's score is the mean over overlapping pairs only. Non-overlapping pairs add
        // neither score nor count, and a day with no overlap scores 0.0.
        return validComparisons > 0 ? totalIouScore / validComparisons : 0.0;
    }

}
