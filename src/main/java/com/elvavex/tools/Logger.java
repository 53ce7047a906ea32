/*
 * Static wrappers over the Android log; exceptions are logged as their full stack trace text at
 * error level.
 */
package com.elvavex.tools;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, Exception e) {
		// Printing into a StringWriter captures the multi-line trace as one string.
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		e(tag, sw.toString());
	}

	public static void start(Context context) {
	}

	public static void stop(Context context) {
	}
}
