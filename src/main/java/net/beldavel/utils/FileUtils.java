/*
 * Static file copy that streams the source into the destination through a 1024-byte buffer.
 */
package net.beldavel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for DBAdmin and DatabaseHelper.
 */
public class FileUtils {

	/**
	 * Copies source to destination, replacing any file already there.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(destination);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of file, which ends the loop, and each pass writes only the bytes
		// actually read into the buffer.
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		out.flush();
		out.close();
		in.close();
	}
}
