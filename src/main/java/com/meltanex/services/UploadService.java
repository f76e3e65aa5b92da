/*
 * Uploads queued photo files from the active account's pictures directory to the service endpoint
 * as multipart POST requests. onHandleIntent walks names starting with ZASPIC, discards non-photo
 * files and passes each remaining file to uploadFile. When ZASState holds no session ID,
 * uploadFile first authorizes and then calls doUploadFile2 with the new session. A reply
 * containing the OK marker renames the file with a SENT prefix, so later runs no longer match it,
 * while a failed upload leaves the file under its old name for another attempt. The account-switch
 * request in ZASState stops the loop between files.
 */
package com.meltanex.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.meltanex.ZASState;
import com.meltanex.client.RemoteProcedure;
import com.meltanex.entities.SyncID;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadService extends IntentService {

	/**
	 * CRLF terminator that separates the multipart header lines and ends the part and the closing
	 * boundary.
	 */
	private String lineEnd = "\r\n";
	private String twoHyphens = "--";
	/**
	 * Boundary token declared in the Content-Type header; the body opens with "--*****" and closes
	 * with "--*****--".
	 */
	private String boundary = "*****";
	private String Tag = "3rd";
	private String currentScanPath = "";

	public UploadService() {
		super("UploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("UploadService", "Service started...");

		File picturesDir = ZASToolkit.getActivePicturesDir(this);
		Log.d("UploadService", "Active account pictures dir: " + picturesDir.getPath());
		String[] list = picturesDir.list();
		// File.list gives null when the directory is missing or cannot be read, so there is
		// nothing to send.
		if (list == null) {
			Log.d("UploadService", "Service exited normally, no Pictures dir...");
			return;
		}
		for (int i = 0; i < list.length; i++) {

			// Checked before each file, so a switch requested mid-upload lets the current file
			// finish and leaves the rest under ZASPIC names for a later run.
			if (ZASState.getInstance(this).isAccountSwitchRequested()) {
				Log.d("UploadService", "Account switch requested - stopping after current file, leaving rest of queue for later");
				break;
			}

			if (list[i].startsWith("ZASPIC")) {
				File f = new File(picturesDir, list[i]);
				// Zero-length files pass this check and reach the upload methods, which delete
				// them; non-empty files that are not supported photos are dropped from the queue
				// instead.
				if (f.length() > 0L && !ZASToolkit.isSupportedPhotoFile(f)) {
					ZASToolkit.discardNonPhotoFromQueue(this, ZASToolkit.getActiveAccountId(this), f, "odrzucone przed wysylka");
					continue;
				}

				// Each file's exception is caught here so one failure does not stop the remaining
				// files.
				try {
					uploadFile(f);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.d("UploadService", "################################ exception in on handle intent!");
					ZASLogger.log(this, "UploadService", "File upload error! File: " + f.getName() + ", blad: " + ex);
					Log.d("UploadService", "Skipping file after exception, continuing with remaining pending files");
				}

			}

		}

		Log.d("UploadService", "Service exited normally...");

	}

	public void uploadFile(final File f) throws Exception {
		// With no session, the AUTH request runs synchronously on this worker thread, and its
		// onResponse performs the upload; a non-OK reply only logs, and the file stays queued.
		if (ZASState.getInstance(this).getCurrentSessionID(this) == null) {

			final Context context = UploadService.this;

			// no session yet: authorize first, then upload with the new session ID
			RemoteProcedure authUpload = new RemoteProcedure(ZASToolkit.getServiceEndpoint(UploadService.this) + "authorize.jsp", "AUTH", null, "UploadService: uploadFile: AUTH") {
				@Override
				public void onResponse(ResponseEnvelope envelope) {

					String message = envelope.getMessage();
					String params = envelope.getParams();

					if (message.equals("OK")) {

						Log.d("Auth response", message);
						// The params of an OK reply become the session ID, which is read back from
						// ZASState for the upload just below.
						ZASState.getInstance(UploadService.this).setCurrentSessionID(params);

						try {
							doUploadFile2(f, ZASState.getInstance(UploadService.this).getCurrentSessionID(context));
						} catch (Exception ex) {
							ex.printStackTrace();
							Log.d("UploadService", "################################ exception in uploadFile");
							ZASLogger.log(UploadService.this, "UploadService", "File upload error (po AUTH)! File: " + f.getName() + ", blad: " + ex);
						}

					} else {
						ZASLogger.log(UploadService.this, "UploadService", "Autoryzacja wysylki odrzucona: " + message + "/" + params + ". Zdjecia zostaja w kolejce.");
					}
				}
			};

			// Credentials and vendor come from the stored settings properties, with the platform
			// SDK level sent as "api".
			authUpload.executeInCurrentThread(SyncID.UNLINKED_REQUEST,
					"user", ZASToolkit.getStringProperty(this, "settings_login"),
					"password", ZASToolkit.getStringProperty(this, "settings_password"),
					"vendor", ZASToolkit.getStringProperty(this, "settings_vendor"),
					"api", "" + Build.VERSION.SDK_INT);

		} else {
			doUploadFile2(f, ZASState.getInstance(this).getCurrentSessionID(this));
		}
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1; neither stream is closed here, so callers
	 * close them.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	public void doUploadFile2(final File f, String sessionID) throws Exception {

		Log.d("UploadService", "doUploadFile2 file: " + f.getName() + " size:" + f.length());

		// An empty file is deleted and unregistered instead of sent, and the ZASState flag is
		// never touched for it.
		if (f.length() == 0L) {
			Log.d("UploadService", "Warning!: Picture file: " + f.getName() + " has 0 bytes length, deleting!");
			Toast.makeText(this, "UWAGA! Usunięto plik " + f.getName() + ". Plik miał 0 bajtów!", Toast.LENGTH_LONG).show();
			ZASLogger.log(this, "UploadService", "Warning!: Picture file: " + f.getName() + " has 0 bytes length, deleting!");
			f.delete();
			ZASToolkit.unregisterMedia(this, f);
			return;
		}

		// Set only for real transfers; the finally block clears it even when the connection or
		// stream throws.
		ZASState.getInstance(this).setIsUploadInProgress(true);
		try {

			ZASLogger.log(this, "UploadService", "Starting file upload (2): " + f.getName());

			String url = ZASToolkit.getServiceEndpoint(UploadService.this) + "upload-photo.jsp?id_pracy=0&id_oceny=0";

			URL urlToRequest = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
			// The 120 s read timeout also covers the wait for the server's reply after the whole
			// body has been written.
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(120000);

			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + sessionID);
			// Carries the raw file size, e.g. a 250000-byte photo sends "250000".
			urlConnection.setRequestProperty("UploadImageSize", Long.toString(f.length()));
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

			DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

			// The body is "--*****\r\n", two part headers, a blank line, the raw file bytes, then
			// "\r\n--*****--\r\n"; the form field is named "uploaded".
			request.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
			request.writeBytes("Content-Disposition: form-data; name=\"uploaded\"; filename=\"" + f.getName() + "\"" + this.lineEnd);
			request.writeBytes("Content-Type: image/jpeg" + this.lineEnd);
			request.writeBytes(this.lineEnd);

			FileInputStream fstrm = new FileInputStream(f);
			copyStream(fstrm, request);
			fstrm.close();
			request.writeBytes(lineEnd);
			request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			request.flush();
			request.close();

			Log.d("UploadService", "Executing...");
			// Sending completes and the status is read here; a non-2xx body comes from the error
			// stream so its text can still be checked below.
			int responseCode = urlConnection.getResponseCode();
			InputStream is = null;
			if (responseCode >= 200 && responseCode < 300) {
				is = urlConnection.getInputStream();
			} else {
				is = urlConnection.getErrorStream();
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			StringBuilder response = new StringBuilder();

			Log.d("UploadService", "Aquiring response...");

			// Lines are joined without separators, so the success marker must sit within a single
			// line of the reply.
			while ((line = rd.readLine()) != null) {
				response = response.append(line);
			}

			ZASLogger.log(this, "UploadService", "Response: " + response);
			Log.d("UploadService", "Response: " + response);

			// Success is judged only by this literal attribute pair in the reply text, not by the
			// HTTP status code.
			if (response != null && response.indexOf("action=\"UPLOAD\" message=\"OK\"") > -1) {
				Log.d("UploadService", "Message OK in response");
				File sentFile = new File(ZASToolkit.getActivePicturesDir(this), "SENT" + f.getName());
				f.renameTo(sentFile);
				// The transfer is recorded under the original name, the SENT file is scanned as
				// media and the old path is unregistered.
				ZASToolkit.recordTransferCompleted(UploadService.this, f.getName());
				ZASToolkit.scanMedia(this, sentFile);
				ZASToolkit.unregisterMedia(this, f);
				ZASLogger.log(this, "UploadService", "File: " + f.getName() + " uploaded successfully...");
			} else {
				// This server text means the session is gone; clearing it makes the next
				// uploadFile call authorize again, while this file stays queued.
				if(response != null && response.indexOf("Brak sesji") > -1) {
					// session expired on the server: force a new AUTH next time
					ZASLogger.log(this, "UploadService", "File: " + f.getName() + " invalid session ID.");
					ZASState.getInstance(UploadService.this).setCurrentSessionID(null);
				}
				Log.d("UploadService", "No OK in response message");
				ZASLogger.log(this, "UploadService", "File: " + f.getName() + " interrupted.");
			}
		}finally {
			ZASState.getInstance(this).setIsUploadInProgress(false);
		}
	}

	/**
	 * Alternative upload: field "zdjecie", no part Content-Type, 30 s timeouts and a timed send
	 * per chunk; on success it renames the file like doUploadFile2 but does not record the
	 * transfer.
	 */
	public void doUploadFile(File f, String sessionID) throws Exception {

		Log.d("UploadService", "Uploading file: " + f.getName());
		
		if(f.length() == 0L) {
			Log.d("UploadService", "Warning!: Picture file: "+f.getName()+" has 0 bytes length, deleting!");
			Toast.makeText(this, "UWAGA! Usunięto plik "+f.getName()+". Plik miał 0 bajtów!", Toast.LENGTH_LONG).show();
			f.delete();
			ZASToolkit.unregisterMedia(this, f);
			return;
		}

		ZASLogger.log(this, "UploadService", "Starting file upload: " + f.getName());

		String reqUrl = ZASToolkit.getServiceEndpoint(UploadService.this) + "upload-photo.jsp?id_pracy=0&id_oceny=0";

		URL url = new URL(reqUrl);

		HttpURLConnection conn = null;

		long _start = System.currentTimeMillis();

		conn = (HttpURLConnection) url.openConnection();

		Log.d("UploadService", "Opening connection took: " + (System.currentTimeMillis() - _start) + " milliseconds");

		System.getProperty("http.keepAlive");
		// This system property applies to the whole process, while the request header below still
		// asks for Keep-Alive.
		System.setProperty("http.keepAlive", "false");

		conn.setReadTimeout(30000);
		conn.setConnectTimeout(30000);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");

		// A missing session is sent as the literal cookie value "null".
		if (sessionID == null) {
			sessionID = "null";
		}

		conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionID);
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

		_start = System.currentTimeMillis();

		DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

		Log.d("UploadService", "Aquiring output stream took: " + (System.currentTimeMillis() - _start) + " milliseconds");

		outputStream.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
		outputStream.writeBytes("Content-Disposition: form-data; name=\"zdjecie\";filename=\"" + f.getName() + "\"" + this.lineEnd);

		outputStream.writeBytes(this.lineEnd);

		FileInputStream in = new FileInputStream(f);

		int maxBufferSize = 8192;

		// Chunk size is min(available, 8192); with 20000 bytes available the reads are 8192, 8192
		// and 3616, then available is 0, the read returns 0 and the loop ends.
		int bufferSize = Math.min(in.available(), maxBufferSize);
		byte[] buffer = new byte[bufferSize];
		long filesize = f.length();

		int bytesRead = in.read(buffer, 0, bufferSize);

		Log.d("UploadService", "Bytes read: " + bytesRead);

		long sendStart = System.currentTimeMillis();

		// send the file in chunks, giving up if a single chunk takes over a second
		while (bytesRead > 0) {
			long chunkStart = System.currentTimeMillis();
			outputStream.write(buffer, 0, bytesRead);
			outputStream.flush();
			long chunkEnd = System.currentTimeMillis();
			long millis = chunkEnd - chunkStart;

			// A chunk whose write and flush take over a second ends the upload at once, without
			// reading a reply, so the file keeps its ZASPIC name.
			if (millis > 1000) {
				Log.d("UploadService", "Bitrate to low!!!! Aborting upload! (8K>1s)");
				return;
			}
			if (millis > 0) {
				Log.d("UploadService", "Sent file chunk in " + millis + " milliseconds (" + (double) ((int) (bytesRead / 8.0 / millis) * 100 / 100) + " kbit/s)");
			} else {
				Log.d("UploadService", "Infinite bitrate");
			}

			bufferSize = Math.min(in.available(), maxBufferSize);
			bytesRead = in.read(buffer, 0, bufferSize);

			Log.d("UploadService", "Bytes read: " + bytesRead);
		}

		Log.d("UploadService", "While block exited...");

		outputStream.writeBytes(this.lineEnd);
		outputStream.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);

		Log.d("UploadService", "File is written");

		in.close();
		outputStream.flush();
		Log.d("UploadService", "Closed and flushed outputStream");

		InputStream responseStream;
		Log.d("UploadService", "Aquiring conn.getInputStream");
		// On an error status getInputStream throws, which ends this method and reaches the
		// caller's logging.
		responseStream = conn.getInputStream();
		Log.d("UploadService", "InputStream aquired");

		StringBuffer sbuffer = new StringBuffer();

		int ch;

		// Each byte becomes one char, which keeps the ASCII success marker intact for the check
		// below.
		while ((ch = responseStream.read()) != -1) {
			sbuffer.append((char) ch);
		}

		String line = sbuffer.toString();

		Log.d("UploadService", "Response: " + line);

		outputStream.close();
		conn.disconnect();
		Log.d("UploadService", "Disconnected");

		if (line != null && line.indexOf("action=\"UPLOAD\" message=\"OK\"") > -1) {
			Log.d("UploadService", "Message OK in response");
			long sendEnd = System.currentTimeMillis();
			long millis = sendEnd - sendStart;
			Log.d("UploadService", "# Whole file sent in: " + (millis) + " milliseconds (" + (double) ((int) ((filesize / 8.0) / (millis)) * 100 / 100) + " kbit/s)");

			File sentFile = new File(ZASToolkit.getActivePicturesDir(this), "SENT" + f.getName());
			f.renameTo(sentFile);
			ZASToolkit.scanMedia(this, sentFile);
			ZASToolkit.unregisterMedia(this, f);
			ZASLogger.log(this, "UploadService", "File: " + f.getName() + " uploaded successfully...");
		} else {
			Log.d("UploadService", "No OK in response message");
			ZASLogger.log(this, "UploadService", "File: " + f.getName() + " interrupted.");
		}

	}
}
