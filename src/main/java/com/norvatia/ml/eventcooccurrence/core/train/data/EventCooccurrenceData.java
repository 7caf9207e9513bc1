/*
 * Turns a list of events into per-metric time series: each distinct metric ID gets an integer
 * label, and each label maps to its (timestamp, severity) pairs in ascending time order. All of
 * this work happens during construction, which throws an exception when any event lies outside the
 * inclusive firstTimestamp..lastTimestamp range. The object also records the distinct day keys
 * seen in the events and the day keys of both ends of the range, all computed with
 * EventCooccurrenceUtils.getDateKey.
 */
package com.norvatia.ml.eventcooccurrence.core.train.data;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;
import com.norvatia.ml.eventcooccurrence.core.utils.EventCooccurrenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventCooccurrenceData{
	private List<EventData> events;
	private long firstTimestamp;
	private long lastTimestamp;
	/**
	 * Maps a metric ID to its label; new labels are given out in the order metrics first appear.
	 */
	private Map<String, Integer> metricLabelMap = new HashMap<String, Integer>(); 
	/**
	 * Maps a label to that metric's occurrences; each pair holds the timestamp first and the
	 * severity second.
	 */
	private Map<Integer, List<Pair<Long, Integer>>> metricInstancesPairMap = new HashMap<Integer, List<Pair<Long, Integer>>>();
	/**
	 * Distinct day keys of the events, sorted by string comparison.
	 */
	private List<String> allDays =	new ArrayList<String>();
	private String firstTimestampOfDatasetDate;
	private String lastTimestampOfDatasetDate;
	
	
	
	public EventCooccurrenceData(List<EventData> events, long firstTimestamp, long lastTimestamp) throws EventCooccurrenceException {
		super();
		this.events = events;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		firstTimestampOfDatasetDate = EventCooccurrenceUtils.getDateKey(firstTimestamp);
		lastTimestampOfDatasetDate = EventCooccurrenceUtils.getDateKey(lastTimestamp);
		convertEventsIntoMetricMap();
	}	
	

	/**
	 * The given map is used directly, not copied. Metrics already in it keep their labels, and new
	 * metric IDs are written into the caller's map.
	 */
	public EventCooccurrenceData(List<EventData> events, long firstTimestamp, long lastTimestamp,
			Map<String, Integer> metricLabelMap) throws EventCooccurrenceException {
		super();
		this.events = events;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.metricLabelMap = metricLabelMap;
		firstTimestampOfDatasetDate = EventCooccurrenceUtils.getDateKey(firstTimestamp);
		lastTimestampOfDatasetDate = EventCooccurrenceUtils.getDateKey(lastTimestamp);
		convertEventsIntoMetricMap();
	}

	
	private void convertEventsIntoMetricMap() throws EventCooccurrenceException {
		// Generate unique labels for each metric ID, continuing after the labels already in the map
		int label = metricLabelMap.size();
	    
	Set<String> dateSet = new HashSet<>();

	    for (EventData currentEvent : events) {
	        String metricId = currentEvent.getMetricId();
	        long timestamp  = currentEvent.getTimestamp();
	        String dateStr  = EventCooccurrenceUtils.getDateKey(timestamp);
	        // If a later event fails the bounds check, construction throws, but any labels already
	        // added for earlier events remain in a passed-in map.
	        dateSet.add(dateStr);
	        
	        /*
	         * Reject events outside the range of the first and last timestamps.
	         */
			if(!(timestamp <= lastTimestamp && timestamp >= firstTimestamp)) {
				throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Event timestamp is out of bounds.");
			}
	        
	        /*
	         * Generate unique IDs for metrics based on the first occurrence of each metric ID
	         */
	        if (!metricLabelMap.containsKey(metricId)) {
				metricLabelMap.put(metricId, label);
				metricInstancesPairMap.computeIfAbsent(label, k -> new ArrayList<>())
						.add(new Pair<Long, Integer>(timestamp, currentEvent.getSeverity()));
	        	label++;
	        } else {
	        	metricInstancesPairMap.computeIfAbsent(metricLabelMap.get(metricId), k -> new ArrayList<>())
	        	.add(new Pair<Long, Integer>(timestamp, currentEvent.getSeverity()));
	        }
	    }
	    // Sorting runs once, after every event has been added, so each metric's list is in time
	    // order whatever order the events arrived in.
	    sortMetricInstancesByTimestamp();  

	    // Convert the set of dates into a list and sort it
	    allDays = new ArrayList<>(dateSet);
	    allDays.sort(String::compareTo);
	}

	private void sortMetricInstancesByTimestamp() {
	    // The sort is stable and orders by each pair's first element, the timestamp, so
	    // occurrences with equal timestamps keep their input order.
	    metricInstancesPairMap.values().forEach(list -> 
	        list.sort((event1, event2) -> Long.compare(event1.getValue0(), event2.getValue0()))
	    );
	}

	
	
	public List<EventData> getEvents() {
		return events;
	}

	/**
	 * The setters replace a single field only; the label map, the instance lists and the day keys
	 * are not rebuilt from the new value.
	 */
	public void setEvents(List<EventData> events) {
		this.events = events;
	}

	public long getFirstTimestamp() {
		return firstTimestamp;
	}

	public void setFirstTimestamp(long firstTimestamp) {
		this.firstTimestamp = firstTimestamp;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}


	public Map<String, Integer> getMetricLabelMap() {
		return metricLabelMap;
	}


	public void setMetricLabelMap(Map<String, Integer> metricLabelMap) {
		this.metricLabelMap = metricLabelMap;
	}


	public Map<Integer, List<Pair<Long, Integer>>> getMetricInstancesPairMap() {
		return metricInstancesPairMap;
	}


	public void setMetricInstancesPairMap(Map<Integer, List<Pair<Long, Integer>>> metricInstancesPairMap) {
		this.metricInstancesPairMap = metricInstancesPairMap;
	}


	public String getFirstTimestampOfDatasetDate() {
		return firstTimestampOfDatasetDate;
	}


	public void setFirstTimestampOfDatasetDate(String firstTimestampOfDatasetDate) {
		this.firstTimestampOfDatasetDate = firstTimestampOfDatasetDate;
	}


	public String getLastTimestampOfDatasetDate() {
		return lastTimestampOfDatasetDate;
	}


	public void setLastTimestampOfDatasetDate(String lastTimestampOfDatasetDate) {
		this.lastTimestampOfDatasetDate = lastTimestampOfDatasetDate;
	}


	public List<String> getAllDays() {
		return allDays;
	}


	public void setAllDays(List<String> allDays) {
		this.allDays = allDays;
	}

	
}
