/*
 * Mutable holder for the inputs of one training run: the events and their time range, a scorer,
 * the problem type, and optionally a metric label map, a precomputed score matrix and a model ID.
 * The shorter constructor leaves the three optional fields null, and the longer one sets all
 * eight. Nothing is validated or copied, so the holder shares its list, map and matrix with
 * whoever passed them in. toString reports sizes instead of contents.
 */
package com.norvatia.ml.eventcooccurrence.core.train.data;

import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.train.ProblemType;

import java.util.List;
import java.util.Map;

public class TrainParameters {
	private List<EventData> events;
	private long firstTimestamp;
	private long lastTimestamp;
	private EventCooccurrenceScorer testScorer;
	private ProblemType problemType;
	/**
	 * Pairwise score matrix; it stays null unless it is given to the longer constructor or set
	 * later.
	 */
	private float[][] allScoreMatrix;
	/**
	 * Maps a metric ID to its label; null means no map was supplied.
	 */
	private Map<String, Integer> metricLabelMap = null;
	private String modelId = null;

	/**
	 * Leaves metricLabelMap, allScoreMatrix and modelId at null.
	 */
	public TrainParameters(List<EventData> events, long firstTimestamp, long lastTimestamp,
			EventCooccurrenceScorer testScorer, ProblemType problemType) {
		super();
		this.events = events;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.testScorer = testScorer;
		this.problemType = problemType;
	}

	public TrainParameters(List<EventData> events, long firstTimestamp, long lastTimestamp,
			EventCooccurrenceScorer testScorer, ProblemType problemType, Map<String, Integer> metricLabelMap,
			float[][] allScoreMatrix, String modelId) {
		super();
		this.events = events;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.testScorer = testScorer;
		this.problemType = problemType;
		this.metricLabelMap = metricLabelMap;
		this.allScoreMatrix = allScoreMatrix;
		this.modelId = modelId;
	}

	public List<EventData> getEvents() {
		return events;
	}

	public void setEvents(List<EventData> events) {
		this.events = events;
	}

	public long getFirstTimestamp() {
		return firstTimestamp;
	}

	public void setFirstTimestamp(long firstTimestamp) {
		this.firstTimestamp = firstTimestamp;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public EventCooccurrenceScorer getTestScorer() {
		return testScorer;
	}

	public void setTestScorer(EventCooccurrenceScorer testScorer) {
		this.testScorer = testScorer;
	}

	public ProblemType getProblemType() {
		return problemType;
	}

	public void setProblemType(ProblemType problemType) {
		this.problemType = problemType;
	}

	public float[][] getAllScoreMatrix() {
		return allScoreMatrix;
	}

	public void setAllScoreMatrix(float[][] allScoreMatrix) {
		this.allScoreMatrix = allScoreMatrix;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public Map<String, Integer> getMetricLabelMap() {
		return metricLabelMap;
	}

	public void setMetricLabelMap(Map<String, Integer> metricLabelMap) {
		this.metricLabelMap = metricLabelMap;
	}

    @Override
    public String toString() {
		// "0x0" is printed for a null matrix, a matrix with no rows or a null first row. Otherwise
		// the size is the row count by the first row's length, so three rows whose first row has
		// three cells print "3x3" even if later rows differ in length.
		String matrixSize = "0x0";
		if (allScoreMatrix != null && allScoreMatrix.length > 0 && allScoreMatrix[0] != null) {
			matrixSize = allScoreMatrix.length + "x" + allScoreMatrix[0].length;
		}
		// A null label map is reported as size 0.
		int labelMapSize = (metricLabelMap != null) ? metricLabelMap.size() : 0;

        // events.size() is called directly, so unlike the matrix and the map, events must be
        // non-null here. testScorer is printed through its own toString, and a null scorer prints
        // "null".
        return "TrainParameters{" +
                "eventsLen=" + events.size() +
                ", firstTimestamp=" + firstTimestamp +
                ", lastTimestamp=" + lastTimestamp +
                ", testScorer=" + testScorer +
                ", problemType=" + problemType +
                ", allScoreMatrixSize=" + matrixSize +
                ", metricLabelMapSize=" + labelMapSize +
                ", modelId='" + modelId + '\'' +
                '}';
    }
}
