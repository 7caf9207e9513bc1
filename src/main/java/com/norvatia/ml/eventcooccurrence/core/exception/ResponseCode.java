package com.norvatia.ml.eventcooccurrence.core.exception;

/**
 * Tells a caller why an EventCooccurrenceException was thrown.
 */
public enum ResponseCode {
    INVALID_DATA,
    INVALID_PARAMETER,
    SERIALIZATION_ERROR,
    DESERIALIZATION_ERROR
}
