package com.syrafen.common;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static helpers for strings, streams, files and external media shared by the app's classes.
 */
public final class Helpers {

	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Closes quietly; a null stream or a failing close is ignored.
	 */
	public static void closeStream(Closeable c) {
		IOUtils.closeQuietly(c);
	}

	/**
	 * The whole stack trace as text, causes included.
	 */
	public static String serializeExceprion(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static void writeStringToFile(String s, File f) throws IOException {
		FileUtils.writeStringToFile(f, s, StandardCharsets.UTF_8);
	}

	public static String redStringFromFile(File f) throws IOException {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	/**
	 * Copies everything from is to os; neither stream is closed.
	 */
	public static void rewriteStream(InputStream is, OutputStream os) throws IOException {
		IOUtils.copy(is, os);
		os.flush();
	}

	public static boolean hasMedia() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void hideKeyboard(Activity activity, EditText et) {
		CommonHelpers.hideKeyboared(et);
	}

	private Helpers() {}
}
