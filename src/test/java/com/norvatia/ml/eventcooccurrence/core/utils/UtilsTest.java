/*
 * Checks the event co-occurrence helpers in two areas. Time parsing and formatting must give the
 * same epoch seconds while the JVM default zone is set to a non-UTC zone. Model objects must
 * survive a serialize/deserialize round trip through FileUtils. The time test swaps the default
 * zone and restores it in a finally block, and the file test works inside a JUnit temporary
 * directory.
 */
package com.norvatia.ml.eventcooccurrence.core.utils;

import static com.norvatia.ml.eventcooccurrence.core.Fixtures.DAY;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @Test
    void timeUtilitiesWorkInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is offset by five and a half hours, so any helper that used the default zone
        // would shift every expected value.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals(DAY, EventCooccurrenceUtils.getUnixTimestamp("2023-11-14 00:00"));
            // Surrounding spaces, seconds, a fraction and a trailing Z are all accepted, and the
            // fraction is dropped, so 00:00:30.123 yields DAY + 30.
            assertEquals(DAY + 30, EventCooccurrenceUtils.getUnixTimestamp(" 2023-11-14 00:00:30.123Z "));
            assertEquals(DAY, EventCooccurrenceUtils.getStartOfDay("2023-11-14"));
            // End of day is the last whole second, DAY + 86400 - 1.
            assertEquals(DAY + 86399, EventCooccurrenceUtils.getEndOfDay("2023-11-14"));
            assertEquals("2023-11-14", EventCooccurrenceUtils.getDateKey(DAY + 86399));
            assertEquals("2023-11-15", EventCooccurrenceUtils.getDateKey(DAY + 86400));
            assertEquals("2023-11-14 00:00:30", EventCooccurrenceUtils.epochToDateTime(DAY + 30));
            // Rounds down to the minute: 119 s is 1 min 59 s, giving DAY + 60.
            assertEquals(DAY + 60, EventCooccurrenceUtils.getMinuteRoundedTime(DAY + 119));
        } finally {
            // Restoring the zone keeps later tests in the same JVM unaffected.
            TimeZone.setDefault(zone);
        }
        assertEquals(ResponseCode.INVALID_DATA, assertThrows(EventCooccurrenceException.class,
                () -> EventCooccurrenceUtils.getUnixTimestamp("2023-11-14 0:00:0")).getResponseCode());
        // A date-only string fails with IllegalArgumentException, not the INVALID_DATA exception
        // above.
        assertThrows(IllegalArgumentException.class, () -> EventCooccurrenceUtils.getUnixTimestamp("2023-11-14"));
    }

    @Test
    void modelFilesRoundTripThroughGzip(@TempDir Path dir) throws Exception {
        float[][] matrix = { { 0f, 0.75f }, { 0.75f, 0f } };
        Map<String, Integer> labels = new HashMap<>(Map.of("a", 0, "b", 1));
        Files.createDirectory(dir.resolve("EC_1"));
        String matrixFile = dir.resolve("EC_1/matrix.gz").toString();
        String labelFile = dir.resolve("EC_1/labels.gz").toString();

        FileUtils.serialize(matrix, matrixFile);
        FileUtils.serialize(labels, labelFile);
        float[][] readMatrix = FileUtils.deserialize(matrixFile);
        assertArrayEquals(matrix[1], readMatrix[1]);
        assertEquals(labels, FileUtils.<Map<String, Integer>>deserialize(labelFile));
        // A missing file surfaces as DESERIALIZATION_ERROR.
        assertEquals(ResponseCode.DESERIALIZATION_ERROR, assertThrows(EventCooccurrenceException.class,
                () -> FileUtils.deserialize(dir.resolve("missing.gz").toString())).getResponseCode());

        assertTrue(FileUtils.isModelDirectoryPresent(dir.toString(), "EC_1"));
        assertFalse(FileUtils.isModelDirectoryPresent(dir.toString(), "EC_2"));
        // matrix.gz exists but is a file, so it is not reported as a model directory.
        assertFalse(FileUtils.isModelDirectoryPresent(dir.resolve("EC_1").toString(), "matrix.gz"));
    }
}
