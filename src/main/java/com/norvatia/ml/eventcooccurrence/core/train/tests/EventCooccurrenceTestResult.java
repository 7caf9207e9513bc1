/*
 * Holds one test's score, which defaults to 0.0, and an optional closest-pairs map that callers
 * never see as null.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EventCooccurrenceTestResult {
    private double score;
    private Map<Long, List<Long>> closestPairs;

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public Map<Long, List<Long>> getClosestPairs() {
        return closestPairs == null ? Collections.emptyMap() : closestPairs;
    }

    public void setClosestPairs(Map<Long, List<Long>> closestPairs) {
        // Null and empty input are both stored as the shared immutable empty map.
        this.closestPairs = closestPairs == null ? Collections.emptyMap() : (closestPairs.isEmpty() ? Collections.emptyMap() : closestPairs);
    }
}
