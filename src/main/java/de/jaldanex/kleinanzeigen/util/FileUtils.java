package de.jaldanex.kleinanzeigen.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import timber.log.Timber;

/**
 * File helpers: dumps of server pages that could not be parsed, and plain file copies.
 */
public class FileUtils {

	/**
	 * Writes the text to kleinanzeigen_debug/ on external storage; never throws.
	 */
	public static void writeDebugFile(String fileName, String content) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "kleinanzeigen_debug");
			dir.mkdirs();
			Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "UTF-8");
			try {
				writer.write(content == null ? "" : content);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			Timber.w(e, "Could not write debug file %s", fileName);
		}
	}

	/**
	 * Copies the whole input file to the output and closes both.
	 */
	public static void copyFileChannel(FileInputStream in, FileOutputStream out) throws IOException {
		try {
			in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
		} finally {
			in.close();
			out.close();
		}
	}
}
