/*
 * Gives the tests their caller side: a scorer whose settings are public fields, and builders that
 * turn second offsets from DAY into EventData. spans() gives metrics m0, m1, ... two firings each,
 * at the start and end of a span in minutes counted from one hour after DAY. windows() turns Pair
 * windows into lists, because Pair defines no equals and assertEquals could not compare Pair lists
 * by value.
 */
package com.norvatia.ml.eventcooccurrence.core;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventData;
import com.norvatia.ml.eventcooccurrence.core.train.data.Pair;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTests;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tests' own caller side: a scorer with settable fields and short event builders.
 */
public class Fixtures {

    /** 2023-11-14 00:00:00 UTC. */
    public static final long DAY = 1699920000L;

    /**
     * The getters read the fields at each call, so a test can change a field between trainings on
     * the same instance. The time-difference limit is fixed at 5 and has no field.
     */
    public static class Scorer implements EventCooccurrenceScorer {
        public float decay = 0.5f;
        public Map<EventCooccurrenceTests, Float> weights;
        public float hourNormalization = 0.1f;
        public int sigma = 60;
        public boolean closestPair = false;
        public boolean onlyOverlapped = false;
        public int bufferMinutes = 0;
        public float minimumScore = 0.5f;
        public int minCliqueSize = 3;

        public Scorer(Map<EventCooccurrenceTests, Float> weights) {
            this.weights = weights;
        }

        public float getDecayFactor() { return decay; }
        public Map<EventCooccurrenceTests, Float> getTestWeightageMap() { return weights; }
        public float getHourDifferenceNormalizationScore() { return hourNormalization; }
        public int getGaussianSigma() { return sigma; }
        public boolean findClosestPair() { return closestPair; }
        public long getMaxAllowedTimeDifferenceMinutes() { return 5; }
        public boolean getOnlyOverlapped() { return onlyOverlapped; }
        public int getBufferTimeMinutes() { return bufferMinutes; }
        public float getMinimumCooccurrenceScore() { return minimumScore; }
        public int getMinSizeForCliquesToFormCommunities() { return minCliqueSize; }
    }

    /**
     * A single test at weight 1 meets the rule that weights sum to 1.
     */
    public static Scorer scorer(EventCooccurrenceTests test) {
        return new Scorer(Map.of(test, 1f));
    }

    /** An event at DAY + offset seconds. */
    public static EventData event(String metric, long offset, int severity) throws EventCooccurrenceException {
        return new EventData(metric, DAY + offset, severity);
    }

    /** Metrics m0, m1, ... each with one event at the start and one at the end of its span, in minutes. */
    public static List<EventData> spans(int[]... spans) throws EventCooccurrenceException {
        List<EventData> events = new ArrayList<>();
        for (int i = 0; i < spans.length; i++) {
            // For example, span {0, 100} on m0 gives events at DAY+3600 and DAY+9600, both at
            // severity 3, so no clear events are involved.
            events.add(event("m" + i, 3600 + spans[i][0] * 60L, 3));
            events.add(event("m" + i, 3600 + spans[i][1] * 60L, 3));
        }
        return events;
    }

    public static List<List<Long>> windows(List<Pair<Long, Long>> windows) {
        List<List<Long>> plain = new ArrayList<>();
        for (Pair<Long, Long> window : windows) {
            plain.add(List.of(window.getValue0(), window.getValue1()));
        }
        return plain;
    }
}
