/*
 * Checks how a query splits its labels into chosen clusters, known labels left over, and labels
 * not in the map.
 */
package com.norvatia.ml.eventcooccurrence.core.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class QueryRunnerTest {

    private static final Map<String, Integer> LABELS = Map.of("a", 0, "b", 1, "c", 2, "d", 3, "e", 4, "f", 5, "h", 7);

    @Test
    void choosesDisjointClustersLargestFirst() throws Exception {
        // Cluster 2 is the largest match and wins over 1, which shares c with it; 3 matches only e.
        Map<Integer, Set<Integer>> clusters = Map.of(1, Set.of(2, 3), 2, Set.of(0, 1, 2), 3, Set.of(4, 7));
        // " b" still matches b, so labels are trimmed. Cluster 1 (c, d) is dropped because it
        // shares c with the chosen cluster 2, which leaves d infrequent. f has label 5, which is
        // in no cluster, and x has no label at all. h belongs to cluster 3 but was not asked for,
        // so only e matches there.
        EventCooccurrenceQueryResult result = new EventCooccurrenceQueryRunner()
                .query(List.of("a", " b", "c", "d", "e", "f", "x"), clusters, LABELS);

        assertEquals(Map.of(2, Set.of("a", "b", "c"), 3, Set.of("e")), result.getMatchingClusters());
        assertEquals(Set.of("d", "f"), result.getProcessedInfrequentItems());
        assertEquals(List.of("x"), result.getUnprocessedItems());
    }

    @Test
    void noKnownLabelGivesEmptyResultWithUnknownLabels() throws Exception {
        // Order of unprocessed items is not asserted, so they are compared as a set.
        EventCooccurrenceQueryResult result = new EventCooccurrenceQueryRunner()
                .query(List.of("x", "y"), Map.of(1, Set.of(0, 1)), LABELS);

        assertEquals(Map.of(), result.getMatchingClusters());
        assertEquals(Set.of(), result.getProcessedInfrequentItems());
        assertEquals(Set.of("x", "y"), Set.copyOf(result.getUnprocessedItems()));
    }
}
