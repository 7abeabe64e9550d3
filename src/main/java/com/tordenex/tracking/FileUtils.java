package com.tordenex.tracking;

import java.io.Closeable;
import java.io.IOException;

/**
 * File name helpers, and a quiet close for streams.
 */
public class FileUtils {

	/** The file name without its folder and extension: "/a/b/clip.mp4" gives "clip". */
	public static String getBaseName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}

	/**
	 * The path with its extension replaced by the given one (given without the dot):
	 * ("/a/clip.mp4", "zip") gives "/a/clip.zip". A path without an extension gets one.
	 */
	public static String changeExtension(String path, String extension) {
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		String stem = dot > slash ? path.substring(0, dot) : path;
		return stem + "." + extension;
	}

	/** Closes the stream or file if there is one; a failure to close is only printed. */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
