/*
 * Runs one server call as an HTTP POST and turns the reply into a ResponseEnvelope that is handed
 * to the subclass's onResponse. A caller builds the task with endpoint, action and session, may
 * set body and timeout, and then either runs it through AsyncTask, where doInBackground does the
 * network work and onPostExecute delivers the result, or calls executeInCurrentThread to do both
 * steps synchronously. doInBackground does not throw for failures it catches: it returns an
 * envelope with no XML that keeps the HTTP status and raw text gathered so far. Building the
 * envelope also stores the server's ver value and, for AUTH replies, the rotateBrokenPortrait
 * value in app properties.
 */
package com.meltanex.client;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.meltanex.ZASApplication;
import com.meltanex.entities.SyncID;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class RemoteProcedure extends
		AsyncTask<String, Integer, RemoteProcedure.ResponseEnvelope> {

	/**
	 * Milliseconds applied to both the connect and the read timeout; changed only through
	 * setTimeout.
	 */
	private int timeout;
	private final int defaultTimeout = 5000;
	private String sessionID;
	private String serviceEndpoint;
	private String action;
	private String body = "";
	
	/**
	 * Set only by executeInCurrentThread; the envelope copies it as its syncId when no XML could
	 * be parsed.
	 */
	private String currentSyncID = null;

	/**
	 * userProfileLabel is only written to the log, and the session ID is logged only as "<hidden>"
	 * or "null".
	 */
	public RemoteProcedure(String serviceEndpoint, String action,
			String sessionID, String userProfileLabel) {
		// Default timeout:
		this.timeout = defaultTimeout;

		this.serviceEndpoint = serviceEndpoint;
		this.action = action;
		this.sessionID = sessionID;

		Log.v("RemoteProcedure", "Constructor: " + userProfileLabel
				+ ", endpoint: " + serviceEndpoint + ", action: " + action
				+ ", sessionID: " + (sessionID != null ? "<hidden>" : "null"));
	}

	public void setBody(String body) {
		this.body = body;
		Log.v("RemoteProcedure", "Body set: " + body);
	}

	@Override
	protected ResponseEnvelope doInBackground(String... parameters) {
		Log.v("RemoteProcedure", "doInBackground for parameters:");
		for (int i = 0; i < parameters.length; i++) {
			Log.v("RemoteProcedure", "...param: " + parameters[i]);
		}
		String query = "";
		if (parameters != null) {
			// Parameters are read as pairs: parameters[i] is the name and parameters[i + 1] its
			// value, so the length must be even. Only values are URL-encoded. Example: action
			// "LOGIN" with ("id", "a b") gives "?action=LOGIN&id=a+b&cnt=<millis>&ver=5.02".
			for (int i = 0; i < parameters.length; i = i + 2) {
				query = query + "&" + parameters[i] + "="
						+ URLEncoder.encode(parameters[i + 1]);
			}
		}
		// cnt is the current time in milliseconds, so consecutive request URLs differ.
		String cnt = Long.toString((new Date()).getTime());
		query = "?action=" + this.action + query + "&cnt=" + cnt
				+ "&ver=5.02";
		HttpURLConnection connection;

		int rCode = -1;

		String content =  null;
		
		try {
			URL url = new URL(serviceEndpoint + query);
			Log.v("RemoteProcedure", "URL: " + serviceEndpoint + query);

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			// Without a session ID no cookie header is sent.
			if (this.sessionID != null) {
				connection.setRequestProperty("Cookie",
						"JSESSIONID=" + this.sessionID);
				Log.v("RemoteProcedure", "Setting cookie: JSESSIONID=<hidden>");
			}
			
			// Because gzip is requested explicitly here, the reply is unwrapped below when its
			// Content-Encoding contains gzip.
			connection.setRequestProperty("Accept-Encoding", "gzip");

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // Set charset to UTF-8
            byte[] formData = ("body=" + URLEncoder.encode(this.body,"UTF-8")).getBytes(StandardCharsets.UTF_8);
			
			// The form always sends "body=" plus the URL-encoded body, so the default empty body
			// still sends "body=".
			try (OutputStream os = connection.getOutputStream()) {
				os.write(formData);
			}
			
			Log.v("RemoteProcedure", "Executing request");
			// getResponseCode sends the request and waits for the status; a timeout or connection
			// failure goes to the catch with rCode still -1.
			rCode = connection.getResponseCode();

			Map<String, List<String>> fields = connection.getHeaderFields();
			for (String key : fields.keySet()) {
				Log.v("RemoteProcedure", "Header: " + key + ":" + connection.getHeaderField(key));
			}
			
			// Get response content
			InputStream is = null;
			
			Log.v("RemoteProcedure", "About to open input stream...");
			// Non-2xx replies are read from the error stream so their text still reaches
			// rawResponse. If that stream is null, building the reader fails and the catch returns
			// an envelope with the status but no content.
			if (rCode >= 200 && rCode < 300) {
				is = connection.getInputStream();
			} else {
				is = connection.getErrorStream();
			}
			
			
            String encoding = connection.getContentEncoding();
            if (is != null && encoding != null && encoding.contains("gzip")) {
                is = new GZIPInputStream(is);
                Log.v("RemoteProcedure", "GOT GZIPPED RESPONSE!!!");
            }
			
			BufferedReader rd = null;
			// Support for polish characters in responses:
			rd = new BufferedReader(new InputStreamReader(is, 
			    StandardCharsets.UTF_8));

			
			String line;
			StringBuffer response = new StringBuffer();
			String lineSeparator = System.getProperty("line.separator");
			// Each line gets the platform line separator appended, so content ends with a
			// separator and the server's own line endings are replaced.
			while ((line = rd.readLine()) != null) {
				response.append(line + lineSeparator);
			}
			
			rd.close();

			content = response.toString();

			Log.v("RemoteProcedure", "Response content: " + content);
			
		} catch (Exception e) {
			Log.d("RemoteProcedure",
					"####################  doInBackground exception!");
			e.printStackTrace();
			// Returned before parsing: doc is null, rCode is -1 if no status arrived, and content
			// is null if reading did not finish.
			return new ResponseEnvelope(null, rCode, content);
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory
				.newInstance();
		// Do not resolve external entities from server responses
		try {
			// If the parser rejects these features, the exception is ignored and parsing continues
			// with the parser's defaults.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(content)));
			// The envelope constructor runs inside this try, so its failures, such as a
			// non-numeric ver attribute, are caught too and the method falls through to the
			// null-document return.
			return new ResponseEnvelope(doc, rCode, content);
		} catch (Exception e) {
			Log.d("RemoteProcedure",
					"####################  doInBackground exception!");
			e.printStackTrace();
		}

		// Reached when content is not well-formed XML, for example an HTML error page; the status
		// and raw text are kept.
		return new ResponseEnvelope(null, rCode, content);

	}

	@Override
	protected void onPostExecute(ResponseEnvelope _response) {
		this.onResponse(_response);
	}

	/**
	 * Set timeout in milliseconds (default: 5000).
	 * Values below 1000 fall back to the default.
	 * 
	 * @param timeout
	 *            in milliseconds
	 */
	public void setTimeout(int timeout) {
		// Example: 500 becomes 5000, while 1000 and 30000 are kept. It only affects requests that
		// have not yet opened their connection.
		if (timeout < 1000) {
			this.timeout = defaultTimeout;
		} else {
			this.timeout = timeout;
		}
	}

	/**
	 * Does the same work as execute, but synchronously on the caller's thread and without
	 * onPostExecute. syncID must be non-null, and its value is recorded first so that an error
	 * envelope carries it.
	 */
	public void executeInCurrentThread(SyncID syncID, String... parametry) {
		this.currentSyncID = syncID.getSyncID();
		ResponseEnvelope re = this.doInBackground(parametry);
		this.onResponse(re);
	}
	
	public abstract void onResponse(ResponseEnvelope _response);

	/**
	 * Non-static inner class, so it reads the enclosing task's currentSyncID.
	 */
	public class ResponseEnvelope {
		
        private static final double MIN_VERSION_SANITY_MAX_JUMP = 5.0;
		
		private String action, message, plMessage, params, syncId;
		
        private double version;
		private Node body;
        private int httpStatus = -1;
        private String rawResponse;
        
		/**
		 * DOM getAttribute returns "" for a missing attribute, so action, message, plMessage and
		 * params become "" rather than null when the root element lacks them.
		 */
		public ResponseEnvelope( Document _doc, int httpStatus, String rawResponse) {
			this.httpStatus = httpStatus;
			this.rawResponse = rawResponse;
			if (_doc == null){
				// No XML in response (HTTP error or failed request):
				this.action = "UNKNOWN";
				this.message = "ERROR";
				this.plMessage = "BŁĄD";
				this.params = "N/A";
				// This is null unless executeInCurrentThread set currentSyncID.
				this.syncId = currentSyncID;
				// Default version number:
				this.version = MIN_VERSION_SANITY_MAX_JUMP;
			} else {
				this.action = _doc.getDocumentElement().getAttribute("action");
				this.message = _doc.getDocumentElement().getAttribute("message");
				this.plMessage = _doc.getDocumentElement().getAttribute(
						"plMessage");
				this.params = _doc.getDocumentElement().getAttribute("params");
				// An empty or missing syncId leaves the field null, and a missing ver leaves
				// version at 0.0.
				if (!_doc.getDocumentElement().getAttribute("syncId").equals("")) {
					this.syncId = _doc.getDocumentElement()
							.getAttribute("syncId");
				}
				if (!_doc.getDocumentElement().getAttribute("ver").equals("")) {
					// Double.parseDouble throws on text such as "abc"; the catch in doInBackground
					// handles it.
					this.version = Double.parseDouble(_doc.getDocumentElement()
							.getAttribute("ver"));
					
					// Runs on whichever thread builds the envelope, which is the background thread
					// in the AsyncTask path.
					recordMinRequiredVersionIfSane(this.version);
					
				}

				// Only AUTH replies touch the stored rotation; replies with other actions leave
				// the earlier value in place.
				if ("AUTH".equals(this.action)) {
					recordBrokenPortraitRotation(
							_doc.getDocumentElement().getAttribute("rotateBrokenPortrait"));
				}
				
				// body is the root element, and callers read child nodes from it; it stays null
				// when no document was parsed.
				this.body = _doc.getDocumentElement();
			}
		}

		private void recordMinRequiredVersionIfSane(double version) {
			Context mainContext = ZASApplication.getContext();
			if (mainContext == null){
				return;
			}
			// Example: ver 5.5 is stored as "5.5", while ver 12 is only logged and the stored
			// value stays unchanged.
			if (version <= 10.0) {
				// Only values up to 10 are recorded, in order to reject
				// phantasmagoria numbers (like 147382948).
				ZASToolkit.setStringProperty(mainContext,
						"settings_minRequiredVersion",
						String.valueOf(version));
			} else {
				ZASLogger.log(mainContext, "RemoteProcedure", "Ignoruję nieprawdopodobną wartość ver=" + version +
						" z serwera (podejrzenie błędu konfiguracji) - zignorowano, nie zapisano jako wymogu minimalnej wersji.");
			}
		}

		/**
		 * Zapisuje kąt awaryjnego obrotu (portret) podany przez serwer
		 * w odpowiedzi AUTH jako atrybut rotateBrokenPortrait.
		 * Brak atrybutu zapisuje pusty string.
		 */
		private void recordBrokenPortraitRotation(String rotateAttr) {
			Context mainContext = ZASApplication.getContext();
			if (mainContext == null){
				return;
			}
			// Normalizacja: obcinamy białe znaki; brak atrybutu = pusty string.
			String toStore = (rotateAttr == null) ? "" : rotateAttr.trim();
			ZASToolkit.setStringProperty(
					mainContext, "settings_rotateBrokenPortrait", toStore);
			ZASLogger.log(mainContext, "RemoteProcedure",
					"Obrot awaryjny dla tego modelu: " +
					(toStore.length() == 0 ? "brak (serwer nie podal)" : toStore + " st."));
		}

		public String getAction() {
			return action;
		}

		public String getMessage() {
			return message;
		}

		public String getPlMessage() {
			return plMessage;
		}

		public String getParams() {
			return params;
		}

		public Node getBody() {
			return body;
		}

		public String getSyncId() {
			return syncId;
		}

		public double getVersion() {
			return version;
		}

		public int getHttpStatus() {
			return httpStatus;
		}

		public String getRawResponse() {
			return this.rawResponse;
		}

	}

}
