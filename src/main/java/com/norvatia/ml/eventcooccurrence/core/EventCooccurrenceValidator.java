/*
 * Checks training and query inputs before they are used, throwing an EventCooccurrenceException
 * with an INVALID_DATA or INVALID_PARAMETER code at the first rule that fails. Training checks
 * start at validateTrainingParams and cover the scorer settings first, then the events and time
 * bounds, then the stored matrix and label map. The scorer path checks the decay factor, then the
 * test weights, then the settings each chosen test needs, then the problem-type settings. Query
 * checks are three separate public calls, one each for the transaction labels, the label map and
 * the clusters. All methods are static and share only the fixed table of conflicting tests.
 */
package com.norvatia.ml.eventcooccurrence.core;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;
import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.train.ProblemType;
import com.norvatia.ml.eventcooccurrence.core.train.data.EventData;
import com.norvatia.ml.eventcooccurrence.core.train.data.TrainParameters;
import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTests;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventCooccurrenceValidator {

    private static final Logger LOGGER = Logger.getLogger(EventCooccurrenceValidator.class.getName());

    /**
     * Pairs of tests that may not both be keys of one weightage map; each row holds a test and its
     * clear-events variant.
     */
    private static EventCooccurrenceTests[][] conflictingPairs = {
        { EventCooccurrenceTests.AOI, EventCooccurrenceTests.AOI_CLEAR_EVENTS },
        { EventCooccurrenceTests.IOU, EventCooccurrenceTests.IOU_CLEAR_EVENTS },
        { EventCooccurrenceTests.DTW, EventCooccurrenceTests.DTW_CLEAR_EVENTS },
    };

    /**
     * Order matters only for which error is reported: scorer settings are checked before events,
     * and events before the matrix, so with several bad inputs the first one in this order is
     * thrown.
     */
    public static void validateTrainingParams(TrainParameters trainParams) throws EventCooccurrenceException {
        if (trainParams == null) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Train Parameters cannot be null or empty.");
        }
        validateScorerParams(trainParams.getTestScorer(), trainParams.getProblemType());
        validateEventInputData(trainParams.getEvents(), trainParams.getFirstTimestamp(), trainParams.getLastTimestamp());
        validateMatrixLabelMap(trainParams.getModelId(), trainParams.getAllScoreMatrix(), trainParams.getMetricLabelMap());
    }

    private static void validateEventInputData(List<EventData> events, long firstTimestamp, long lastTimestamp) throws EventCooccurrenceException {
        LOGGER.log(Level.INFO, "Validating Events Data and Boundary Timestamps...");
        if (events == null || events.isEmpty()) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Event data cannot be null or empty.");
        }
        // Both bounds must be positive, and first may equal last, so a zero-length range is
        // accepted.
        if (firstTimestamp <= 0 || lastTimestamp <= 0 || firstTimestamp > lastTimestamp) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Invalid first or last timestamp.");
        }
        // Requiring ten digits limits each bound to 1000000000 through 9999999999; a value in
        // milliseconds such as 1700000000000 has 13 digits and is rejected.
        if (String.valueOf(firstTimestamp).length() != 10 || String.valueOf(lastTimestamp).length() != 10) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Timestamp must be a valid epoch time in seconds.");
        }
    }

    private static void validateMatrixLabelMap(String modelId, float[][] allScoreMatrix, Map<String, Integer> metricLabelMap) throws EventCooccurrenceException {
        // A null modelId means no stored model, so matrix and map are not checked at all; a
        // non-null id must be non-blank and must come with both.
        if (modelId != null) {
            if (modelId.trim().isEmpty()) {
                throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "ModelId cannot be blank string.");
            }
            LOGGER.log(Level.INFO, "Validating Score Matrix and Metric Label Map for existing modelId: {0}", modelId);

            if (allScoreMatrix == null || metricLabelMap == null || metricLabelMap.isEmpty()) {
                throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Both score matrix and metric label map should be provided for existing modelId");
            }
            // The first comparison fails on an empty matrix because the map was just shown to be
            // non-empty, so row 0 exists when its width is read. With 3 labels a 3x3 matrix passes
            // and a 3x4 one does not.
            if (allScoreMatrix.length != metricLabelMap.size() || allScoreMatrix[0].length != metricLabelMap.size()) {
                throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "The number of metrics in the matrix and metric label map should be same");
            }
        }
    }

    private static void validateScorerParams(EventCooccurrenceScorer testScorer, ProblemType problemType) throws EventCooccurrenceException {
        LOGGER.log(Level.INFO, "Validating EventCooccurrenceScorer...");
        if (testScorer == null) {

            throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "EventCooccurrenceScorer cannot be null.");
        }
        // Both ends are allowed, so 0 and 1 pass while 1.01 fails.
        if (testScorer.getDecayFactor() < 0 || testScorer.getDecayFactor() > 1) {

            throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Decay factor must be between 0 and 1.");
        }

        validateTestWeightageMap(testScorer.getTestWeightageMap());
        // Runs after the weightage map check has rejected a null or empty map, so the key loop in
        // validateParamsforTest can read that map.
        validateParamsforTest(testScorer);
        validateProblemTypeParams(testScorer, problemType);
    }

    private static void validateTestWeightageMap(Map<EventCooccurrenceTests, Float> testWeightageMap) throws EventCooccurrenceException {
        LOGGER.log(Level.INFO, "Validating Test Weightage Map...");
        if (testWeightageMap == null || testWeightageMap.isEmpty()) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Test weightage map cannot be null or empty.");
        }
        // For example, a map keyed by AOI and AOI_CLEAR_EVENTS fails here even if the weights sum
        // to 1, while AOI with IOU_CLEAR_EVENTS passes.
        for (EventCooccurrenceTests[] pair : conflictingPairs) {
            if (testWeightageMap.containsKey(pair[0]) && testWeightageMap.containsKey(pair[1])) {
                throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Cannot run both " + pair[0] + " and " + pair[1] + " tests together.");
            }
        }

        // Weights are summed as floats, and the total must equal 1 up to float rounding. For
        // example, 0.5 and 0.5 pass, and so do 0.21, 0.26 and 0.53, whose float sum is 0.99999994.
        float totalWeight = 0;
        for (float weight : testWeightageMap.values()) {
            totalWeight += weight;
        }

        if (Math.abs(totalWeight - 1) > 1e-6) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "The weights of the tests do not sum up to 1.0");
        }
    }

    private static void validateParamsforTest(EventCooccurrenceScorer testScorer) throws EventCooccurrenceException {
        // Only tests chosen as keys in the weightage map trigger their setting checks, so a bad
        // Gaussian sigma is not checked unless INSTANTANEOUS is a key; any other test needs no
        // extra check here.
        for (EventCooccurrenceTests test : testScorer.getTestWeightageMap().keySet()) {
            switch (test) {
                case AOI:
                    validateBufferTimeMinutes(testScorer.getBufferTimeMinutes());
                    break;

                case DTW:
                case DTW_CLEAR_EVENTS:
                    validateHourDifferenceNormalizationScore(testScorer.getHourDifferenceNormalizationScore());
                    break;

                case INSTANTANEOUS:
                    validateGaussianSigma(testScorer.getGaussianSigma());
                    break;

                default:
                    break;
            }
        }
    }

    private static void validateBufferTimeMinutes(int bufferTimeMinutes) throws EventCooccurrenceException {
        // Zero is allowed.
        if (bufferTimeMinutes < 0) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Buffer time minutes must be a non negative number.");
        }
    }

    private static void validateGaussianSigma(float gaussianSigma) throws EventCooccurrenceException {
        // Zero and negative values fail, as do NaN and infinite values.
        if (gaussianSigma <= 0 || Float.isNaN(gaussianSigma) || Float.isInfinite(gaussianSigma)) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Gaussian Sigma must be a positive number.");
        }
    }

    private static void validateMaxSeverity(int maxSeverity) throws EventCooccurrenceException {
        if (maxSeverity <= 0) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Max severity must be a positive integer.");
        }
    }

    private static void validateHourDifferenceNormalizationScore(float score) throws EventCooccurrenceException {
        // Inclusive range, as for the decay factor: 0 and 1 both pass.
        if (score < 0 || score > 1) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Hour difference normalization score must be between 0 and 1.");
        }
    }

    private static void validateProblemTypeParams(EventCooccurrenceScorer testScorer, ProblemType problemType) throws EventCooccurrenceException {
        LOGGER.log(Level.INFO, "Validating Problem Type specific parameters...");
        // With no problem type, neither the score floor nor the clique size is checked.
        if (problemType != null) {
            if (testScorer.getMinimumCooccurrenceScore() < 0 || testScorer.getMinimumCooccurrenceScore() > 1) {
                throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Minimum cooccurrence score must be between 0 and 1 for clustering output.");
            }
            if (problemType == ProblemType.COMMUNITIES) {
                // The value must be at least 3: 2 fails and 3 passes.
                if (testScorer.getMinSizeForCliquesToFormCommunities() <= 2) {
                    throw new EventCooccurrenceException(ResponseCode.INVALID_PARAMETER, "Maximum size for cliques to form communities must be greater than 2.");
                }
            }
        }

    }

    /**
     * Labels arrive as a set, so duplicates have already collapsed, and the size rule therefore
     * needs two distinct labels.
     */
    public static void validateQueryList(Set<String> metricsList) throws EventCooccurrenceException {
        if (metricsList == null || metricsList.isEmpty()) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Metrics list cannot be null or empty.");
        }
        // Reached only with a non-null, non-empty set, so this rejects exactly the single-label
        // case.
        if (metricsList.size() < 2) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "At least two metrics are required to query clusters.");
        }
    }

    public static void validateQueryLabelMap(Map<String, Integer> metricLabelMap) throws EventCooccurrenceException {
        if (metricLabelMap == null || metricLabelMap.isEmpty()) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Metric label map cannot be null or empty.");
        }
    }

    public static void validateClusters(Map<Integer, Set<Integer>> clusters) throws EventCooccurrenceException {
        // Only presence is checked; the member sets of a cluster may still be empty.
        if (clusters == null || clusters.isEmpty()) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Clusters data cannot be null or empty.");
        }

    }
}
