package com.syveno.tooling.fuse.cdc.api.utils;

import java.io.File;
import java.io.IOException;

/**
 * Small set of utility methods around deleting and moving files.
 * 
 * 
 */
public class FileUtils {

	/**
	 * Prevent instantiation.
	 */
	private FileUtils() {

	}

	/**
	 * Deletes the file, or the directory with everything below it. A path that does not exist is
	 * left alone.
	 * 
	 * @param file
	 * @throws IOException
	 *             If a file or directory can't be deleted.
	 */
	public static void delete(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (ObjectUtils.isArrayNotEmpty(children)) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Unable to delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Moves the file to its new location.
	 * 
	 * @param from
	 * @param to
	 * @throws IOException
	 *             If the file can't be moved.
	 */
	public static void move(File from, File to) throws IOException {
		if (!from.renameTo(to)) {
			throw new IOException("Unable to move " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
		}
	}
}
