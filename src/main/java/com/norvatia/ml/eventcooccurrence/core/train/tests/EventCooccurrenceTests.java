/*
 * Lists the seven tests the executor can dispatch on, each with a matching test class.
 */
package com.norvatia.ml.eventcooccurrence.core.train.tests;

public enum  EventCooccurrenceTests {
    DTW, AOI, IOU, INSTANTANEOUS, AOI_CLEAR_EVENTS, IOU_CLEAR_EVENTS, DTW_CLEAR_EVENTS;
}
