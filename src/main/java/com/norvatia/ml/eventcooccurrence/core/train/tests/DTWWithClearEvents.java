package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Like DTW, but each series is an active/clear state built from severities rather than plain
 * presence.
 */
public class DTWWithClearEvents implements EventCooccurenceTest {

	private List<Pair<Long, Integer>> timestampSeverityPairs1;
    private List<Pair<Long, Integer>> timestampSeverityPairs2;
    
    private EventCooccurrenceScorer scorer;
    
	public DTWWithClearEvents(List<Pair<Long, Integer>> timestampSeverityPairs1, List<Pair<Long, Integer>> timestampSeverityPairs2, EventCooccurrenceScorer scorer) {
		this.timestampSeverityPairs1 = timestampSeverityPairs1;
		this.timestampSeverityPairs2 = timestampSeverityPairs2;
		this.scorer = scorer;
	}
	
	@Override
	public EventCooccurrenceTests getTestType() {
		return EventCooccurrenceTests.DTW_CLEAR_EVENTS;
	}

	@Override
	public EventCooccurrenceTestResult test() {
		
		EventCooccurrenceTestResult resDTWClear = new EventCooccurrenceTestResult();
		if (timestampSeverityPairs1.isEmpty() || timestampSeverityPairs2.isEmpty()) {
			resDTWClear.setScore(0);
			return resDTWClear;
		}
		
		Set<Long> combinedTimestampSet = new HashSet<>();
		for (Pair<Long, Integer> pair : timestampSeverityPairs1) {
			combinedTimestampSet.add(pair.getValue0());
		}
		for (Pair<Long, Integer> pair : timestampSeverityPairs2) {
			combinedTimestampSet.add(pair.getValue0());
		}
		
		// Convert the set to a sorted list
		List<Long> combinedTimestamps = new ArrayList<>(combinedTimestampSet);
		// Sorting matters because the state carries forward in time order.
		Collections.sort(combinedTimestamps);
		
		// Generate binary series based on severity levels
		List<Integer> severityBasedSeries1 = getSeverityBasedBooleanSeries(combinedTimestamps, timestampSeverityPairs1);
		List<Integer> severityBasedSeries2 = getSeverityBasedBooleanSeries(combinedTimestamps, timestampSeverityPairs2);
		
		int commonActiveCount = 0;

      // Calculate the number of common active timestamps
      for (int i = 0; i < severityBasedSeries1.size(); i++) {
         // Carried-forward states count too, so a slot where neither list has an event can still
         // be shared.
         if (severityBasedSeries1.get(i) == 1 && severityBasedSeries2.get(i) == 1) {
        	 commonActiveCount++;
         }
      }

      // Both series have the union's length, so the swap inside DTW never applies.
      double dtwRes = DTW.dynamicTimeWarp(severityBasedSeries1, severityBasedSeries2);
      double dtwResDist = Math.sqrt(dtwRes);

   // Normalize the DTW distance, hour difference, and overlap scores to a range of [0, 1]
      double normDTWDist = DTW.normalizeDistanceScore(dtwResDist, severityBasedSeries1);
      double normalizedOverlap = (double)commonActiveCount / combinedTimestamps.size();
      // Uses the first pair of each list as given, not the earliest.
      int hourDiff = DTW.calcHourDiff(timestampSeverityPairs1.get(0).getValue0(), timestampSeverityPairs2.get(0).getValue0());
      double normHourDiff = Math.max(0, 1 - hourDiff * scorer.getHourDifferenceNormalizationScore());
     
      // Combine the normalized scores using weighted sum
      double normDTWResult = (DTW.DTW_CONTRIBUTION * normDTWDist) + (DTW.HOUR_DIFFERENCE_NORMALIZATION * normHourDiff)
              + (DTW.OVERLAP_NORMALIZATION * normalizedOverlap);
      resDTWClear.setScore(normDTWResult);
      return resDTWClear;
	}
	
    /**
     * The state carries forward. A severity other than 5 sets it to 1, and a severity of 5 resets
     * it to 0. Timestamps without an event for this list keep the last state, which is 0 before
     * the first event. E.g. (10,3), (30,5) over [10,20,30,40] give [1,1,0,0].
     */
    private List<Integer> getSeverityBasedBooleanSeries(List<Long> allTimestamps, List<Pair<Long, Integer>> timestampSeverityPairs) {
        List<Integer> booleanSeries = new ArrayList<>(allTimestamps.size());
        Map<Long, Integer> severityMap = new HashMap<>();

        // Populate the severity map for quick lookup
        for (Pair<Long, Integer> pair : timestampSeverityPairs) {
            // A repeated timestamp keeps the last severity listed.
            severityMap.put(pair.getValue0(), pair.getValue1());
        }

        int currentState = 0; // 0 represents a default state (e.g., normal)
        for (long timestamp : allTimestamps) {
            if (severityMap.containsKey(timestamp)) {
                int severity = severityMap.get(timestamp);
                // Update the current state based on the severity level:
                // in clear events, 5 is normal and anything else other than that is abnormal.
                if (severity != 5) {
                    currentState = 1;
                } else {
                    currentState = 0;
                }
            }
            // Add the current state to the series
            booleanSeries.add(currentState);
        }

        return booleanSeries;
    }
}
