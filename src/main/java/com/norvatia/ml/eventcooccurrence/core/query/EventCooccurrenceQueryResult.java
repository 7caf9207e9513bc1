/*
 * Holds one query's answer: the chosen clusters as label sets keyed by cluster id, the matched
 * labels that no chosen cluster covered, and the labels that had no id. The constructor starts all
 * three as empty mutable collections.
 */
package com.norvatia.ml.eventcooccurrence.core.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventCooccurrenceQueryResult {
    private Map<Integer, Set<String>> matchingClusters;
    private Set<String> processedInfrequentItems;
    private List<String> unprocessedItems;
    
    public EventCooccurrenceQueryResult() {
        super();
        matchingClusters = new HashMap<>();
        processedInfrequentItems = new HashSet<>();
        unprocessedItems = new ArrayList<>();
    }

    public Map<Integer, Set<String>> getMatchingClusters() {
        return matchingClusters;
    }

    public void setMatchingClusters(Map<Integer, Set<String>> matchingClusters) {
        this.matchingClusters = matchingClusters;
    }

    public Set<String> getProcessedInfrequentItems() {
        return processedInfrequentItems;
    }

    public void setProcessedInfrequentItems(Set<String> processedInfrequentItems) {
        this.processedInfrequentItems = processedInfrequentItems;
    }

    public List<String> getUnprocessedItems() {
        return unprocessedItems;
    }

    public void setUnprocessedItems(List<String> unprocessedItems) {
        this.unprocessedItems = unprocessedItems;
    }

    /**
     * Replaces the first two collections with immutable empty ones, so adding to them throws
     * UnsupportedOperationException; the unprocessed list stays the fresh mutable list, for the
     * caller to set or fill.
     */
    public static EventCooccurrenceQueryResult emptyResult(){
        EventCooccurrenceQueryResult emptyResult =new EventCooccurrenceQueryResult() ;
        emptyResult.setMatchingClusters(Collections.emptyMap());
        emptyResult.setProcessedInfrequentItems(Collections.emptySet());
        return emptyResult;
    }
    
}
