package com.norvatia.ml.eventcooccurrence.core.utils;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

public class EventCooccurrenceUtils {
	/**
	 * The date must be "yyyy-MM-dd" so that the result is 19 characters.
	 */
	public static final String START_OF_DAY = " 00:00:00";
	/**
	 * This is the last whole second of the day, so a start/end pair is an inclusive range.
	 */
	public static final String END_OF_DAY = " 23:59:59";
	/**
	 * Converts a timestamp string in the format "yyyy-MM-dd HH:mm:ss" to Unix time (seconds since 1970-01-01 00:00:00 UTC).
	 *
	 * @param timestampString a timestamp string in the format "yyyy-MM-dd HH:mm:ss"
	 * @return the Unix timestamp (seconds since 1970-01-01 00:00:00 UTC)
	 * @throws EventCooccurrenceException if the input string cannot be parsed
	 * @throws IllegalArgumentException if the input string is null or shorter than 16 characters
	 */
	public static long getUnixTimestamp(String timestampString) throws EventCooccurrenceException {
		// 16 characters is the shortest accepted form, "yyyy-MM-dd HH:mm".
		if(timestampString == null || timestampString.trim().length() < 16) {
			throw new IllegalArgumentException("Invalid timestamp string: " + timestampString);
		}
		try {
			// The input is always read as UTC, regardless of the system zone.
			ZoneId timeZone = ZoneId.of("UTC");
			timestampString = timestampString.trim();
			
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

			// Anything after the seconds, such as fractions or a zone suffix, is dropped. Lengths
			// 17 and 18 are left as they are and fail to parse.
			if (timestampString.length() > 19) {
				timestampString = timestampString.substring(0, 19); // Trim timestamps longer than 19 characters
			} else if (timestampString.length() == 16) {
				timestampString = timestampString + ":00"; // Add seconds if timestamp is 16 characters long
			}

			LocalDateTime dateTime = LocalDateTime.parse(timestampString, formatter);
			return dateTime.atZone(timeZone).toEpochSecond(); // Get Unix timestamp in UTC

		} catch (Exception e) {
			throw new EventCooccurrenceException(ResponseCode.INVALID_DATA, "Failed to parse timestamp: " + timestampString, e);
		}
	}

	public static long getStartOfDay(String date) throws EventCooccurrenceException {
		return getUnixTimestamp(date + START_OF_DAY);
	}

	public static long getEndOfDay(String date) throws EventCooccurrenceException {
		return getUnixTimestamp(date + END_OF_DAY);
	}

	public static String getNewModelId() {
		return "EC_" + UUID.randomUUID().toString();
	}

	public static String getDateKey(long timestamp) {
		// Convert UNIX timestamp to Instant
		Instant instant = Instant.ofEpochSecond(timestamp);
		// Convert Instant to LocalDate (UTC time)
		LocalDate date = instant.atZone(ZoneId.of("UTC")).toLocalDate();
		// Return as a formatted string
		return date.toString();
	}

	public static long getMinuteRoundedTime(long timeStamp) {
		// For example, 125 gives 120. Java's % keeps the sign, so negative inputs round toward
		// zero: -30 gives 0.
		return timeStamp - (timeStamp % 60);
	}

	public static String epochToDateTime(long epochSeconds) {
		// Convert epoch seconds to Instant
		Instant instant = Instant.ofEpochSecond(epochSeconds);

		// Convert Instant to UTC time
		ZonedDateTime utcDateTime = instant.atZone(ZoneOffset.UTC);

		// Format the date/time to "yyyy-MM-dd HH:mm:ss"
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

		// Return the formatted date/time as a string
		return utcDateTime.format(formatter);
	}

}
