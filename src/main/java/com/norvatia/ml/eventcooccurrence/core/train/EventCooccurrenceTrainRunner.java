/*
 * Drives one training or update pass. It validates the parameters, builds event data under a new
 * or reused model ID, and scores every metric pair through AlgorithmRunner. It can then group
 * metrics into clusters from that score matrix, using the scorer's minimum co-occurrence score as
 * the generator's threshold and the problem type to pick the method. Each call overwrites the data
 * and modelId fields, so getData reflects only the most recent call.
 */
package com.norvatia.ml.eventcooccurrence.core.train;

import com.norvatia.ml.eventcooccurrence.core.EventCooccurrenceValidator;
import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;
import com.norvatia.ml.eventcooccurrence.core.train.cluster.ClusterGenerator;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventCooccurrenceData;
import com.norvatia.ml.eventcooccurrence.core.train.data.TrainParameters;
import com.norvatia.ml.eventcooccurrence.core.utils.EventCooccurrenceUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventCooccurrenceTrainRunner {
  private static final Logger LOGGER = Logger.getLogger(EventCooccurrenceTrainRunner.class.getName());
  /**
   * Once set true through setValidated, validateTrainingData skips the validator entirely; nothing
   * in this class sets it.
   */
  private boolean isValidated = false;
  private EventCooccurrenceData data;
  private String modelId;


  public EventCooccurrenceResult train(TrainParameters trainParameters) throws EventCooccurrenceException {
    validateTrainingData(trainParameters);
    // Without a model ID, a fresh one is generated and the data assigns labels itself; with one,
    // the supplied label map is passed in along with the events.
    if (trainParameters.getModelId() == null) {
      modelId = EventCooccurrenceUtils.getNewModelId();
      data = new EventCooccurrenceData(trainParameters.getEvents(), trainParameters.getFirstTimestamp(),
              trainParameters.getLastTimestamp());
    } else {
      modelId = trainParameters.getModelId();
      data = new EventCooccurrenceData(trainParameters.getEvents(), trainParameters.getFirstTimestamp(),
              trainParameters.getLastTimestamp(), trainParameters.getMetricLabelMap());
    }
    LOGGER.log(Level.INFO, "Training event co-occurrence model with ID: {0}", modelId);

    AlgorithmRunner algoRunner = new AlgorithmRunner(data, trainParameters.getTestScorer());
    // A null prior matrix makes every pair score fresh, with no decay.
    float[][] allScoreMatrix = algoRunner.findCooccurrence(trainParameters.getAllScoreMatrix());
    // No problem type means scoring only, and the result carries a null cluster map.
    if (trainParameters.getProblemType() == null) {
      return new EventCooccurrenceResult(modelId, allScoreMatrix, data.getMetricLabelMap(), null);
    }
    LOGGER.log(Level.INFO, "Generating clusters for problem type: {0}", trainParameters.getProblemType());
    ClusterGenerator clusterer = new ClusterGenerator(allScoreMatrix, trainParameters.getTestScorer().getMinimumCooccurrenceScore());

    List<Set<Integer>> clusters = null;
    // With no valid edges, clustering is skipped for every problem type and the still-null cluster
    // list is what gets converted.
    if (clusterer.getValidEdgesCount() < 1) {
      LOGGER.log(Level.SEVERE, "No valid edges found for problem type {0}. Returning empty clusters.", trainParameters.getProblemType());
      return new EventCooccurrenceResult(modelId, allScoreMatrix, data.getMetricLabelMap(),
              clusterer.convertListToIDClusterMap(clusters));
    }
    switch (trainParameters.getProblemType()) {
      case CONNECTED_COMPONENTS:
        clusters = clusterer.getConnectedComponents();
        break;
      case CLIQUES:
        clusters = clusterer.getCliquesPivot();
        break;
      case COMMUNITIES:
        // Communities also take the scorer's minimum clique size setting.
        clusters = clusterer.getCommunities(trainParameters.getTestScorer().getMinSizeForCliquesToFormCommunities());
        break;
      default:
        // Reached only for a ProblemType constant not handled by the cases above.
        throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Unsupported problem type: " + trainParameters.getProblemType());
    }
    Map<Integer, Set<Integer>> idClusterMap = clusterer.convertListToIDClusterMap(clusters);
    return new EventCooccurrenceResult(modelId, allScoreMatrix, data.getMetricLabelMap(), idClusterMap);
  }

  /**
   * Identical to training; an update differs only in what the parameters carry, such as a model ID
   * and a prior score matrix.
   */
  public EventCooccurrenceResult update(TrainParameters trainParameters) throws EventCooccurrenceException {
    return train(trainParameters);
  }

  protected void validateTrainingData(TrainParameters trainParameters) throws EventCooccurrenceException {
    if (!isValidated) {
      LOGGER.log(Level.INFO, "Validating EventCooccurence Training Data and Parameters...");
      EventCooccurrenceValidator.validateTrainingParams(trainParameters);
    }
  }


  public boolean isValidated() {
    return isValidated;
  }

  public void setValidated(boolean isValidated) {
    this.isValidated = isValidated;
  }

  public EventCooccurrenceData getData() {
    return data;
  }

  public void setData(EventCooccurrenceData data) {
    this.data = data;
  }
}
