/*
 * Builds a small event history in memory, trains a co-occurrence model with connected-components
 * clustering, then updates that model with a later batch and queries a list of labels against the
 * updated clusters. One scorer instance goes to both train and update, so the decay, weights and
 * clustering threshold come from one place. The update needs three things from the trained result:
 * its label map, its full score matrix and its model id. The name lookup is rebuilt from the
 * updated label map before the changed scores and clusters are printed, because the new metric
 * gets a new label.
 */
import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.query.EventCooccurrenceQueryResult;
import com.norvatia.ml.eventcooccurrence.core.query.EventCooccurrenceQueryRunner;
import com.norvatia.ml.eventcooccurrence.core.train.EventCooccurrenceResult;
import com.norvatia.ml.eventcooccurrence.core.train.EventCooccurrenceTrainRunner;
import com.norvatia.ml.eventcooccurrence.core.train.ProblemType;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventData;
import com.norvatia.ml.eventcooccurrence.core.train.data.TrainParameters;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTests;
import com.norvatia.ml.eventcooccurrence.core.utils.EventCooccurrenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Plays the caller's part: hands in its own scorer, trains a model on a few hours of events,
 * updates it with later events and queries a list of labels against its clusters.
 */
public class TrainAndQuery {

    /** The caller's settings: INSTANTANEOUS and IOU_CLEAR_EVENTS at half weight each. */
    static class ExampleScorer implements EventCooccurrenceScorer {
        /**
         * In update, the shown tests blend an old pair score with the new batch's score as
         * decay*old + (1-decay)*new. At 0.5 the two count equally, so an old 0.8 and a new 0.4
         * become 0.6.
         */
        public float getDecayFactor() { return 0.5f; }
        public Map<EventCooccurrenceTests, Float> getTestWeightageMap() {
            // The weights must sum to 1, and AOI cannot be combined with AOI_CLEAR_EVENTS, or
            // training fails with INVALID_PARAMETER.
            return Map.of(EventCooccurrenceTests.INSTANTANEOUS, 0.5f, EventCooccurrenceTests.IOU_CLEAR_EVENTS, 0.5f);
        }
        public float getHourDifferenceNormalizationScore() { return 0.1f; }
        /**
         * Must be above 0; a sigma of 0 is refused.
         */
        public int getGaussianSigma() { return 60; }
        public boolean findClosestPair() { return false; }
        public long getMaxAllowedTimeDifferenceMinutes() { return 5; }
        public boolean getOnlyOverlapped() { return false; }
        /**
         * Must not be negative; -1 is refused.
         */
        public int getBufferTimeMinutes() { return 0; }
        /**
         * Pairs scoring under this do not link metrics into a cluster; once a problem type is
         * given, a value such as 1.5 is refused.
         */
        public float getMinimumCooccurrenceScore() { return 0.3f; }
        public int getMinSizeForCliquesToFormCommunities() { return 3; }
    }

    /**
     * Severity 5 is what the clear-event windows treat as a clear: it closes the window that a
     * firing opened.
     */
    static final int CLEAR = 5;

    /**
     * EventData checks its input on construction: it refuses a blank metric, a negative severity
     * and a millisecond-scale timestamp. The time strings here come both with and without seconds
     * (burst[0] + ":40").
     */
    static void add(List<EventData> events, String metric, String time, int severity) throws Exception {
        events.add(new EventData(metric, EventCooccurrenceUtils.getUnixTimestamp(time), severity));
    }

    /**
     * Inverts metric name to label into label to name, sorted by label, so matrix indices and
     * cluster members can be printed by name.
     */
    static Map<Integer, String> names(Map<String, Integer> metricLabelMap) {
        Map<Integer, String> names = new TreeMap<>();
        metricLabelMap.forEach((name, label) -> names.put(label, name));
        return names;
    }

    /**
     * Copying into a TreeMap prints clusters in id order, and the TreeSet prints members sorted by
     * name. The names map must come from the same result as the clusters.
     */
    static void printClusters(Map<Integer, Set<Integer>> clusters, Map<Integer, String> names) {
        for (Map.Entry<Integer, Set<Integer>> cluster : new TreeMap<>(clusters).entrySet()) {
            Set<String> members = new TreeSet<>();
            cluster.getValue().forEach(label -> members.add(names.get(label)));
            System.out.println("  cluster " + cluster.getKey() + ": " + members);
        }
    }

