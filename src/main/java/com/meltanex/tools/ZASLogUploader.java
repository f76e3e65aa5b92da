/*
 * Uploads the current day's log file on a background thread and reports the outcome in a toast.
 * doUpload finds the file and makes sure a session ID exists, running AUTH synchronously through
 * authorize when none is stored. It then calls send, which posts the file as a hand-built
 * multipart body and classifies the reply text. A reply saying the session is missing clears the
 * stored session. If that session was not obtained during this upload, doUpload runs one more AUTH
 * and one more send. Session IDs are shared with the rest of the app through ZASState.
 */
package com.meltanex.tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.meltanex.ZASState;
import com.meltanex.client.RemoteProcedure;
import com.meltanex.entities.SyncID;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends today's log file to upload-log.jsp as multipart (part "uploaded", text/plain), with the
 * session cookie. With no session an AUTH runs first; a "Brak sesji" reply gets one re-AUTH.
 */
public final class ZASLogUploader {

	/**
	 * Multipart framing: each part opens with twoHyphens+boundary, every header line ends in CRLF,
	 * and the body closes with twoHyphens+boundary+twoHyphens; the boundary must equal the one in
	 * the Content-Type header.
	 */
	private static final String lineEnd = "\r\n";
	private static final String twoHyphens = "--";
	private static final String boundary = "*****";

	/** Upload result of one attempt. */
	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 1;
	/**
	 * Returned when the reply contains the no-session text; doUpload retries only for this result.
	 */
	private static final int RESULT_NO_SESSION = 2;

	private ZASLogUploader() {
	}

