package com.norvatia.ml.eventcooccurrence.core.train.tests;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;
import com.norvatia.ml.eventcooccurrence.core.impl.EventCooccurrenceScorer;
import com.norvatia.ml.eventcooccurrence.core.utils.EventCooccurrenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Scores how closely two timestamp series coincide. Each series becomes a sum of Gaussians on a
 * shared one-minute grid, and the score is the area where the curves overlap, relative to the
 * smaller curve's area.
 */
public class Instantaneous implements EventCooccurenceTest {
	private List<Long> timeStamps1;
	private List<Long> timeStamps2;
	private EventCooccurrenceScorer scorer;

	public Instantaneous(List<Long> timeStamps1, List<Long> timeStamps2, EventCooccurrenceScorer scorer) {
		this.timeStamps1 = timeStamps1;
		this.timeStamps2 = timeStamps2;
		this.scorer = scorer;
	}

	@Override
	public EventCooccurrenceTests getTestType() {
		return EventCooccurrenceTests.INSTANTANEOUS;
	}

	@Override
	public EventCooccurrenceTestResult test() throws EventCooccurrenceException {
		final EventCooccurrenceTestResult resInst = new EventCooccurrenceTestResult();
		// An empty side gives a score of 0 with no closest pairs. It also guards the get(0) calls
		// below.
		if (timeStamps1.isEmpty() || timeStamps2.isEmpty()) {
			resInst.setScore(0.0d);
			return resInst;
		}

		final List<Long> minuteRoundedTimeStamps1 = getMinuteRoundedTime(timeStamps1);
		final List<Long> minuteRoundedTimeStamps2 = getMinuteRoundedTime(timeStamps2);

		// dx is only used when no x-values are passed. timeRange is always passed here, so the
		// spacing comes from it.
		final double dx = 1.0d;
		// Only the first and last elements are read as the extremes, so both lists must be sorted
		// ascending.
		final long startTime = Math.min(minuteRoundedTimeStamps1.get(0), minuteRoundedTimeStamps2.get(0));
		final long endTime = Math.max(minuteRoundedTimeStamps1.get(minuteRoundedTimeStamps1.size() - 1),
				minuteRoundedTimeStamps2.get(minuteRoundedTimeStamps2.size() - 1));

		// If start is same as end, means that in the same minute they had the same event
		if (startTime == endTime) {
			// When everything falls in one minute the grid would have a single point, and
			// simpsonsRule throws below two points. So the score is set to 1 directly.
			resInst.setScore(1.0d);
			if(scorer.findClosestPair()) {
				// Pairing uses the original, unrounded timestamps. The allowed gap is converted
				// from minutes to seconds.
				final Map<Long,List<Long>> pairs = ClosestPair.pairTimestamps(timeStamps1, timeStamps2, scorer.getMaxAllowedTimeDifferenceMinutes() * 60L);
				resInst.setClosestPairs(pairs);
			}
			return resInst;
		}

		// Both ends are whole minutes, so the difference divides evenly. For example, start 600
		// and end 720 give 3 steps: 600, 660 and 720.
		final int numSteps = (int) ((endTime - startTime) / 60) + 1; // 60 seconds per minute

		// Generate time range (in seconds) with one-minute steps
		final long[] timeRange = getTimeRange(numSteps, startTime);

		// Compute Gaussian kernels for both timestamp sets
		final double[] kernels1 = gaussianKernels(minuteRoundedTimeStamps1, timeRange, scorer.getGaussianSigma());
		final double[] kernels2 = gaussianKernels(minuteRoundedTimeStamps2, timeRange, scorer.getGaussianSigma());

		// Overlapping areas using the min of kernels
		final double[] overlap = new double[kernels1.length];
		for (int i = 0; i < overlap.length; i++) {
			overlap[i] = Math.min(kernels1[i], kernels2[i]);
		}

		// Areas under each curve using Simpson's Rule
		final double overlapArea = simpsonsRule(overlap, timeRange, dx, "avg");
		final double area1 = simpsonsRule(kernels1, timeRange, dx, "avg");
		final double area2 = simpsonsRule(kernels2, timeRange, dx, "avg");
		
		// Overlap percentage considering smaller area
		final double percentOverlap = overlapArea / Math.min(area1, area2);
		resInst.setScore(percentOverlap);
		
		if(scorer.findClosestPair()) {
			Map<Long, List<Long>> pairedTimestamps;
			if(scorer.getOnlyOverlapped()){
				List<Long> overlapTimes = new ArrayList<>();
				// Calculate the threshold as the average of the overlap array
				final double thresh = Arrays.stream(overlap).average().orElse(0.0);
				
				// Iterate through timeRange, adding to overlapTimes all timeRange[i] where threshold < overlap[i]
				for (int i = 0; i < overlap.length; i++) {
				    // The comparison is strict, so a perfectly flat overlap selects no times at
				    // all.
				    if (overlap[i] > thresh) {
				        overlapTimes.add(timeRange[i]);
				    }
				}
				
				// This keeps only original timestamps within the allowed gap of some
				// above-threshold grid time.
				final List<Long> timestamp1Overlap = ClosestPair.filterOverlap(timeStamps1, overlapTimes, scorer.getMaxAllowedTimeDifferenceMinutes() * 60L);
				final List<Long> timestamp2Overlap = ClosestPair.filterOverlap(timeStamps2, overlapTimes, scorer.getMaxAllowedTimeDifferenceMinutes() * 60L);
				pairedTimestamps = ClosestPair.pairTimestamps(timestamp1Overlap, timestamp2Overlap);
			} else {
				pairedTimestamps = ClosestPair.pairTimestamps(timeStamps1, timeStamps2, scorer.getMaxAllowedTimeDifferenceMinutes() * 60L);
			}
			resInst.setClosestPairs(pairedTimestamps);
		}
		return resInst;
	}
	
