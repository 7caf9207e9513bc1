/*
 * Writes objects to disk as gzip-compressed Java serialization and reads them back, and checks
 * whether a named subdirectory exists. Both stream methods stack the same layers, so files written
 * by serialize can be read by deserialize; any failure is rethrown as an
 * EventCooccurrenceException.
 */
package com.norvatia.ml.eventcooccurrence.core.utils;

import com.norvatia.ml.eventcooccurrence.core.exception.EventCooccurrenceException;
import com.norvatia.ml.eventcooccurrence.core.exception.ResponseCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtils {
	public static boolean isModelDirectoryPresent(final String parentDirectory, final String uuid) {
		// A regular file with the uuid name returns false.
		File dir = new File(parentDirectory, uuid);
		return dir.exists() && dir.isDirectory();
	}

	public static <T> void serialize(T object, String filename) throws EventCooccurrenceException {
		// Resources close in reverse order, so the gzip trailer is written before the file closes.
		try (FileOutputStream fos = new FileOutputStream(filename);
				GZIPOutputStream gzip = new GZIPOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(gzip)) {
			oos.writeObject(object);
		} catch (Exception e) {
			throw new EventCooccurrenceException(ResponseCode.SERIALIZATION_ERROR, "Failed to serialize object", e);
		}
	}

	/**
	 * Deserialize a gzipped object from a file
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(String filename) throws EventCooccurrenceException {
		try (FileInputStream fis = new FileInputStream(filename);
				GZIPInputStream gzip = new GZIPInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(gzip)) {
			// The cast is unchecked, so a wrong T fails at the caller, outside this catch.
			return (T) ois.readObject();
		} catch (Exception e) {
			throw new EventCooccurrenceException(ResponseCode.DESERIALIZATION_ERROR, "Failed to deserialize object", e);
		}
	}
}
