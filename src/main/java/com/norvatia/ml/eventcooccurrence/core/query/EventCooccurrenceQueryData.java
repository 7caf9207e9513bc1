/*
 * Turns query labels into numeric ids through a label map and keeps the labels that have no id.
 * The runner calls getQueryData once, then asks hasValidTransaction before reading the ids and the
 * inverted map.
 */
package com.norvatia.ml.eventcooccurrence.core.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventCooccurrenceQueryData {

    private List<String> unprocessedMetrics;
    private Set<Integer> ids;

    public EventCooccurrenceQueryData() {
        super();
        unprocessedMetrics = new ArrayList<>();
    }

    /**
     * Each label is trimmed before lookup. ids is replaced on every call, while unmatched labels
     * are appended to the list made in the constructor, so that list keeps entries from earlier
     * calls.
     */
    public void getQueryData(Set<String> labels, Map<String, Integer> metricLabelMap) {
        ids = new HashSet<>(labels.size());
        for(String label : labels){
            label = label.trim();
            if (metricLabelMap.containsKey(label)) {
                ids.add(metricLabelMap.get(label));
            } else {
                unprocessedMetrics.add(label);
            }
        }
    }

    /**
     * False both before getQueryData runs and when no label matched.
     */
    public boolean hasValidTransaction() {
        return ids != null && !ids.isEmpty();
    }

    /**
     * If two labels share an id, the label seen last in the map's iteration wins.
     */
    public Map<Integer, String> getIdToLabelMap(Map<String, Integer> metricLabelMap) {
        Map<Integer, String> idToLabel = new HashMap<>(metricLabelMap.size());
        for (Map.Entry<String, Integer> entry : metricLabelMap.entrySet()) {
            idToLabel.put(entry.getValue(), entry.getKey());
        }
        return idToLabel;
    }

    public List<String> getUnprocessedMetrics() {
        return unprocessedMetrics;
    }

    public void setUnprocessedMetrics(List<String> unprocessedMetrics) {
        this.unprocessedMetrics = unprocessedMetrics;
    }

    public Set<Integer> getIds() {
        return ids;
    }

    public void setIds(Set<Integer> ids) {
        this.ids = ids;
    }

}