	/**
	 * Each value is rounded down independently, so input order and duplicates are preserved.
	 */
	private List<Long> getMinuteRoundedTime(List<Long> timeStamps) {
		List<Long> minuteRoundedTimeStamps = new ArrayList<Long>(timeStamps.size());
		for(Long timeStamp: timeStamps) {
			/* Timestamp rounded down to the minute */
			final long roundedTimestamp = EventCooccurrenceUtils.getMinuteRoundedTime(timeStamp);
			minuteRoundedTimeStamps.add(roundedTimestamp);
		}
		
		return minuteRoundedTimeStamps;
	}

	/**
	 * This function generates an array of time steps (in seconds) starting at startTime,
	 * with each step being one minute (60 seconds) apart.
	 *
	 * @param numSteps (int): The number of time steps to generate.
	 * @param startTime (long): The starting time (in seconds) for the time range.
	 * @return long[]: An array of numSteps time steps (in seconds since epoch) starting at startTime.
	 */
	public static long[] getTimeRange(int numSteps, long startTime) {
		final long[] timeRange = new long[numSteps];
		for (int i = 0; i < numSteps; i++) {
			// For example, start 600 with numSteps 3 gives 600, 660 and 720.
			timeRange[i] = startTime + i * 60;
		}
		return timeRange;
	}

	/**
	 * This function takes an array of timestamps and fits a Gaussian curve for each timestamp.
	 *
	 * @param timestamps List<Long> A list of Unix timestamps
	 * @param timeRange long[] An array of time range
	 * @param sigma int The standard deviation for the Gaussian kernel. Determines the spread of the curve.
	 * @return double[] A list of y-values representing the sum of all Gaussians fitted for the given timestamps.
	 */
	private double[] gaussianKernels(List<Long> timestamps, long[] timeRange, int sigma) {
		// Timestamps further than 3 sigma seconds from a grid point add nothing there. With sigma
		// 60 the cutoff is 180, so each timestamp touches at most 7 grid points.
		final long cutoff = 3 * sigma;  // The range of seconds around the timestamp for which the Gaussian will be applied
		final double[] kernels = new double[timeRange.length];

		for (Long t : timestamps) {
			for (int i = 0; i < timeRange.length; i++) {
				if (Math.abs(timeRange[i] - t) <= cutoff) {
					kernels[i] += Math.exp(-0.5 * Math.pow((double) (timeRange[i] - t) / sigma, 2));
				}
			}
		}

		return kernels;
	}

	/**
	 * Approximate the integral of y = f(x), using Simpson's Rule.
	 *
	 * @param y (double[]): An array containing the y-values.
	 * @param x (long[]): An array containing the x-values corresponding to y (in seconds).
	 * @param dx (double): The spacing of the x-axis (time in seconds) between adjacent elements of y (if x is null).
	 * @param even (String): Specifies how to handle even-length arrays ("avg", "first", or "last"). 
	 *        "avg" will average both estimates.
	 * @return double: The estimated integral of y, given x or dx.
	 * @throws EventCooccurrenceException
	 *             If y has fewer than two elements or if 'even' is not one of "avg", "last", or "first".
	 */
	public static double simpsonsRule(double[] y, long[] x, double dx, String even) throws EventCooccurrenceException {
		final int N = y.length;

		if (N < 2) {
			throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Array must have at least two points for integration.");
		}

		final boolean useX = x != null;
		double lastDx = dx;
		double firstDx = dx;
		double integral = 0;

		// An even point count means an odd number of intervals, which Simpson's rule cannot cover
		// alone. One end interval is closed with a trapezoid. "first" uses Simpson from the start
		// plus a trapezoid at the end, "last" does the reverse, and "avg" averages the two.
		if (N % 2 == 0) {
			double val = 0;
			double result = 0;

			// 'even' is only validated for even N. For odd N any value, including null, is
			// accepted.
			if (!Arrays.asList("avg", "first", "last").contains(even)) {
				throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Parameter 'even' must be 'avg', 'last', or 'first'.");
			}

			if (even.equals("avg") || even.equals("first")) {
				lastDx = useX ? (x[N - 1] - x[N - 2]) : dx;
				val += 0.5 * lastDx * (y[N - 1] + y[N - 2]);
				// With N=4 this covers points 0..2, and the trapezoid covers 2..3.
				result = basicSimpson(y, 0, N - 3, x, dx);
			}

			if (even.equals("avg") || even.equals("last")) {
				firstDx = useX ? (x[1] - x[0]) : dx;
				val += 0.5 * firstDx * (y[1] + y[0]);
				// With N=4 this covers points 1..3, and the trapezoid covers 0..1.
				result += basicSimpson(y, 1, N - 2, x, dx);
			}

			if (even.equals("avg")) {
				val /= 2.0;
				result /= 2.0;
			}

			integral = result + val;

		} else {
			// With N=5 the loop covers 0..2 and 2..4.
			integral = basicSimpson(y, 0, N - 2, x, dx);
		}

		return integral;
	}

	/**
	 * Approximate the integral of y = f(x) over the index range [start, stop], using Simpson's Rule.
	 */
	public static double basicSimpson(double[] y, int start, int stop, long[] x, double dx) {
		double integral = 0;
		for (int i = start; i < stop; i += 2) {
			// h is half the span of the two intervals. On the one-minute grid it is 60.
			final double h = (x != null) ? (x[i + 2] - x[i]) / 2.0 : dx;
			integral += (h / 3.0) * (y[i] + 4 * y[i + 1] + y[i + 2]);
		}
		return integral;
	}


}
