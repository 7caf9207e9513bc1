/*
 * Checks that training and querying refuse bad input with the expected ResponseCode and a message
 * fragment. Scorer settings fail with INVALID_PARAMETER and data faults with INVALID_DATA. Each
 * test first makes an accepted call, so a refusal comes from the single setting the later call
 * changes. Checks that depend on the problem type run only when a type is given.
 */
package com.norvatia.ml.eventcooccurrence.core;

import static com.norvatia.ml.eventcooccurrence.core.Fixtures.DAY;
import static com.norvatia.ml.eventcooccurrence.core.Fixtures.event;
import static com.norvatia.ml.eventcooccurrence.core.Fixtures.scorer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.eventcooccurrence.core.Fixtures.Scorer;
import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;
import com.norvatia.ml.eventcooccurrence.core.query.EventCooccurrenceQueryRunner;
import com.norvatia.ml.eventcooccurrence.core.train.EventCooccurrenceTrainRunner;
import com.norvatia.ml.eventcooccurrence.core.train.ProblemType;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventData;
import com.norvatia.ml.eventcooccurrence.core.train.data.TrainParameters;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTests;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ValidatorTest {

    /**
     * The window is two hours. The default events at 60 and 120 seconds fall inside it, and an
     * event at 7260 falls past it.
     */
    private static final long FIRST = DAY;
    private static final long LAST = DAY + 7200;

    /** One runner per test, so each check also runs on a runner that has already trained. */
    private final EventCooccurrenceTrainRunner runner = new EventCooccurrenceTrainRunner();

    /**
     * Matching only a fragment keeps the test independent of the full wording, and passing the
     * actual message as the failure text shows what came back.
     */
    private static void refused(ResponseCode code, String message, Executable call) {
        EventCooccurrenceException e = assertThrows(EventCooccurrenceException.class, call);
        assertEquals(code, e.getResponseCode());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    private static List<EventData> events() throws EventCooccurrenceException {
        return List.of(event("a", 60, 3), event("b", 120, 3));
    }

    private void train(Scorer scorer, ProblemType type) throws EventCooccurrenceException {
        runner.train(new TrainParameters(events(), FIRST, LAST, scorer, type));
    }

    /**
     * The IOU scorer and null problem type keep scorer and clustering checks out of the way, so
     * only the data can cause a refusal.
     */
    private void train(List<EventData> events, long first, long last) throws EventCooccurrenceException {
        runner.train(new TrainParameters(events, first, last, scorer(EventCooccurrenceTests.IOU), null));
    }

    @Test
    void refusesBadScorerSettingsWithInvalidParameter() throws Exception {
        // Weights whose float sum is 0.99999994 still count as summing to 1.
        train(new Scorer(Map.of(EventCooccurrenceTests.IOU, 0.21f, EventCooccurrenceTests.AOI, 0.26f,
                EventCooccurrenceTests.INSTANTANEOUS, 0.53f)), null);
        ResponseCode p = ResponseCode.INVALID_PARAMETER;
        refused(p, "Scorer cannot be null", () -> train(null, null));
        Scorer decay = scorer(EventCooccurrenceTests.IOU);
        decay.decay = 1.01f;
        // 1.01 is refused while exactly 1 is accepted (see the next test), so the upper bound is
        // inclusive.
        refused(p, "Decay factor", () -> train(decay, null));
        refused(p, "cannot be null or empty", () -> train(new Scorer(Map.of()), null));
        // Refused even though the two weights sum to 1.
        refused(p, "Cannot run both AOI and AOI_CLEAR_EVENTS", () -> train(new Scorer(Map.of(EventCooccurrenceTests.AOI, 0.5f,
                EventCooccurrenceTests.AOI_CLEAR_EVENTS, 0.5f)), null));
        // 0.5 + 0.4 sums to 0.9.
        refused(p, "do not sum up to 1", () -> train(new Scorer(Map.of(EventCooccurrenceTests.IOU, 0.5f,
                EventCooccurrenceTests.DTW, 0.4f)), null));
        Scorer buffer = scorer(EventCooccurrenceTests.AOI);
        buffer.bufferMinutes = -1;
        refused(p, "Buffer time", () -> train(buffer, null));
        Scorer hours = scorer(EventCooccurrenceTests.DTW_CLEAR_EVENTS);
        hours.hourNormalization = 1.5f;
        // An hour-difference score of 1.5 is refused for a DTW-based test.
        refused(p, "Hour difference", () -> train(hours, null));
        Scorer sigma = scorer(EventCooccurrenceTests.INSTANTANEOUS);
        sigma.sigma = 0;
        refused(p, "Gaussian Sigma", () -> train(sigma, null));

        Scorer clustering = scorer(EventCooccurrenceTests.IOU);
        clustering.minimumScore = 1.5f;
        clustering.minCliqueSize = 2;
        // The CLIQUES call fails on the score even though the clique size is also 2.
        refused(p, "Minimum cooccurrence score", () -> train(clustering, ProblemType.CLIQUES));
        // The score is reset so that COMMUNITIES fails on the clique size of 2 alone.
        clustering.minimumScore = 0.5f;
        refused(p, "greater than 2", () -> train(clustering, ProblemType.COMMUNITIES));
    }

    @Test
    void nullProblemTypeSkipsProblemTypeChecks() throws Exception {
        Scorer scorer = scorer(EventCooccurrenceTests.IOU);
        scorer.minimumScore = 1.5f;
        scorer.minCliqueSize = 2;
        scorer.decay = 1f;
        train(scorer, null);
    }

    @Test
    void refusesBadDataWithInvalidData() throws Exception {
        ResponseCode d = ResponseCode.INVALID_DATA;
        train(events(), FIRST, LAST);
        refused(d, "Train Parameters", () -> runner.train(null));
        refused(d, "Event data", () -> train(List.of(), FIRST, LAST));
        refused(d, "first or last", () -> train(events(), LAST, FIRST));
        // Timestamps scaled by 1000 look like milliseconds and are refused, both as window bounds
        // and inside EventData.
        refused(d, "epoch time in seconds", () -> train(events(), FIRST * 1000, LAST * 1000));
        refused(d, "epoch time in seconds", () -> new EventData("a", DAY * 1000, 3));
        refused(d, "Metric ID", () -> new EventData("", DAY, 3));
        refused(d, "Severity", () -> new EventData("a", DAY, -1));
        // The second event sits at DAY+7260, 60 seconds past LAST.
        refused(d, "out of bounds", () -> train(List.of(event("a", 60, 3), event("b", 7260, 3)), FIRST, LAST));

        Map<String, Integer> labels = Map.of("a", 0, "b", 1);
        float[][] square = new float[2][2];
        Scorer scorer = scorer(EventCooccurrenceTests.IOU);
        // A model id of a single space counts as blank.
        refused(d, "blank", () -> runner.train(
                new TrainParameters(events(), FIRST, LAST, scorer, null, labels, square, " ")));
        // A label map without a score matrix is refused.
        refused(d, "Both score matrix and metric label map", () -> runner.train(
                new TrainParameters(events(), FIRST, LAST, scorer, null, labels, null, "EC_1")));
        // A 3x3 matrix with two labels is refused: the sizes must match.
        refused(d, "should be same", () -> runner.train(
                new TrainParameters(events(), FIRST, LAST, scorer, null, labels, new float[3][3], "EC_1")));
    }

    @Test
    void refusesBadQueriesWithInvalidData() throws Exception {
        ResponseCode d = ResponseCode.INVALID_DATA;
        Map<Integer, Set<Integer>> clusters = Map.of(1, Set.of(0, 1));
        Map<String, Integer> labels = Map.of("a", 0, "b", 1);
        EventCooccurrenceQueryRunner q = new EventCooccurrenceQueryRunner();
        assertNotNull(q.query(List.of("a", "b"), clusters, labels));
        // "a" twice counts as one metric, so two distinct metrics are required.
        refused(d, "At least two metrics", () -> q.query(List.of("a", "a"), clusters, labels));
        refused(d, "Metrics list", () -> q.query(List.of(), clusters, labels));
        refused(d, "Metric label map", () -> q.query(List.of("a", "b"), clusters, Map.of()));
        refused(d, "Clusters data", () -> q.query(List.of("a", "b"), Map.of(), labels));
    }
}
