/*
 * Builds a symmetric matrix of pairwise co-occurrence scores between metrics, with one row and one
 * column per metric label. The constructor reads which tests the scorer weights. If any of them
 * are window-based, it computes per-metric windows once so that every pair reuses them.
 * findCooccurrence walks each unordered pair and calls runForTwoMetrics to run the weighted tests.
 * When a prior matrix covers the pair, it blends the new score with the prior one. The data,
 * scorer, labels and window map are shared state, fixed before scoring begins.
 */
package com.norvatia.ml.eventcooccurrence.core.train;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventCooccurrenceData;
import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTestData;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTestExecutor;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTestResult;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlgorithmRunner {
  /**
   * Tests that read precomputed time windows rather than raw timestamp and severity lists.
   */
  private static final Set<EventCooccurrenceTests> WINDOW_BASED_TESTS = new HashSet<>(Arrays.asList(
          EventCooccurrenceTests.AOI_CLEAR_EVENTS,
          EventCooccurrenceTests.IOU_CLEAR_EVENTS
  ));
  private EventCooccurrenceData data;
  private EventCooccurrenceScorer scorer;
  private List<Integer> labels;
  private int numberOfMetricIDs;
  private boolean containWindowTest;
  private boolean hasOnlyWindowBasedTests;
  Map<Integer, Map<Integer, List<Pair<Long, Long>>>> metricWindowMap;


  public AlgorithmRunner(EventCooccurrenceData data, EventCooccurrenceScorer scorer)
          throws EventCooccurrenceException {
    this.data = data;
    this.scorer = scorer;
    this.labels = new ArrayList<>(data.getMetricLabelMap().values());
    this.numberOfMetricIDs = labels.size();
    Set<EventCooccurrenceTests> scorerTests = this.scorer.getTestWeightageMap().keySet();
    // True when at least one weighted test is window-based; this alone decides whether windows are
    // precomputed below.
    this.containWindowTest = !Collections.disjoint(scorerTests, WINDOW_BASED_TESTS);
    // The emptiness check matters: containsAll of an empty set is true, which would otherwise stop
    // raw event lists from being loaded when no tests are configured.
    this.hasOnlyWindowBasedTests = !scorerTests.isEmpty() && WINDOW_BASED_TESTS.containsAll(scorerTests);

    if (this.containWindowTest) {
      this.metricWindowMap = EventCooccurrenceTestData.precomputeMetricWindows(data, numberOfMetricIDs, labels);
    }
  }

  public float[][] findCooccurrence(float[][] existingMatrix) throws EventCooccurrenceException {
    // Label values index the matrix directly, so they must lie in 0..numberOfMetricIDs-1; the
    // diagonal is never written and stays 0.
    float[][] resultMatrix = new float[numberOfMetricIDs][numberOfMetricIDs];

    for (int i = 0; i < numberOfMetricIDs; i++) {
      int firstMetric = labels.get(i);
      Map<Integer, List<Pair<Long, Long>>> firstMetricWindows = null;
      List<Pair<Long, Integer>> firstTimestampSeverityPair = null;
      // A metric with no events in this run is absent from the map and keeps null inputs.
      boolean firstMetricPresent = data.getMetricInstancesPairMap().containsKey(firstMetric);
      if (firstMetricPresent) {
        if (this.containWindowTest) {
          firstMetricWindows = metricWindowMap.get(firstMetric);
        }
        if (!hasOnlyWindowBasedTests) {
          firstTimestampSeverityPair = data.getMetricInstancesPairMap().get(firstMetric);
        }
      }

      // Starting at i+1 scores each unordered pair once, and both mirrored cells receive the same
      // value.
      for (int j = i + 1; j < numberOfMetricIDs; j++) {
        boolean isNewPair = true;
        int secondMetric = labels.get(j);
        Map<Integer, List<Pair<Long, Long>>> secondMetricWindows = null;
        List<Pair<Long, Integer>> secondTimestampSeverityPair = null;
        boolean secondMetricPresent = data.getMetricInstancesPairMap().containsKey(secondMetric);
        if (secondMetricPresent) {
          if (this.containWindowTest) {
            secondMetricWindows = metricWindowMap.get(secondMetric);
          }
          if (!this.hasOnlyWindowBasedTests) {
            secondTimestampSeverityPair = data.getMetricInstancesPairMap().get(secondMetric);
          }
        }
        // Only pairs whose labels both fit inside the prior matrix are blended with it; all other
        // pairs fall through as new.
        if (existingMatrix != null && existingMatrix.length > firstMetric && existingMatrix[0].length > secondMetric) {
          isNewPair = false;
          float existingScore = existingMatrix[firstMetric][secondMetric];
          if (firstMetricPresent && secondMetricPresent) {
            double newCombinedScore = runForTwoMetrics(firstTimestampSeverityPair, secondTimestampSeverityPair, firstMetricWindows, secondMetricWindows);
            // Exponential decay: with decay factor 0.8, prior 0.5 and new 0.2, the result is
            // 0.8*0.5 + 0.2*0.2 = 0.44.
            float decayedScore =
                (float) (((scorer.getDecayFactor() * existingScore) + ((1 - scorer.getDecayFactor()) * newCombinedScore)));
            resultMatrix[firstMetric][secondMetric] = decayedScore;
            resultMatrix[secondMetric][firstMetric] = decayedScore;
          } else if (!firstMetricPresent && !secondMetricPresent) {
            resultMatrix[firstMetric][secondMetric] = existingScore;
            resultMatrix[secondMetric][firstMetric] = existingScore;
          } else {
            // Only one metric has events, so the new score counts as 0: with factor 0.8 and prior
            // 0.5, the score drops to 0.4.
            double newCombinedScore = 0;
            float decayedScore = (float) (((scorer.getDecayFactor() * existingScore) + ((1 - scorer.getDecayFactor()) * newCombinedScore)));
            resultMatrix[firstMetric][secondMetric] = decayedScore;
            resultMatrix[secondMetric][firstMetric] = decayedScore;
          }
        }
        if (isNewPair) {
          // A new pair gets the raw combined score, or 0 if either metric has no events.
          if (data.getMetricInstancesPairMap().containsKey(firstMetric) && data.getMetricInstancesPairMap().containsKey(secondMetric)) {
            double newCombinedScore = runForTwoMetrics(firstTimestampSeverityPair, secondTimestampSeverityPair, firstMetricWindows, secondMetricWindows);
            resultMatrix[firstMetric][secondMetric] = (float) newCombinedScore;
            resultMatrix[secondMetric][firstMetric] = (float) newCombinedScore;
          } else {
            resultMatrix[firstMetric][secondMetric] = 0;
            resultMatrix[secondMetric][firstMetric] = 0;
          }
        }
      }
    }
    return resultMatrix;
  }

  /**
   * Sums each test's score multiplied by its weight from the scorer; for weights 0.6 and 0.4 with
   * scores 0.5 and 1.0, the result is 0.7.
   */
  private double runForTwoMetrics(List<Pair<Long, Integer>> firstTimestampSeverityPair,
                                  List<Pair<Long, Integer>> secondTimestampSeverityPair,
                                  Map<Integer, List<Pair<Long, Long>>> firstMetricWindows,
                                  Map<Integer, List<Pair<Long, Long>>> secondMetricWindows) throws EventCooccurrenceException {
    // The raw lists are null when only window tests run, and the windows are null when no window
    // test runs.
    EventCooccurrenceTestData coocTestData = new EventCooccurrenceTestData(firstTimestampSeverityPair,
            secondTimestampSeverityPair, firstMetricWindows, secondMetricWindows, hasOnlyWindowBasedTests);
    double combinedScore = 0;
    EventCooccurrenceTestExecutor exe = new EventCooccurrenceTestExecutor(coocTestData, this.scorer);
    Map<EventCooccurrenceTests, EventCooccurrenceTestResult> resultsMap = exe.runTests(scorer.getTestWeightageMap());

    for (Map.Entry<EventCooccurrenceTests, EventCooccurrenceTestResult> entry : resultsMap.entrySet()) {
      EventCooccurrenceTests test = entry.getKey();
      double score = entry.getValue().getScore();
      combinedScore += scorer.getTestWeightageMap().get(test) * score;
    }
    return combinedScore;
  }

  public Map<Integer, Map<Integer, List<Pair<Long, Long>>>> getMetricWindowMap() {
    return metricWindowMap;
  }

  /**
   * Replaces the precomputed windows that findCooccurrence reads for window-based tests.
   */
  public void setMetricWindowMap(Map<Integer, Map<Integer, List<Pair<Long, Long>>>> metricWindowMap) {
    this.metricWindowMap = metricWindowMap;
  }

}
