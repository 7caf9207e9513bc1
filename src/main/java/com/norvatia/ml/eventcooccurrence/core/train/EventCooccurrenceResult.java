/*
 * Holds the output of one training run: the model identifier, the pairwise score matrix, the
 * mapping from metric names to matrix indices, and any clusters found, each replaceable after
 * construction.
 */
package com.norvatia.ml.eventcooccurrence.core.train;

import java.util.Map;
import java.util.Set;

public class EventCooccurrenceResult {
  private String modelId;
  /**
   * Row and column positions are the integer values of metricLabelMap.
   */
  private float[][] allScoreMatrix;
  private Map<String, Integer> metricLabelMap;
  /**
   * Null when training ran without a problem type.
   */
  private Map<Integer, Set<Integer>> idClusterMap;


  public EventCooccurrenceResult(String modelId, float[][] allScoreMatrix, Map<String, Integer> metricLabelMap,
                                 Map<Integer, Set<Integer>> idClusterMap) {
    this.modelId = modelId;
    this.allScoreMatrix = allScoreMatrix;
    this.metricLabelMap = metricLabelMap;
    this.idClusterMap = idClusterMap;
  }

  public float[][] getAllScoreMatrix() {
    return allScoreMatrix;
  }

  public void setAllScoreMatrix(float[][] allScoreMatrix) {
    this.allScoreMatrix = allScoreMatrix;
  }

  public Map<String, Integer> getMetricLabelMap() {
    return metricLabelMap;
  }

  public void setMetricLabelMap(Map<String, Integer> metricLabelMap) {
    this.metricLabelMap = metricLabelMap;
  }

  public Map<Integer, Set<Integer>> getIdClusterMap() {
    return idClusterMap;
  }

  public void setIdClusterMap(Map<Integer, Set<Integer>> idClusterMap) {
    this.idClusterMap = idClusterMap;
  }

  public String getModelId() {
    return modelId;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }
}
