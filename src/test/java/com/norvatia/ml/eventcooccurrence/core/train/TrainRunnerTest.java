/*
 * Trains on small hand-built event sets and checks the label map, the symmetric score matrix, each
 * scoring test's score against hand-worked values, the clusters each problem type gives, and how
 * update combines old and new scores. Each train call builds a new runner, so no state carries
 * between calls.
 */
package com.norvatia.ml.eventcooccurrence.core.train;

import static com.norvatia.ml.eventcooccurrence.core.Fixtures.DAY;
import static com.norvatia.ml.eventcooccurrence.core.Fixtures.event;
import static com.norvatia.ml.eventcooccurrence.core.Fixtures.scorer;
import static com.norvatia.ml.eventcooccurrence.core.Fixtures.spans;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.eventcooccurrence.core.Fixtures.Scorer;
import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventData;
import com.norvatia.ml.eventcooccurrence.core.train.data.TrainParameters;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTests;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TrainRunnerTest {

    /**
     * The window covers every event used here, the latest being the m5 span end at 3600 + 1110*60
     * = 70200.
     */
    private static final long FIRST = DAY + 60;
    private static final long LAST = DAY + 80000;

    private static EventCooccurrenceResult train(List<EventData> events, Scorer scorer, ProblemType type) throws EventCooccurrenceException {
        return new EventCooccurrenceTrainRunner().train(new TrainParameters(events, FIRST, LAST, scorer, type));
    }

    /** a and b fire and clear together twice; c fires and clears on its own, hours later. */
    private static List<EventData> cofiring() throws EventCooccurrenceException {
        return List.of(
                event("a", 3600, 3), event("b", 3660, 3), event("a", 5400, 5), event("b", 5400, 5),
                event("a", 36000, 3), event("b", 36000, 4), event("a", 37800, 5), event("b", 37860, 5),
                event("c", 50000, 3), event("c", 51800, 5));
    }

    private static Set<Set<Integer>> clusters(EventCooccurrenceResult result) {
        return new HashSet<>(result.getIdClusterMap().values());
    }

    @Test
    void trainsScoresWithoutProblemType() throws Exception {
        // " a " is trimmed to "a", and labels follow the order of first appearance. a and b fire
        // near 3600 and again at 7200, while c fires alone at 30000.
        List<EventData> events = List.of(event(" a ", 3600, 3), event("b", 3660, 3), event("c", 30000, 3),
                event("a", 7200, 3), event("b", 7200, 3));
        EventCooccurrenceResult result = train(events, scorer(EventCooccurrenceTests.INSTANTANEOUS), null);

        assertTrue(result.getModelId().startsWith("EC_"));
        assertEquals(Map.of("a", 0, "b", 1, "c", 2), result.getMetricLabelMap());
        float[][] m = result.getAllScoreMatrix();
        assertEquals(3, m.length);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(m[i][j], m[j][i]);
            }
        }
        assertTrue(m[0][1] > m[0][2] && m[0][1] > m[1][2], "co-firing pair scores highest");
        // Without a problem type no clustering runs, so the cluster map is null.
        assertNull(result.getIdClusterMap());
    }

    @Test
    void eachScoringTestRunsThroughTrainingAndTwoBlendByWeight() throws Exception {
        // a-b worked out by hand: spans [3600,37800] and [3660,37860]; windows [3600,5400],
        // [36000,37800] and [3660,5400], [36000,37860]; warp distances 2 (DTW) and 1 (clear states).
        Map<EventCooccurrenceTests, Double> expected = Map.of(
                EventCooccurrenceTests.DTW, 0.6 * (6 - Math.sqrt(2)) / 6 + 0.3 + 0.1 * 2 / 6,
                EventCooccurrenceTests.AOI, 34140 / 34200.0,
                EventCooccurrenceTests.IOU, 34140 / 34260.0,
                EventCooccurrenceTests.AOI_CLEAR_EVENTS, 1.0,
                EventCooccurrenceTests.IOU_CLEAR_EVENTS, (1740 / 1800.0 + 1800 / 1860.0) / 2,
                EventCooccurrenceTests.DTW_CLEAR_EVENTS, 0.6 * 5 / 6 + 0.3 + 0.1 * 2 / 6);
        // In the expected values above, IOU is intersection [3660,37800] = 34140 over union
        // [3600,37860] = 34260, and AOI divides the same 34140 by a span length of 34200.
        // IOU_CLEAR_EVENTS averages the two window pairs: 1740/1800 and 1800/1860.
        for (EventCooccurrenceTests test : EventCooccurrenceTests.values()) {
            float[][] m = train(cofiring(), scorer(test), null).getAllScoreMatrix();
            assertTrue(m[0][1] > m[0][2] && m[0][1] > m[1][2], test.name());
            if (expected.containsKey(test)) {
                assertEquals(expected.get(test), m[0][1], 1e-6, test.name());
            }
        }
        float[][] dtw = train(cofiring(), scorer(EventCooccurrenceTests.DTW), null).getAllScoreMatrix();
        float[][] iou = train(cofiring(), scorer(EventCooccurrenceTests.IOU_CLEAR_EVENTS), null).getAllScoreMatrix();
        Scorer blend = new Scorer(Map.of(EventCooccurrenceTests.DTW, 0.25f, EventCooccurrenceTests.IOU_CLEAR_EVENTS, 0.75f));
        float[][] blended = train(cofiring(), blend, null).getAllScoreMatrix();
        for (int[] pair : new int[][] { { 0, 1 }, { 0, 2 }, { 1, 2 } }) {
            int i = pair[0], j = pair[1];
            // The blend is linear per pair, with the weights applied to each test's own score.
            assertEquals(0.25 * dtw[i][j] + 0.75 * iou[i][j], blended[i][j], 1e-6);
        }
        // Only a clear event for a: its state series is all zeros, and warps to b's at distance 1.
        float[][] cleared = train(List.of(event("a", 3600, 5), event("b", 3660, 3)),
                scorer(EventCooccurrenceTests.DTW_CLEAR_EVENTS), null).getAllScoreMatrix();
        assertEquals(0.6 * (2 - 1) / 2 + 0.3, cleared[0][1], 1e-6);
    }

    @Test
    void clustersByEachProblemType() throws Exception {
        // IOU of the spans: m0-m1-m2 and m1-m2-m3 are triangles sharing two metrics, m3-m6-m7 a
        // triangle sharing only m3, and m4-m5 a lone edge; m0-m3 and m2-m7 stay below 0.5.
        List<EventData> events = spans(new int[] { 0, 100 }, new int[] { 20, 120 }, new int[] { 30, 130 },
                new int[] { 50, 150 }, new int[] { 1000, 1100 }, new int[] { 1010, 1110 }, new int[] { 80, 180 },
                new int[] { 65, 165 });
        Scorer scorer = scorer(EventCooccurrenceTests.IOU);

        // Every edge at or above 0.5 joins a component, so the three triangles merge into one
        // component and m4-m5 forms the other.
        assertEquals(Set.of(Set.of(0, 1, 2, 3, 6, 7), Set.of(4, 5)), clusters(train(events, scorer, ProblemType.CONNECTED_COMPONENTS)));
        EventCooccurrenceResult cliques = train(events, scorer, ProblemType.CLIQUES);
        // Maximal cliques are returned, including the two-member m4-m5. As the smallest of the
        // four, it holds id 4 after the three triangles.
        assertEquals(Set.of(Set.of(0, 1, 2), Set.of(1, 2, 3), Set.of(3, 6, 7), Set.of(4, 5)), clusters(cliques));
        assertEquals(Set.of(4, 5), cliques.getIdClusterMap().get(4), "largest cliques take the first ids");
        EventCooccurrenceResult communities = train(events, scorer, ProblemType.COMMUNITIES);
        // With a minimum clique size of 3, triangles sharing two metrics merge into {0,1,2,3},
        // while m3-m6-m7 shares only m3 and stays apart. m4-m5 still comes out as its own cluster.
        assertEquals(Set.of(Set.of(0, 1, 2, 3), Set.of(3, 6, 7), Set.of(4, 5)), clusters(communities));
        assertEquals(3, communities.getIdClusterMap().size());

        scorer.minimumScore = 0.99f;
        // No pair reaches 0.99, which gives an empty map rather than null.
        assertEquals(Map.of(), train(events, scorer, ProblemType.CLIQUES).getIdClusterMap());
    }

    @Test
    void updateBlendsDecaysKeepsAndGrows() throws Exception {
        Scorer scorer = scorer(EventCooccurrenceTests.IOU);
        scorer.decay = 0.25f;
        EventCooccurrenceResult old = train(spans(new int[] { 0, 100 }, new int[] { 20, 120 }, new int[] { 30, 130 },
                new int[] { 50, 150 }), scorer, null);
        float[][] before = old.getAllScoreMatrix();

        // Later: m0 and m1 again, a new metric m9, m2 and m3 absent.
        List<EventData> later = List.of(event("m0", 40000, 3), event("m1", 40600, 3), event("m9", 40000, 3),
                event("m0", 43000, 3), event("m1", 43000, 3), event("m9", 42000, 3));
        float[][] fresh = train(later, scorer, null).getAllScoreMatrix();
        // The label map is passed as a mutable copy, so old's own map is left untouched.
        EventCooccurrenceResult updated = new EventCooccurrenceTrainRunner().update(new TrainParameters(later, FIRST, LAST,
                scorer, null, new HashMap<>(old.getMetricLabelMap()), before, old.getModelId()));
        float[][] after = updated.getAllScoreMatrix();

        assertEquals(old.getModelId(), updated.getModelId());
        assertEquals(4, updated.getMetricLabelMap().get("m9"));
        assertEquals(5, after.length);
        // A pair present in both batches blends 0.25 old with 0.75 new.
        assertEquals(0.25 * before[0][1] + 0.75 * fresh[0][1], after[0][1], 1e-6);
        // m2 is absent from the batch, so m0-m2 gets a new score of 0 and decays to a quarter of
        // its old value.
        assertEquals(0.25 * before[0][2], after[0][2], 1e-6);
        // Pairs where neither metric appears in the batch keep their score without decay, on both
        // sides of the matrix.
        assertEquals(before[2][3], after[2][3]);
        assertEquals(before[2][3], after[3][2]);
        // Pairs with the new metric take the batch score unblended.
        assertEquals(fresh[0][2], after[0][4], 1e-6);
        assertEquals(0f, after[2][4]);
    }
}
