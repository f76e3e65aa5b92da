/*
 * Appends timestamped lines to one file per day under the app's files directory and mirrors every
 * line to logcat. log caches the application context on its first call with a context, so later
 * calls may pass null. log and getTodayLogFile both build the path through getLogFile, which
 * creates the logs directory when needed. Both entry points are synchronized on the class and
 * getLogFile is called only from them, so the shared SimpleDateFormat instances are never used by
 * two threads at once.
 */
package com.meltanex.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application log: one file per day, <filesDir>/logs/ZAS_yyyyMMdd.log.
 * Each line is also passed to android.util.Log. Never throws.
 */
public final class ZASLogger {

	private static final SimpleDateFormat lineFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

	/**
	 * Set once from the first non-null context and never changed afterwards.
	 */
	private static Context appContext = null;

	private ZASLogger() {
	}

	public static synchronized void log(Context ctx, String tag, String message) {
		try {
			Log.d(tag != null ? tag : "ZAS", message != null ? message : "null");
		} catch (Throwable t) {
			// android.util.Log unavailable
		}
		Writer w = null;
		try {
			// Only the first context is kept; a later call with another context still writes to
			// the same files directory.
			if (appContext == null && ctx != null) {
				Context app = ctx.getApplicationContext();
				appContext = app != null ? app : ctx;
			}
			if (appContext == null) return;

			Date now = new Date();
			File f = getLogFile(appContext, now);
			// A null file means the files directory is missing or the logs directory could not be
			// created; the line then reaches logcat only.
			if (f == null) return;
			String line = lineFormat.format(now) + " [" + tag + "] " + message + "\n";
			// The file is opened in append mode for each line and closed in finally, so no handle
			// stays open between calls and a new day's file is picked up with no extra step.
			w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
			w.write(line);
		} catch (Throwable t) {
			// logging must never break the caller
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Today's log file (it may not exist yet); null when the files dir is unavailable.
	 */
	static synchronized File getTodayLogFile(Context ctx) {
		try {
			Context app = ctx.getApplicationContext();
			return getLogFile(app != null ? app : ctx, new Date());
		} catch (Throwable t) {
			return null;
		}
	}

	private static File getLogFile(Context ctx, Date date) {
		File filesDir = ctx.getFilesDir();
		if (filesDir == null) return null;
		File dir = new File(filesDir, "logs");
		// mkdirs is tried only when the directory is absent; a failed attempt returns null rather
		// than a path that cannot be written.
		if (!dir.isDirectory() && !dir.mkdirs()) return null;
		return new File(dir, "ZAS_" + dayFormat.format(date) + ".log");
	}
}