    public static void main(String[] args) throws Exception {
        EventCooccurrenceScorer scorer = new ExampleScorer();

        // cpu, memory and latency fire together three times; disk fires on its own twice.
        List<EventData> events = new ArrayList<>();
        // Each burst holds a start time and a clear time. For 08:00/08:30, cpu and latency fire at
        // 08:00 and memory at 08:00:40; cpu and memory clear at 08:30 and latency at 08:30:30.
        for (String[] burst : new String[][] { { "08:00", "08:30" }, { "10:00", "10:20" }, { "12:05", "12:40" } }) {
            add(events, "cpu.high", "2026-12-01 " + burst[0], 3);
            add(events, "memory.high", "2026-12-01 " + burst[0] + ":40", 3);
            add(events, "latency.high", "2026-12-01 " + burst[0], 4);
            add(events, "cpu.high", "2026-12-01 " + burst[1], CLEAR);
            add(events, "memory.high", "2026-12-01 " + burst[1], CLEAR);
            add(events, "latency.high", "2026-12-01 " + burst[1] + ":30", CLEAR);
        }
        // Disk fires 09:15–09:40 and 11:30–11:45, between the bursts and never inside one.
        add(events, "disk.full", "2026-12-01 09:15", 2);
        add(events, "disk.full", "2026-12-01 09:40", CLEAR);
        add(events, "disk.full", "2026-12-01 11:30", 2);
        add(events, "disk.full", "2026-12-01 11:45", CLEAR);
        // The training window must contain every event (anything past it is refused as out of
        // bounds) and first must not be after last. The latest event, 12:40:30, falls before
        // 13:00.
        long first = EventCooccurrenceUtils.getUnixTimestamp("2026-12-01 08:00");
        long last = EventCooccurrenceUtils.getUnixTimestamp("2026-12-01 13:00");

        EventCooccurrenceTrainRunner runner = new EventCooccurrenceTrainRunner();
        // The five-argument form starts a new model: no prior label map, scores or model id.
        EventCooccurrenceResult trained = runner.train(new TrainParameters(events, first, last, scorer, ProblemType.CONNECTED_COMPONENTS));
        Map<Integer, String> names = names(trained.getMetricLabelMap());
        System.out.println("Trained model " + trained.getModelId());
        System.out.println("Label map: " + new TreeMap<>(trained.getMetricLabelMap()));
        System.out.println("Clusters (connected components, minimum score " + scorer.getMinimumCooccurrenceScore() + "):");
        printClusters(trained.getIdClusterMap(), names);

        // The next day: cpu and memory fire again with a new metric; latency and disk stay quiet.
        float[][] oldScores = trained.getAllScoreMatrix();
        // network.errors has not been seen before, so the update adds a label for it and grows the
        // matrix by one row and column.
        List<EventData> later = new ArrayList<>();
        add(later, "cpu.high", "2026-12-02 09:00", 3);
        add(later, "network.errors", "2026-12-02 09:01", 3);
        add(later, "memory.high", "2026-12-02 09:02", 3);
        add(later, "cpu.high", "2026-12-02 09:25", CLEAR);
        add(later, "network.errors", "2026-12-02 09:25", CLEAR);
        add(later, "memory.high", "2026-12-02 09:30", CLEAR);
        // The eight-argument form needs both the label map and the score matrix, of matching size,
        // and a non-blank model id. The window 09:00–10:00 covers the batch, whose last event is
        // at 09:30.
        TrainParameters update = new TrainParameters(later, EventCooccurrenceUtils.getUnixTimestamp("2026-12-02 09:00"),
                EventCooccurrenceUtils.getUnixTimestamp("2026-12-02 10:00"), scorer, ProblemType.CONNECTED_COMPONENTS,
                trained.getMetricLabelMap(), oldScores, trained.getModelId());
        // The model id carries over unchanged.
        EventCooccurrenceResult updated = runner.update(update);
        names = names(updated.getMetricLabelMap());
        float[][] newScores = updated.getAllScoreMatrix();
        System.out.println();
        System.out.println("Updated model " + updated.getModelId() + " with decay " + scorer.getDecayFactor());
        System.out.println("Label map: " + new TreeMap<>(updated.getMetricLabelMap()));
        System.out.println("Changed scores:");
        // Only the upper triangle is walked, since the score matrix is symmetric. Row and column
        // indices are labels, so names.get(i) gives the metric.
        for (int i = 0; i < newScores.length; i++) {
            for (int j = i + 1; j < newScores.length; j++) {
                // A pair is known only if both labels fit the old matrix; any pair with
                // network.errors is printed as "new". Exact float inequality filters out pairs the
                // update left as they were, such as those between the two quiet metrics.
                boolean known = i < oldScores.length && j < oldScores.length;
                float before = known ? oldScores[i][j] : 0;
                if (!known || before != newScores[i][j]) {
                    System.out.printf("  %s / %s: %s -> %.4f%n", names.get(i), names.get(j),
                            known ? String.format("%.4f", before) : "new", newScores[i][j]);
                }
            }
        }
        System.out.println("Clusters:");
        printClusters(updated.getIdClusterMap(), names);

        // swap.used never appeared in any batch. The query tests put such labels in the
        // unprocessed items, and put known labels outside the chosen clusters in the infrequent
        // items.
        List<String> labels = List.of("cpu.high", "memory.high", "disk.full", "swap.used");
        // Querying needs at least two distinct metrics, plus a non-empty cluster map and label
        // map.
        EventCooccurrenceQueryResult result = new EventCooccurrenceQueryRunner().query(labels, updated.getIdClusterMap(), updated.getMetricLabelMap());
        System.out.println();
        System.out.println("Query " + labels + ":");
        System.out.println("  matching clusters: " + new TreeMap<>(result.getMatchingClusters()));
        System.out.println("  infrequent items: " + result.getProcessedInfrequentItems());
        System.out.println("  unprocessed items: " + result.getUnprocessedItems());
    }
}
