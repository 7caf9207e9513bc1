/*
 * Declares storage for serialized objects addressed by file name, directory and model id, with
 * deletion of single files or of a model's whole directory.
 */
package com.norvatia.ml.eventcooccurrence.core.impl;

public interface EventCooccurrenceResourceHandler {

    public <T> T fetchSerializedFile(String fileName, String dir, String modelId);

    public <T> void writeSerializedFile(T obj, String fileName, String dir, String modelId);

    public boolean deleteSerializedFile(String fileName, String dir, String modelId);

    public boolean deleteModelDirectory(String dir, String modelId);
}
