/*
 * Scores how much two time windows, each a start/end pair in seconds, overlap. The window that
 * ends first is stretched by the scorer's buffer. The overlap length is then divided by the
 * shorter window's duration. The result is 0 with no overlap and 1 when the shorter window lies
 * inside the other.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;

public class AOI implements EventCooccurenceTest {

	private Pair<Long, Long> firstMetricWindow;
	private Pair<Long, Long> secondMetricWindow;
	
	private EventCooccurrenceScorer scorer;
	
	
	public AOI(Pair<Long, Long> firstMetricWindow, Pair<Long, Long> secondMetricWindow, EventCooccurrenceScorer scorer) {
		this.firstMetricWindow = firstMetricWindow;
		this.secondMetricWindow = secondMetricWindow;
		this.scorer = scorer;
	}
	
	@Override
	public EventCooccurrenceTests getTestType() {
		return EventCooccurrenceTests.AOI;
	}

	@Override
	public EventCooccurrenceTestResult test() {
		
		long bufferTimeSeconds = scorer.getBufferTimeMinutes() * 60;
		long firstStart = firstMetricWindow.getValue0();
		long firstEnd = firstMetricWindow.getValue1();
		long secondStart = secondMetricWindow.getValue0();
		long secondEnd = secondMetricWindow.getValue1();
		
		// Only the earlier-ending window is extended, and equal ends stay as they are; e.g. with a
		// 1-minute buffer, [0,100] and [50,300] become [0,160] and [50,300].
		if (bufferTimeSeconds > 0) {
			if (firstEnd < secondEnd) {
				firstEnd = firstEnd + bufferTimeSeconds;
			} else if(secondEnd < firstEnd) {
				secondEnd = secondEnd + bufferTimeSeconds;
			}
		}
		
		long durationArea1 = Math.abs(firstEnd - firstStart);
		long durationArea2 = Math.abs(secondEnd - secondStart);
		
		long intersection = Math.min(firstEnd, secondEnd) - Math.max(firstStart, secondStart);	
		long area = Math.max(0, intersection);
	
		// Continuing the example, overlap 110 over the shorter duration 160 gives 0.6875, versus
		// 50/100 = 0.5 without buffer; max(1, …) stops zero-length windows dividing by zero.
		double minAOI =  area / (double)(Math.max(1, Math.min(durationArea1, durationArea2)));
		
		EventCooccurrenceTestResult resAOI = new EventCooccurrenceTestResult();
		resAOI.setScore(minAOI);
		return resAOI;
	}

}
