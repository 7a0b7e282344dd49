/*
 * Reads an input stream to its end into memory, either as UTF-8 text or as an in-memory byte
 * stream, and closes the source stream in both cases.
 */
package com.tellazo.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class InputStreamUtils {
	public static String toString(InputStream istream) {
		Writer writer = new StringWriter();

		char[] buffer = new char[8 * 1024];
		try {
			// Any read or decoding error is swallowed, and the text read before it is returned.
			Reader reader = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
			for (int n; (n = reader.read(buffer)) != -1;) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception e) {
		} finally {
			try {
				// Runs after success and after an error alike.
				istream.close();
			} catch (Exception e) { }
		}

		return writer.toString();
	}

	public static ByteArrayInputStream toByteStream(InputStream istream) {
		// Starts as an empty stream and is replaced only after a complete copy, so a failed copy
		// returns zero bytes, not a partial result.
		ByteArrayInputStream byteistream = new ByteArrayInputStream(new byte[]{});
		ByteArrayOutputStream byteostream = null;
		try {
			byteostream = new ByteArrayOutputStream(8 * 1024);
			byte[] buffer = new byte[8 * 1024];
			int length = 0;
			while ((length = istream.read(buffer)) != -1) {
				byteostream.write(buffer, 0, length);
			}
			byteistream = new ByteArrayInputStream(byteostream.toByteArray());
			byteostream.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("toByteStream", "failed to copy input stream!");
		} finally {
			try {
				istream.close();
			} catch (Exception e) { }
		}
		
		return byteistream;
	}
}
