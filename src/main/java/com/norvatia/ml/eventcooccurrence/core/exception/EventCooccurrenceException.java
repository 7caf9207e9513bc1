package com.norvatia.ml.eventcooccurrence.core.exception;

/**
 * Checked exception thrown by training, querying and model file handling. It carries the
 * ResponseCode that tells bad data apart from bad scorer settings.
 */
public class EventCooccurrenceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ResponseCode responseCode;

    public EventCooccurrenceException(ResponseCode responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public EventCooccurrenceException(ResponseCode responseCode, String message, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }
}
