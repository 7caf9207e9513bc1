/*
 * Scores how two metrics' windows co-occur when the windows are grouped by a day key. For each day
 * on which both metrics have windows, every overlapping pair of windows is scored with AOI, and
 * those scores are averaged. The day averages are summed and divided by the number of days on
 * which either metric has any window. A day where only one metric has windows adds 0 to the sum
 * but still counts, so it pulls the mean down.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AOIWithClearEvents implements EventCooccurenceTest{
	
	private Map<Integer, List<Pair<Long, Long>>> firstMetricWindowsMap;
	private Map<Integer, List<Pair<Long, Long>>> secondMetricWindowsMap;
	
	private EventCooccurrenceScorer scorer;
		
	public AOIWithClearEvents(Map<Integer, List<Pair<Long, Long>>> firstMetricWindowsMap, Map<Integer, List<Pair<Long, Long>>> secondMetricWindowsMap, EventCooccurrenceScorer scorer) {
		this.firstMetricWindowsMap = firstMetricWindowsMap;
		this.secondMetricWindowsMap = secondMetricWindowsMap;
		this.scorer = scorer;
	}

	@Override
	public EventCooccurrenceTests getTestType() {
		return EventCooccurrenceTests.AOI_CLEAR_EVENTS;
	}

	@Override
	public EventCooccurrenceTestResult test() {
		EventCooccurrenceTestResult resultAOIClear = new EventCooccurrenceTestResult();
		// An empty map for either metric gives 0 without visiting any day.
		if(firstMetricWindowsMap.isEmpty() || secondMetricWindowsMap.isEmpty()) {
			resultAOIClear.setScore(0);	
			return resultAOIClear;
		}
		double totalScore = 0;
        int dayCount = 0;

        // Collect the days present in either map
        Set<Integer> allDays = new HashSet<Integer>();
        allDays.addAll(firstMetricWindowsMap.keySet());
        allDays.addAll(secondMetricWindowsMap.keySet());

        for (int day : allDays) {
            List<Pair<Long, Long>> firstWindows = firstMetricWindowsMap.getOrDefault(day, Collections.emptyList());
            List<Pair<Long, Long>> secondWindows = secondMetricWindowsMap.getOrDefault(day, Collections.emptyList());

            // A day key whose lists are both empty is not counted in the divisor.
            if (!firstWindows.isEmpty() || !secondWindows.isEmpty()) {
                dayCount++;
            }

            // Ignore if one of the events exists on this day while the other doesn't
            if (!firstWindows.isEmpty() && !secondWindows.isEmpty()) {
                totalScore += getScoreForADay(firstMetricWindowsMap.get(day), secondMetricWindowsMap.get(day));
            }
        }

        // E.g. two shared days scoring 0.8 and 0.4 plus one day with only the first metric give
        // (0.8 + 0.4) / 3 = 0.4.
        double finalScore = (dayCount > 0) ? totalScore / dayCount : 0.0;
        resultAOIClear.setScore(finalScore);
		return resultAOIClear;
	}
	
    /**
     * Averages the AOI score over every pair of windows that strictly overlap; a day with no such
     * pair scores 0.
     */
    private double getScoreForADay(List<Pair<Long, Long>> firstWindowsInADay, List<Pair<Long, Long>> secondWindowsInADay) {

    	// Iterate over the list that has the fewer elements
        List<Pair<Long, Long>> firstList = firstWindowsInADay.size() <= secondWindowsInADay.size() ? firstWindowsInADay : secondWindowsInADay;
        List<Pair<Long, Long>> secondList = firstWindowsInADay.size() <= secondWindowsInADay.size() ? secondWindowsInADay : firstWindowsInADay;

        double totalScore = 0.0;
        int validComparisonsForWindow = 0;

        // Which list is outer does not change the average, since every pair is visited once and
        // AOI treats its two windows alike.
        for (Pair<Long, Long> firstWindow : firstList) {
            // The overlap check uses the raw windows, so windows that only touch, or would overlap
            // only after AOI adds its buffer, are skipped.
            for (Pair<Long, Long> secondWindow : secondList) {
                // Check if the two windows overlap
                if (firstWindow.getValue0() < secondWindow.getValue1() && secondWindow.getValue0() < firstWindow.getValue1()) {
                    // Compute similarity score for the overlapping pair and add to the total score
                	
                	double score = new AOI(firstWindow, secondWindow, scorer).test().getScore();
                    totalScore += score;
                    validComparisonsForWindow++;
                }
            }
        }

		return validComparisonsForWindow > 0 ? (totalScore / validComparisonsForWindow) : 0.0;
	}
}
