/*
 * Answers a query by matching a transaction of metric labels against precomputed clusters of
 * metric ids. query removes duplicate labels, validates inputs unless the runner's flag says they
 * were already checked, and maps labels to ids through EventCooccurrenceQueryData. Each cluster
 * that overlaps the transaction becomes a ClusterMatch, and matches are ranked by overlap size and
 * picked greedily so that no id is covered twice. The chosen overlaps and the leftover ids are
 * turned back into labels in an EventCooccurrenceQueryResult. The isValidated flag is the only
 * state kept between calls.
 */
package com.norvatia.ml.eventcooccurrence.core.query;

import com.norvatia.ml.eventcooccurrence.core.EventCooccurrenceValidator;
import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventCooccurrenceQueryRunner {
    /**
     * While true, query calls skip input validation. Only setValidated(true) sets it, so each
     * query is validated by default.
     */
    boolean isValidated = false;

    /**
     * Pairs a cluster id with its cluster and with the part of it present in the transaction;
     * ranking and selection use only matchedPortion.
     */
    public class ClusterMatch {
        public final int clusterId;
        public final Set<Integer> originalCluster;
        public final Set<Integer> matchedPortion;

        public ClusterMatch(int clusterId, Set<Integer> originalCluster, Set<Integer> matchedPortion) {
            this.clusterId = clusterId;
            this.originalCluster = originalCluster;
            this.matchedPortion = matchedPortion;
        }
    }

    public EventCooccurrenceQueryResult query(List<String> currentTransaction, Map<Integer, Set<Integer>> clusters, Map<String, Integer> metricLabelMap)
            throws EventCooccurrenceException {
        // Duplicates collapse here, before validation, so the list cpu, cpu counts as one label
        // and fails the two-label rule; trimming happens later, so cpu and " cpu" still count as
        // two.
        Set<String> labelsToCluster = new HashSet<>(currentTransaction);
        if (!this.isValidated) {
            EventCooccurrenceValidator.validateQueryList(labelsToCluster);
            EventCooccurrenceValidator.validateQueryLabelMap(metricLabelMap);
            EventCooccurrenceValidator.validateClusters(clusters);
        }
        EventCooccurrenceQueryData queryData = new EventCooccurrenceQueryData();
        queryData.getQueryData(labelsToCluster, metricLabelMap);
        EventCooccurrenceQueryResult queryResult = new EventCooccurrenceQueryResult();

        if (queryData.hasValidTransaction()) {
            Map<Integer, String> idToLabel = queryData.getIdToLabelMap(metricLabelMap);
            Set<Integer> currentSet = queryData.getIds();

            List<ClusterMatch> matching = new ArrayList<>();

            for (Map.Entry<Integer, Set<Integer>> entry : clusters.entrySet()) {
                int clusterId = entry.getKey();
                Set<Integer> cluster = entry.getValue();

                // The intersection is taken on a copy, so the stored cluster set is not changed.
                Set<Integer> intersection = new HashSet<>(cluster);
                intersection.retainAll(currentSet);
                if (intersection.isEmpty())
                    continue;

                // When every id of the cluster is in the transaction, the overlap equals the
                // cluster, so the cluster set itself is stored as the matched portion.
                if (currentSet.containsAll(cluster)) {
                    matching.add(new ClusterMatch(clusterId, cluster, cluster));
                } else {
                    matching.add(new ClusterMatch(clusterId, cluster, intersection));
                }
            }

            // Largest overlap comes first; List.sort is stable, so ties keep the iteration order
            // of the clusters map.
            matching.sort((a, b) -> Integer.compare(b.matchedPortion.size(), a.matchedPortion.size()));

            // Greedily keep the largest matches that share no items with those already chosen
            Map<Integer, Set<Integer>> selected = new HashMap<>();
            Set<Integer> usedItems = new HashSet<>();

            // For clusters 1={1,2,3}, 2={3,4}, 3={5} and transaction ids {1,2,3,4}, cluster 3 was
            // already skipped as disjoint, cluster 1 is taken with {1,2,3}, and cluster 2 is
            // dropped because it shares id 3.
            for (ClusterMatch match : matching) {
                if (Collections.disjoint(usedItems, match.matchedPortion)) {
                    selected.put(match.clusterId, match.matchedPortion);
                    usedItems.addAll(match.matchedPortion);
                }
            }

            // These are matched ids left uncovered, whether they belong to no cluster or lost out
            // in the greedy step; in the example above this set is {4}.
            Set<Integer> processedInfrequent = new HashSet<>(currentSet);
            processedInfrequent.removeAll(usedItems);

            Map<Integer, Set<String>> selectedMetricIDs = new HashMap<>();
            for (Map.Entry<Integer, Set<Integer>> entry : selected.entrySet()) {
                Set<String> metricIDs = new HashSet<>();
                for (int id : entry.getValue()) {
                    // An id with no label in the inverted map is reported as its decimal string.
                    metricIDs.add(idToLabel.getOrDefault(id, String.valueOf(id)));
                }
                selectedMetricIDs.put(entry.getKey(), metricIDs);
            }

            Set<String> processedInfrequentMetricIDs = new HashSet<>();
            for (int idPI : processedInfrequent) {
                processedInfrequentMetricIDs.add(idToLabel.getOrDefault(idPI, String.valueOf(idPI)));
            }

            queryResult.setMatchingClusters(selectedMetricIDs);
            queryResult.setProcessedInfrequentItems(processedInfrequentMetricIDs);
            queryResult.setUnprocessedItems(queryData.getUnprocessedMetrics());
        } else {
            // Reached when no label had an id: clusters and infrequent items are immutable and
            // empty, and the unmatched labels are still reported.
            queryResult = EventCooccurrenceQueryResult.emptyResult();
            queryResult.setUnprocessedItems(queryData.getUnprocessedMetrics());
        }

        return queryResult;
    }

    public boolean isValidated() {
        return isValidated;
    }

    /**
     * Setting true makes later query calls skip input validation until the flag is set back to
     * false.
     */
    public void setValidated(boolean isValidated) {
        this.isValidated = isValidated;
    }
}
