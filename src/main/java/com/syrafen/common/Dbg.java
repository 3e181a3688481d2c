/*
 * Static logger that sends each message to logcat, to a file on external storage, to both or to
 * neither, depending on two flags set by the setters. Every level method tags the message with the
 * calling frame taken from the current stack, and the file gets lines of date, level letter,
 * caller and message. The file writer opens lazily on the first file write and reopens after
 * setFile or disconnectFromMedia drops it.
 */
package com.syrafen.common;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Dbg {
	private static final String LEVEL_DEBUG = "D";
	private static final char FIELD_SEPARATOR = ' ';
	private static final String LEVEL_VERBOSE = "V";	
	private static final String LEVEL_WARNING = "W";
	private static final String LEVEL_ERROR = "E";
	private static final String LEVEL_INFO = "I";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DEF_MSG = "(NULL)";
	
	/**
	 * Both flags start false, so nothing is logged until a setter or connectToMedia enables one.
	 */
	private static boolean log_file = false;
	private static boolean log_usb = false;
	private static File logfile;
	private static FileWriter logwriter;
	private static BufferedWriter logbuff;
	private static SimpleDateFormat dateFormat;
	private static String LOG_FILE_NAME = "def_logfile.log"; 
	
	public static void setDebugabble(boolean is) {
		log_file = log_usb = is;
	}
	
	public static void setFileDebugabble(boolean is) {
		log_file = is;
	}
	
	public static void setAdbDebugabble(boolean is) {
		log_usb = is;
	}
	
	public static void setFile(String name) {
		LOG_FILE_NAME = name;
		// The old writer is closed and dropped, so the next file write reopens the file under the
		// new name.
		dropFile();
	}
	
	/**
	 * Works like e(Throwable) but without the Crashlytics report.
	 */
	public static void s(Throwable t)
	{
	    StringWriter writer = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(writer);
	    t.printStackTrace(printWriter);
	    e(writer.toString());
	}
	
	public static void e(Throwable t) {
		StringWriter writer = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(writer);
	    t.printStackTrace(printWriter);
	    // Any Throwable from Crashlytics is printed and ignored, so the text still reaches
	    // e(String).
	    try {
	    	Crashlytics.logException(t);
	    } catch (Throwable et) {
	    	et.printStackTrace();
	    }
	    e(writer.toString());
	}
	
	public static void d(String message) {
		if (!log_usb && !log_file)
			return;
		
		if (message == null)
			message = DEF_MSG;
		
		// On Android, index 3 is the method that called d, after the VM's own frame,
		// Thread.getStackTrace and d itself.
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		String caller = trace[3].toString();
		if (log_usb)
			Log.d(caller, message);
		if (log_file)
			log_to_file(LEVEL_DEBUG, caller, message);
	}
	
	public static void w(String message) {
		if (message == null)
			message = DEF_MSG;
		
		if (!log_usb && !log_file)
			return;
		
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		String caller = trace[3].toString();
		if (log_usb)
			Log.w(caller, message);
		if (log_file)
			log_to_file(LEVEL_WARNING, caller, message);
	}
	
	public static void e(String message) {
		if (message == null)
			message = DEF_MSG;
		
		if (!log_usb && !log_file)
			return;
		
		// When reached through e(Throwable) or s, this frame is that Dbg method, not the original
		// caller.
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		String caller = trace[3].toString();
		if (log_usb)
			Log.e(caller, message);
		if (log_file)
			log_to_file(LEVEL_ERROR, caller, message);
	}
	
	public static void i(String message) {
		if (message == null)
			message = DEF_MSG;
		
		if (!log_usb && !log_file)
			return;
		
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		String caller = trace[3].toString();
		if (log_usb)
			Log.i(caller, message);
		if (log_file)
			log_to_file(LEVEL_INFO, caller, message);
	}
	
	public static void v(String message) {
		if (message == null)
			message = DEF_MSG;
		
		if (!log_usb && !log_file)
			return;
		
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		String caller = trace[3].toString();
		if (log_usb)
			Log.v(caller, message);
		if (log_file)
			log_to_file(LEVEL_VERBOSE, caller, message);
	}
	
	private static void dropFile() {
		Helpers.closeStream(logbuff);
		logbuff = null;
	}
	
	/**
	 * Synchronized on the class so two threads cannot both open the file. If storage is unwritable
	 * the writer stays null, the resulting exception is swallowed here, and opening is retried on
	 * the next call.
	 */
	private static synchronized void log_to_file(String level, String caller, String message) {
		if (logbuff == null) {
			init_log_file();
		}
		
		try {
			StringBuilder sb = new StringBuilder(512);
			
			sb.append(dateFormat.format(new Date()));
			sb.append(FIELD_SEPARATOR);
			sb.append(level);
			sb.append(FIELD_SEPARATOR);
			sb.append(caller);
			sb.append(FIELD_SEPARATOR);
			sb.append(message);
			sb.append('\n');
			
			String text = sb.toString(); 
		
			synchronized (logbuff) {
				logbuff.write(text);
				logbuff.flush();
			} 
		} catch (Exception e) {
		}
	}
	
	public static String getFilePath() {
		// Reports the path init_log_file uses, whether or not the file exists yet.
		File f = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
		return f.getAbsolutePath();
	}
	
	/**
	 * Opens in append mode, so lines from earlier runs are kept; logbuff stays null when external
	 * storage is not writable.
	 */
	private static void init_log_file() {
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			
			if (sdCard.canWrite()) {				
				logfile = new File(sdCard, LOG_FILE_NAME);
				logfile.createNewFile();
				logwriter = new FileWriter(logfile, true);
				logbuff = new BufferedWriter(logwriter, 1024);
				dateFormat = new SimpleDateFormat(DATE_FORMAT);
			}
		} catch (IOException e) {
		}		
	}
	
	/**
	 * Closes both writer layers, each guarded since either may be null, and stops file logging;
	 * logcat output is unaffected.
	 */
	public static void disconnectFromMedia() {
		log_file = false;
		try {
			logbuff.close();
		} catch (Exception e) {}
		logbuff = null;
		
		try {
			logwriter.close();
		} catch (Exception e) {}
		logwriter = null;
		
		logfile = null;
	}
	
	/**
	 * Only sets the flag; the file reopens on the next write.
	 */
	public static void connectToMedia() {
		log_file = true;
	}
}
