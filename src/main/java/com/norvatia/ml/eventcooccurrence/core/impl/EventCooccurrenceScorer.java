/*
 * Exposes read-only scoring settings; the validator reads the decay factor, per-test weights,
 * buffer time, hour-difference score, Gaussian sigma, minimum co-occurrence score and clique size.
 */
package com.norvatia.ml.eventcooccurrence.core.impl;

import com.norvatia.ml.eventcooccurrence.core.train.tests.EventCooccurrenceTests;

import java.util.Map;

public interface EventCooccurrenceScorer {

    float getDecayFactor();

    Map<EventCooccurrenceTests, Float> getTestWeightageMap();

    float getHourDifferenceNormalizationScore();

    int getGaussianSigma();

    boolean findClosestPair();

    long getMaxAllowedTimeDifferenceMinutes();

    boolean getOnlyOverlapped();

    int getBufferTimeMinutes();

    float getMinimumCooccurrenceScore();

    int getMinSizeForCliquesToFormCommunities();
}
