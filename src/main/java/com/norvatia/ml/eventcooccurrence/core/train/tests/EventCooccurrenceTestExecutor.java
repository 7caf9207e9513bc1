/*
 * Runs co-occurrence tests for one pair of metrics by handing each test class the matching data
 * from an EventCooccurrenceTestData, plus the shared scorer where the test takes one. runTests
 * calls runParticularTest once per requested test and collects each single-entry result into one
 * map keyed by test type. Both the data and the scorer can be swapped through setters between
 * runs.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;

import java.util.HashMap;
import java.util.Map;

public class EventCooccurrenceTestExecutor {
    private EventCooccurrenceTestData coocTestData;
    private EventCooccurrenceScorer scorer;

    public EventCooccurrenceTestExecutor(EventCooccurrenceTestData coocTestData, EventCooccurrenceScorer scorer) {
        this.coocTestData = coocTestData;
        this.scorer = scorer;
    }

    /**
     * Returns a map holding only the entry for the requested test, so runTests can pull it back
     * out by the same key. DTW, AOI, IOU and INSTANTANEOUS read the bare timestamp lists,
     * DTW_CLEAR_EVENTS reads the severity pairs, and the other two clear-event tests read the
     * per-day window maps.
     */
    public Map<EventCooccurrenceTests, EventCooccurrenceTestResult> runParticularTest(EventCooccurrenceTests test) throws EventCooccurrenceException {
        Map<EventCooccurrenceTests, EventCooccurrenceTestResult> scores = new HashMap<>(1);
        switch (test) {
            case DTW:
                scores.put(EventCooccurrenceTests.DTW, new DTW(coocTestData.getFirstMetricTimestamps(), coocTestData.getSecondMetricTimestamps(), scorer).test());
                break;
            case DTW_CLEAR_EVENTS:
                scores.put(EventCooccurrenceTests.DTW_CLEAR_EVENTS, new DTWWithClearEvents(coocTestData.getFirstTimestampSeverityPairs(), coocTestData.getSecondTimestampSeverityPairs(), scorer).test());
                break;
            // AOI and IOU reduce each metric to one span from its first to its last listed
            // timestamp; for example, [100, 250, 400] gives (100, 400). An empty list makes get(0)
            // throw IndexOutOfBoundsException.
            case AOI:
                scores.put(EventCooccurrenceTests.AOI, new AOI(
                        new Pair<>(coocTestData.getFirstMetricTimestamps().get(0), coocTestData.getFirstMetricTimestamps().get(coocTestData.getFirstMetricTimestamps().size() - 1)),
                        new Pair<>(coocTestData.getSecondMetricTimestamps().get(0), coocTestData.getSecondMetricTimestamps().get(coocTestData.getSecondMetricTimestamps().size() - 1)), scorer).test());
                break;
            case AOI_CLEAR_EVENTS:
                scores.put(EventCooccurrenceTests.AOI_CLEAR_EVENTS, new AOIWithClearEvents(coocTestData.getFirstMetricWindowsMap(), coocTestData.getSecondMetricWindowsMap(), scorer).test());
                break;
            // IOU is built without the scorer; its score is the ratio computed inside IOU itself.
            case IOU:
                scores.put(EventCooccurrenceTests.IOU,
                        new IOU(new Pair<>(coocTestData.getFirstMetricTimestamps().get(0), coocTestData.getFirstMetricTimestamps().get(coocTestData.getFirstMetricTimestamps().size() - 1)),
                                new Pair<>(coocTestData.getSecondMetricTimestamps().get(0), coocTestData.getSecondMetricTimestamps().get(coocTestData.getSecondMetricTimestamps().size() - 1))).test());
                break;
            case IOU_CLEAR_EVENTS:
                scores.put(EventCooccurrenceTests.IOU_CLEAR_EVENTS, new IOUWithClearEvents(coocTestData.getFirstMetricWindowsMap(), coocTestData.getSecondMetricWindowsMap()).test());
                break;
            case INSTANTANEOUS:
                scores.put(EventCooccurrenceTests.INSTANTANEOUS, new Instantaneous(coocTestData.getFirstMetricTimestamps(), coocTestData.getSecondMetricTimestamps(), scorer).test());
                break;
        }
        return scores;
    }

    /**
     * Only the map's keys choose which tests run; the weights are not read here. Tests run in the
     * key set's iteration order, and an exception from any test ends the run without returning a
     * partial map.
     */
    public Map<EventCooccurrenceTests, EventCooccurrenceTestResult> runTests(Map<EventCooccurrenceTests, Float> testWeightageMap) throws EventCooccurrenceException {
        Map<EventCooccurrenceTests, EventCooccurrenceTestResult> testScores = new HashMap<>(testWeightageMap.size());
        for (EventCooccurrenceTests test : testWeightageMap.keySet()) {
            testScores.put(test, runParticularTest(test).get(test));
        }
        return testScores;
    }

    public EventCooccurrenceTestData getCoocTestData() {
        return coocTestData;
    }

    public void setCoocTestData(EventCooccurrenceTestData coocTestData) {
        this.coocTestData = coocTestData;
    }

    public EventCooccurrenceScorer getScorer() {
        return scorer;
    }

    public void setScorer(EventCooccurrenceScorer scorer) {
        this.scorer = scorer;
    }
}
