package com.norvatia.ml.eventcooccurrence.core.train.tests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that match timestamps between two lists by absolute distance.
 */
public class ClosestPair {
	
	/**
	 * Keeps each timestamp that lies within threshold (inclusive) of at least one overlap time.
	 * Each is added once, in input order, and repeated timestamps are all kept.
	 */
	public static List<Long> filterOverlap(List<Long> timestamps, List<Long> overlapTimes, long threshold) {
        List<Long> result = new ArrayList<>();
        
        for (long t : timestamps) {
            for (long overlap : overlapTimes) {
                if (Math.abs(t - overlap) <= threshold) {
                    result.add(t);
                    break;
                }
            }
        }
        
        return result;
	}
	
    /**
     * Maps each T1 to every T2 at the smallest distance, ties included, counting only T2s no
     * farther than minDifferenceInit. A T1 with no such T2 is left out. E.g. T1 10 and T2s [4, 16,
     * 20] give 10 -> [4, 16].
     */
    public static Map<Long, List<Long>> pairTimestamps(List<Long> timestamps1, List<Long> timestamps2, long minDifferenceInit) {
        Map<Long, List<Long>> closestPairsMap = new HashMap<>(timestamps1.size());
        
        for (long T1 : timestamps1) {
            List<Long> closestT2s = new ArrayList<>();
            long minDifference = minDifferenceInit;
            
            for (long T2 : timestamps2) {
                long difference = Math.abs(T2 - T1); // Compute the absolute difference between the two timestamps
                // If the difference is smaller than the min difference, update the closest T2 but if its equal then add multiple T2's
                if (difference < minDifference) {
                    minDifference = difference;
                    closestT2s.clear();
                    closestT2s.add(T2);
                } else if (difference == minDifference) {
                    closestT2s.add(T2);
                }
            }
            // If we found any closest T2's, add the pair to the map
            if (!closestT2s.isEmpty()) {
                closestPairsMap.put(T1, closestT2s);
            }
        }
        return closestPairsMap;
    }
    
    /**
     * Same, with no distance limit, so every T1 gets an entry unless timestamps2 is empty. Equal
     * T1 values share one key.
     */
    public static Map<Long, List<Long>> pairTimestamps(List<Long> timestamps1, List<Long> timestamps2) {
        Map<Long, List<Long>> closestPairsMap = new HashMap<>(timestamps1.size());
        
        for (long T1 : timestamps1) {
            List<Long> closestT2s = new ArrayList<>();
            long minDifference = Long.MAX_VALUE;
            
            for (long T2 : timestamps2) {
                long difference = Math.abs(T2 - T1); // Compute the absolute difference between the two timestamps
                // If the difference is smaller than the min difference, update the closest T2 but if its equal then add multiple T2's
                if (difference < minDifference) {
                    minDifference = difference;
                    closestT2s.clear();
                    closestT2s.add(T2);
                } else if (difference == minDifference) {
                    closestT2s.add(T2);
                }
            }
            // If we found any closest T2's, add the pair to the map
            if (!closestT2s.isEmpty()) {
                closestPairsMap.put(T1, closestT2s);
            }
        }
        return closestPairsMap;
    }
    
	
}
