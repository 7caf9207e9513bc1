/*
 * Turns per-metric lists of (timestamp, severity) events into the inputs the co-occurrence tests
 * read. The static precomputeMetricWindows bins each metric's events by calendar day.
 * getWindowsWithinADay then cuts each day into (start, end) windows that open at a non-clear event
 * and close at the next clear event or at the day's end bound. An instance holds, for one pair of
 * metrics, the raw pairs, their bare timestamps and the per-day window maps, which the executor
 * reads through the getters. Events are processed in the order given, since nothing here sorts
 * them.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventCooccurrenceData;
import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;
import com.norvatia.ml.eventcooccurrence.core.utils.EventCooccurrenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventCooccurrenceTestData {
    /**
     * Timestamps in the same order as the matching severity pairs; this stays null when the
     * constructor is told that only window-based tests will run.
     */
    private List<Long> firstMetricTimestamps;
    private List<Long> secondMetricTimestamps;

    private List<Pair<Long, Integer>> firstTimestampSeverityPairs; // test data with corresponding severity
    private List<Pair<Long, Integer>> secondTimestampSeverityPairs; // test data with corresponding severity

    /**
     * Keys are 1-based day indexes as assigned by precomputeMetricWindows, and values are the
     * windows of that day, possibly empty.
     */
    private Map<Integer, List<Pair<Long, Long>>> firstMetricWindowsMap;
    private Map<Integer, List<Pair<Long, Long>>> secondMetricWindowsMap;

    public EventCooccurrenceTestData(List<Pair<Long, Integer>> firstTimestampSeverityPair, List<Pair<Long, Integer>> secondTimestampSeverityPair,
                                     Map<Integer, List<Pair<Long, Long>>> firstMetricWindows, Map<Integer, List<Pair<Long, Long>>> secondMetricWindows,
                                     boolean hasOnlyWindowBasedTests) {
        this.firstMetricWindowsMap = firstMetricWindows;
        this.secondMetricWindowsMap = secondMetricWindows;

        // With the flag set, the pair lists and timestamp lists stay null, so only
        // AOI_CLEAR_EVENTS and IOU_CLEAR_EVENTS can run on such an instance; every other test
        // reads the timestamp or pair getters.
        if (!hasOnlyWindowBasedTests) {
            this.firstTimestampSeverityPairs = firstTimestampSeverityPair;
            this.secondTimestampSeverityPairs = secondTimestampSeverityPair;
            this.firstMetricTimestamps = extractTimestamps(this.firstTimestampSeverityPairs);
            this.secondMetricTimestamps = extractTimestamps(this.secondTimestampSeverityPairs);
        }
    }

    /**
     * Builds a day-index-to-windows map for each of the first numberOfMetricIDs labels, so labels
     * must hold at least that many entries. A metric with no events in the data gets no entry at
     * all, and callers must handle the missing key.
     */
    public static Map<Integer, Map<Integer, List<Pair<Long, Long>>>>
                    precomputeMetricWindows(EventCooccurrenceData data, int numberOfMetricIDs, List<Integer> labels) throws EventCooccurrenceException {
        String firstTimestampOfDatasetDate = data.getFirstTimestampOfDatasetDate();
        String lastTimestampOfDatasetDate = data.getLastTimestampOfDatasetDate();

        Map<Integer, Map<Integer, List<Pair<Long, Long>>>> metricWindowMap = new HashMap<>();

        for (int i = 0; i < numberOfMetricIDs; i++) {
            int metricId = labels.get(i);
            List<Pair<Long, Integer>> metricTimestampSeverityPairs = data.getMetricInstancesPairMap().get(metricId);

            if (metricTimestampSeverityPairs != null) {
                Map<String, List<Pair<Long, Integer>>> metricDayBins = EventCooccurrenceTestData.splitIntoDayBins(metricTimestampSeverityPairs);
                Map<Integer, List<Pair<Long, Long>>> curMetricWindowsMap = new HashMap<>();

                // Day indexes start at 1 and follow the iteration order of getAllDays, so the same
                // index means the same date for every metric and two metrics' maps can be compared
                // day by day.
                int dayCounter = 0;
                for (String date : data.getAllDays()) {
                    dayCounter++;
                    List<Pair<Long, Integer>> metricDayData = metricDayBins.getOrDefault(date, Collections.emptyList());

                    // A day without events still gets an empty entry, so every day of the dataset
                    // appears as a key for any metric that has events.
                    if (metricDayData.isEmpty()) {
                        curMetricWindowsMap.put(dayCounter, Collections.emptyList());
                        continue;
                    }
                    // Passing the dataset's first and last timestamps lets the first and last days
                    // be clipped to the data range instead of spanning full calendar days.
                    List<Pair<Long, Long>> curMetricWindows = EventCooccurrenceTestData.getWindowsWithinADay(metricDayData, date, firstTimestampOfDatasetDate, lastTimestampOfDatasetDate, data.getFirstTimestamp(), data.getLastTimestamp());
                    curMetricWindowsMap.put(dayCounter, curMetricWindows);
                }
                metricWindowMap.put(metricId, curMetricWindowsMap);
            }

        }

        return metricWindowMap;
    }

    // Builds the windows of one day; severity 5 marks a clear event that closes a window
    private static List<Pair<Long, Long>> getWindowsWithinADay(List<Pair<Long, Integer>> instancesInADay, String date, String firstTimestampOfDatasetDate, String lastTimestampOfDatasetDate,
                                                               long firstTimestampOfDataset, long lastTimestampOfDataset) throws EventCooccurrenceException {
        long firstTimeStamp;
        long lastTimeStamp;
        // Chooses the day's bounds: the dataset's first date starts at the dataset's first
        // timestamp, its last date ends at the last timestamp, and other days span start to end of
        // day. Dates are compared ignoring case.
        if (date.equalsIgnoreCase(firstTimestampOfDatasetDate) && date.equalsIgnoreCase(lastTimestampOfDatasetDate)) {
            firstTimeStamp = firstTimestampOfDataset;
            lastTimeStamp = lastTimestampOfDataset;
        } else if (date.equalsIgnoreCase(firstTimestampOfDatasetDate)) {
            firstTimeStamp = firstTimestampOfDataset;
            lastTimeStamp = EventCooccurrenceUtils.getEndOfDay(date);
        } else if (date.equalsIgnoreCase(lastTimestampOfDatasetDate)) {
            firstTimeStamp = EventCooccurrenceUtils.getStartOfDay(date);
            lastTimeStamp = lastTimestampOfDataset;
        } else {
            firstTimeStamp = EventCooccurrenceUtils.getStartOfDay(date);
            lastTimeStamp = EventCooccurrenceUtils.getEndOfDay(date);
        }
        List<Pair<Long, Long>> windowsInADay = new ArrayList<>();
        if (instancesInADay.isEmpty()) {
            return windowsInADay;
        }
        // A day with only clear events yields one window from the day's start bound to the first
        // clear event; the later clear events are ignored.
        boolean allClear = checkIfAllClearEvents(instancesInADay);
        if (allClear && !instancesInADay.isEmpty()) {
            windowsInADay.add(new Pair<>(firstTimeStamp, instancesInADay.get(0).getValue0()));
            return windowsInADay;
        }

        int i = 0;
        Pair<Long, Integer> firstEvent = instancesInADay.get(0);
        // A leading clear event closes a window that was open since the day's start bound, so that
        // window is added before the main loop starts at index 1.
        if (firstEvent.getValue1() == 5) {
            windowsInADay.add(new Pair<>(firstTimeStamp, firstEvent.getValue0()));
            i = 1;
        }

        // Process windows
        while (i < instancesInADay.size()) {
            // Example with bounds [0, 100] and events (10,2),(20,3),(30,5),(40,5),(50,1). Index 0
            // scans to the clear event at 30, giving (10,30). Index 3 is a clear event and is
            // skipped. Index 4 finds no clear event and gets (50,100). The day yields
            // [(10,30),(50,100)].
            Pair<Long, Integer> event = instancesInADay.get(i);
            if (event.getValue1() != 5) {
                long windowStart = event.getValue0();
                long windowEnd;
                // Non-clear events after the opening one do not start windows of their own; they
                // are absorbed into the current window until the next clear event.
                int j = i + 1;
                while (j < instancesInADay.size() && instancesInADay.get(j).getValue1() != 5) {
                    j++;
                }

                // With no clear event left, the window stays open until the day's end bound.
                if (j < instancesInADay.size() && instancesInADay.get(j).getValue1() == 5) {
                    windowEnd = instancesInADay.get(j).getValue0();
                } else {
                    windowEnd = lastTimeStamp;
                }

                windowsInADay.add(new Pair<>(windowStart, windowEnd));
                // Resumes after the closing clear event, so each clear event closes at most one
                // window.
                i = j + 1;
            } else {
                i++;
            }
        }
        return windowsInADay;
    }

    /**
     * Returns true for an empty list as well.
     */
    private static boolean checkIfAllClearEvents(List<Pair<Long, Integer>> instancesInADay) {
        boolean allClear = true;
        for (Pair<Long, Integer> e : instancesInADay) {
            if (e.getValue1() != 5) {
                allClear = false;
                break;
            }
        }
        return allClear;
    }

    /**
     * Groups events by the date key of their timestamp. The LinkedHashMap and ArrayList keep input
     * order, which the window logic depends on.
     */
    private static Map<String, List<Pair<Long, Integer>>> splitIntoDayBins(List<Pair<Long, Integer>> instances) {
        Map<String, List<Pair<Long, Integer>>> dayBins = new LinkedHashMap<>();
        for (Pair<Long, Integer> instance : instances) {
            String dateKey = EventCooccurrenceUtils.getDateKey(instance.getValue0());
            dayBins.computeIfAbsent(dateKey, k -> new ArrayList<>()).add(instance);
        }
        return dayBins;
    }

    /**
     * Copies out the timestamps in list order, keeping duplicates.
     */
    public List<Long> extractTimestamps(List<Pair<Long, Integer>> timestampSeverityPairs) {
        List<Long> resultTimestamps = new ArrayList<>(timestampSeverityPairs.size());
        for (Pair<Long, Integer> pair : timestampSeverityPairs) {
            resultTimestamps.add(pair.getValue0());
        }
        return resultTimestamps;
    }

    public Map<Integer, List<Pair<Long, Long>>> getFirstMetricWindowsMap() {
        return firstMetricWindowsMap;
    }

    public void setFirstMetricWindowsMap(Map<Integer, List<Pair<Long, Long>>> firstMetricWindowsMap) {
        this.firstMetricWindowsMap = firstMetricWindowsMap;
    }

    public Map<Integer, List<Pair<Long, Long>>> getSecondMetricWindowsMap() {
        return secondMetricWindowsMap;
    }

    public void setSecondMetricWindowsMap(Map<Integer, List<Pair<Long, Long>>> secondMetricWindowsMap) {
        this.secondMetricWindowsMap = secondMetricWindowsMap;
    }

    public List<Long> getFirstMetricTimestamps() {
        return firstMetricTimestamps;
    }

    public void setFirstMetricTimestamps(List<Long> firstMetricTimestamps) {
        this.firstMetricTimestamps = firstMetricTimestamps;
    }

    public List<Long> getSecondMetricTimestamps() {
        return secondMetricTimestamps;
    }

    public void setSecondMetricTimestamps(List<Long> secondMetricTimestamps) {
        this.secondMetricTimestamps = secondMetricTimestamps;
    }

    public List<Pair<Long, Integer>> getFirstTimestampSeverityPairs() {
        return firstTimestampSeverityPairs;
    }

    public void setFirstTimestampSeverityPairs(List<Pair<Long, Integer>> firstTimestampSeverityPairs) {
        this.firstTimestampSeverityPairs = firstTimestampSeverityPairs;
    }

    public List<Pair<Long, Integer>> getSecondTimestampSeverityPairs() {
        return secondTimestampSeverityPairs;
    }

    public void setSecondTimestampSeverityPairs(List<Pair<Long, Integer>> secondTimestampSeverityPairs) {
        this.secondTimestampSeverityPairs = secondTimestampSeverityPairs;
    }
}
