package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns each timestamp list into a 0/1 series over their sorted union, then combines a DTW
 * similarity, a start-hour gap and an overlap ratio.
 */
public class DTW implements EventCooccurenceTest {

	private List<Long> timeStamps1;
	private List<Long> timeStamps2;
	
    /**
     * The weights sum to 1.0, so the score stays in [0, 1] whenever each part does.
     */
    public static final double DTW_CONTRIBUTION = 0.6;
    public static final double HOUR_DIFFERENCE_NORMALIZATION = 0.3;
    public static final double OVERLAP_NORMALIZATION = 0.1;
	
	private EventCooccurrenceScorer scorer;
	
	public DTW(List<Long> timeStamps1, List<Long> timeStamps2, EventCooccurrenceScorer scorer) {
		this.timeStamps1 = timeStamps1;
		this.timeStamps2 = timeStamps2;
		this.scorer = scorer;
	}
	
	@Override
	public EventCooccurrenceTests getTestType() {
		return EventCooccurrenceTests.DTW;
	}

	@Override
	public EventCooccurrenceTestResult test() {
		
		EventCooccurrenceTestResult resDTW = new EventCooccurrenceTestResult();

		if (timeStamps1.isEmpty() || timeStamps2.isEmpty()) {
			resDTW.setScore(0);
			return resDTW;
		}
		
		 // Duplicates collapse, so both series have one slot per distinct timestamp and the same
		 // length.
		 Set<Long> combinedSet = new HashSet<>(timeStamps1.size() + timeStamps2.size());
		 combinedSet.addAll(timeStamps1);
		 combinedSet.addAll(timeStamps2);		 
		 List<Long> combinedTimestamps = new ArrayList<>(combinedSet);
		 Collections.sort(combinedTimestamps);
		 
         List<Integer> booleanTimeStamps1 = getBooleanTimeStampList(combinedTimestamps, timeStamps1);
         List<Integer> booleanTimeStamps2 = getBooleanTimeStampList(combinedTimestamps, timeStamps2);
         
         int commonIndicesCount = 0;

         for (int i = 0; i < booleanTimeStamps1.size(); i++) {
             if (booleanTimeStamps1.get(i) == 1 && booleanTimeStamps2.get(i) == 1) {
            	 commonIndicesCount++;
             }
         }

         double dtwRes = dynamicTimeWarp(booleanTimeStamps1, booleanTimeStamps2);
         double dtwResDist = Math.sqrt(dtwRes);

      // Normalize the DTW distance, hour difference, and overlap scores to a range of [0, 1]
         double normDTWDist = normalizeDistanceScore(dtwResDist, booleanTimeStamps1);
         // Shared timestamps over all distinct timestamps.
         double normalizedOverlap = (double)commonIndicesCount / combinedTimestamps.size();
         // Uses each list's first element as given, not its earliest.
         int hourDiff = calcHourDiff(timeStamps1.get(0), timeStamps2.get(0));
         double normHourDiff = Math.max(0, 1 - hourDiff * scorer.getHourDifferenceNormalizationScore());
        
         // Combine the normalized scores using weighted sum
         double normDTWResult = (DTW_CONTRIBUTION * normDTWDist) + (HOUR_DIFFERENCE_NORMALIZATION * normHourDiff)
                 + (OVERLAP_NORMALIZATION * normalizedOverlap);
         resDTW.setScore(normDTWResult);
         return resDTW;
	}
	
    //Calculate Dynamic Time Warping score using two rolling rows
    public static double dynamicTimeWarp(List<Integer> timeStamps1, List<Integer> timeStamps2) {
        
    	// Get the size of the two sequences
        int size1 = timeStamps1.size();
        int size2 = timeStamps2.size();
        
        // If the sizes are not equal and size1 is greater than size2, swap them
        if((size1 != size2) && (size1 > size2)) {
        	// The shorter list drives the outer loop, and both rows are as long as the other list,
        	// so memory stays at two rows.
        	List<Integer> temp = timeStamps1;
        	timeStamps1 = timeStamps2;
        	timeStamps2 = temp;
        	
        	int tempSize = size1;
        	size1 = size2;
        	size2 = tempSize;
        }
        
        // Initialize rows to store the minimum distances
        double[] previousRow = new double[size2];
        double[] currentRow = new double[size2];

        // Both lists must be non-empty. The result is the cumulative cost at the last cell of the
        // final row.
        previousRow[0] = calcDistance(timeStamps1.get(0), timeStamps2.get(0));
        
        // Calculate the distance between the first element of timeStamps1
        // and all elements of timeStamps2 to initialize the first row
        for(int j=1; j < size2; j++) {
        	previousRow[j] = previousRow[j-1] + calcDistance(timeStamps1.get(0), timeStamps2.get(j));
        }
        
        // Calculate the distance for each remaining element of timeStamps1 and all elements of timeStamps2
        // Using minimum of top, left, top-left element
        for(int i=1; i < size1; i++) {
        	currentRow[0] = previousRow[0] + calcDistance(timeStamps1.get(i), timeStamps2.get(0));
        	
        	for(int j=1; j < size2; j++) {
        		double minGlobalCost = Math.min(previousRow[j], Math.min(previousRow[j-1], currentRow[j-1]));
        		currentRow[j] = minGlobalCost + calcDistance(timeStamps1.get(i), timeStamps2.get(j));
        	}
        	
            // Swap the previous and current rows
            double[] temp = previousRow;
            previousRow = currentRow;
            currentRow = temp;
        }
        
        // Get the minimum distance between the two sequences
        return previousRow[size2-1];
    }    
    
    /**
     * Counts whole hours and truncates: 5400 seconds gives 1.
     */
    public static int calcHourDiff(long timeStamps1Start, long timeStamps2Start) {
    	
    	return (int) (Math.abs(timeStamps1Start - timeStamps2Start) / 3600);
    }	

    private static double calcDistance(int value1, int value2) {
        // Checks for 0/1 distance
        return Math.abs(value1 - value2);
    }
    
    //Normalize DTW score to a range of 0 to 1
    public static double normalizeDistanceScore(double dtwDist, List<Integer> timeStamps) {
    	
    	int seriesLen = timeStamps.size();
    	// The series hold 0/1 values, so an all-zero series still divides by its length, not by 0.
    	int maxVal = Math.max(1, Collections.max(timeStamps));
    	int maxSeries = seriesLen * maxVal ;
    	
    	return (maxSeries - dtwDist)/maxSeries;
    }
    
    //This method creates a Boolean list for a given longList
    private List<Integer> getBooleanTimeStampList(List<Long> combinedTimestamps, List<Long> timestamps) {
    	
    	List<Integer> booleanTimeStamps = new ArrayList<>(combinedTimestamps.size());
        for (long timeStamp : combinedTimestamps) {
        	booleanTimeStamps.add(timestamps.contains(timeStamp) ? 1 : 0);
        }
        
        return booleanTimeStamps;
    }
}
