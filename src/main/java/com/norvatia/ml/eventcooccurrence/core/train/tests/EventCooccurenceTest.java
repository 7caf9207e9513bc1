package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;

/**
 * This interface provides methods to be implemented by all the tests in the training. 
 *
 */
public interface EventCooccurenceTest {

	/**
	 * Returns the test type
	 * @return the test type
	 */
	public EventCooccurrenceTests getTestType();
	
	/**
	 * Test function to be implemented for each of the tests.
	 * @return the test result
	 * @throws EventCooccurrenceException
	 */
	public EventCooccurrenceTestResult test() throws EventCooccurrenceException;
	
}
