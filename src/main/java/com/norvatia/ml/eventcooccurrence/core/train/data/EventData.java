/*
 * Holds one validated event made of a metric ID, a timestamp in epoch seconds and a non-negative
 * severity. The constructor checks these rules and throws EventCooccurrenceException with
 * INVALID_DATA at the first rule that is broken; the setters assign their values without any
 * check.
 */
package com.norvatia.ml.eventcooccurrence.core.train.data;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;

public class EventData {
	private String metricId;
	private long timestamp; // epoch time in seconds
	private int severity;
	
	public EventData(String metricId, long timestamp, int severity) throws EventCooccurrenceException {
		super();
        if (metricId == null || metricId.trim().isEmpty()) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Metric ID cannot be null or empty.");
        }
        // The timestamp must have exactly ten decimal digits, so the accepted range is 1000000000
        // to 9999999999. A value in seconds such as 1700000000 passes, while the same instant in
        // milliseconds, 1700000000000 with 13 digits, is rejected.
        if (timestamp <= 0||String.valueOf(timestamp).length() != 10) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Timestamp must be a valid epoch time in seconds.");
        }
        if (severity < 0) {
            throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Severity must be a non-negative integer.");
        }

		// The ID is stored trimmed, so " cpu " and "cpu" become the same metric ID.
		this.metricId = metricId.trim();
		this.timestamp = timestamp;
		this.severity = severity;
	}

	public String getMetricId() {
		return metricId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getSeverity() {
		return severity;
	}

	/**
	 * Unlike the constructor, this assigns the value as given, without a null check or trimming.
	 */
	public void setMetricID(String metricID) {
		this.metricId = metricID;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	@Override
	public String toString() {
		return "EventData [metricID=" + metricId + ", timestamp=" + timestamp + ", severity=" + severity + "]";
	}
}