	public static void uploadTodayLog(Context ctx) {
		// The application context is kept so the thread holds no reference to an activity; ctx
		// itself is used when no application context is returned.
		final Context context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String toast;
				try {
					toast = doUpload(context);
				} catch (Throwable t) {
					Log.d("ZASLogUploader", "Log upload failed: " + t);
					toast = "Błąd wysyłania logu";
				}
				ZASToolkit.showToastOnMainThread(context, toast);
			}
		}, "ZASLogUploader").start();
	}

	private static String doUpload(Context context) throws Exception {
		File f = ZASLogger.getTodayLogFile(context);
		// A missing or empty file is reported without contacting the server.
		if (f == null || !f.exists() || f.length() == 0L) {
			return "Brak logu z dzisiaj";
		}
		// Logged before the file is read, so this line travels too.
		ZASLogger.log(context, "ZASLogUploader", "Wysylanie logu: " + f.getName());

		String sessionID = ZASState.getInstance(context).getCurrentSessionID(context);
		// Set when the session was obtained in this upload, so a rejection of that fresh session
		// counts as an error instead of starting another AUTH.
		boolean authorizedNow = false;
		if (sessionID == null) {
			sessionID = authorize(context);
			authorizedNow = true;
			if (sessionID == null) return "Błąd wysyłania logu";
		}

		int result = send(context, f, sessionID);
		if (result == RESULT_NO_SESSION) {
			// The rejected session is cleared in ZASState so later requests do not reuse it.
			ZASState.getInstance(context).setCurrentSessionID(null);
			if (!authorizedNow) {
				sessionID = authorize(context);
				if (sessionID != null) {
					result = send(context, f, sessionID);
					if (result == RESULT_NO_SESSION) {
						ZASState.getInstance(context).setCurrentSessionID(null);
					}
				}
			}
		}
		if (result == RESULT_OK) {
			ZASLogger.log(context, "ZASLogUploader", "Log wyslany: " + f.getName());
			return "Log wysłany";
		}
		ZASLogger.log(context, "ZASLogUploader", "Blad wysylania logu: " + f.getName());
		return "Błąd wysyłania logu";
	}

	/**
	 * Runs AUTH in this thread; returns the new session ID (also stored in ZASState) or null.
	 */
	private static String authorize(final Context context) {
		// A one-element array lets the anonymous callback hand the session back, because captured
		// locals must be effectively final; it stays null unless onResponse sees the message OK.
		final String[] session = new String[1];
		RemoteProcedure auth = new RemoteProcedure(ZASToolkit.getServiceEndpoint(context) + "authorize.jsp", "AUTH", null, "ZASLogUploader: AUTH") {
			@Override
			public void onResponse(ResponseEnvelope envelope) {
				if ("OK".equals(envelope.getMessage())) {
					ZASState.getInstance(context).setCurrentSessionID(envelope.getParams());
					session[0] = envelope.getParams();
				} else {
					ZASLogger.log(context, "ZASLogUploader", "Autoryzacja wysylki logu odrzucona: " + envelope.getMessage() + "/" + envelope.getParams());
				}
			}
		};
		// session[0] is read right after this call, so the result depends on onResponse having run
		// on this thread by then; api carries the device SDK level as text.
		auth.executeInCurrentThread(SyncID.UNLINKED_REQUEST,
				"user", ZASToolkit.getStringProperty(context, "settings_login"),
				"password", ZASToolkit.getStringProperty(context, "settings_password"),
				"vendor", ZASToolkit.getStringProperty(context, "settings_vendor"),
				"api", "" + Build.VERSION.SDK_INT);
		return session[0];
	}

	private static int send(Context context, File f, String sessionID) throws Exception {
		// The upload name is login_vendor_day.log with both parts passed through safeName; for
		// example login "user 1" and an empty vendor give "user_1_brak_" + day + ".log".
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		String uploadName = safeName(ZASToolkit.getStringProperty(context, "settings_login")) + "_"
				+ safeName(ZASToolkit.getStringProperty(context, "settings_vendor")) + "_" + day + ".log";

		URL url = new URL(ZASToolkit.getServiceEndpoint(context) + "upload-log.jsp");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			// The connection attempt may take up to 15 s and each read up to 60 s before a
			// SocketTimeoutException reaches doUpload.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The session is sent in the JSESSIONID cookie.
			conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionID);
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			DataOutputStream request = new DataOutputStream(conn.getOutputStream());
			request.writeBytes(twoHyphens + boundary + lineEnd);
			request.writeBytes("Content-Disposition: form-data; name=\"uploaded\"; filename=\"" + uploadName + "\"" + lineEnd);
			request.writeBytes("Content-Type: text/plain" + lineEnd);
			request.writeBytes(lineEnd);

			// The whole file is read into memory and written as the body of the single part.
			request.write(Files.readAllBytes(f.toPath()));
			request.writeBytes(lineEnd);
			request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			request.flush();
			// Closing ends the request body; getResponseCode then waits for the server's reply.
			request.close();

			int responseCode = conn.getResponseCode();
			// Replies outside 2xx are read from the error stream, which may be null, so their text
			// is still logged and checked.
			InputStream is = (responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream();
			StringBuilder response = new StringBuilder();
			if (is != null) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				// Lines are joined without separators; only substring checks follow, so line
				// breaks in the reply do not matter.
				while ((line = rd.readLine()) != null) {
					response.append(line);
				}
				rd.close();
			}
			ZASLogger.log(context, "ZASLogUploader", "HTTP " + responseCode + ", odpowiedz: " + response);

			// Success is recognised only by this exact attribute text; the no-session text is
			// checked next, and every other reply, including HTTP errors, gives RESULT_ERROR.
			if (response.indexOf("action=\"UPLOADLOG\" message=\"OK\"") > -1) {
				return RESULT_OK;
			}
			if (response.indexOf("Brak sesji") > -1) {
				return RESULT_NO_SESSION;
			}
			return RESULT_ERROR;
		} finally {
			// disconnect runs even when writing or reading throws; the exception still reaches
			// doUpload.
			conn.disconnect();
		}
	}

	private static String safeName(String s) {
		// Null or empty parts become "brak" so no field of the name is empty; every character
		// other than letters, digits, dot, underscore and hyphen becomes an underscore, for
		// example "a/b c" gives "a_b_c".
		if (s == null || s.length() == 0) return "brak";
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
