/*
 * Checks for app updates by comparing the MD5 of the installed APK with the hash in a per-channel
 * manifest on a configured server, then downloads and installs the new file. checkForUpdate runs
 * on a background thread: it reads the channel, calls fetchManifest (which uses fetchText), and
 * hashes the local APK. If the hashes differ, it posts promptInstall to the main thread.
 * Confirming the dialog calls downloadAndInstall, which saves and verifies the file on another
 * background thread. It then posts installApk back to the main thread, so network and file work
 * never blocks the UI.
 */
package com.meltanex.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ZASUpdateChecker {
	private static final String TAG = "ZASUpdateChecker";
	
	/** Klucz ustawienia z adresem serwera aktualizacji (domyślnie https://updates.example/updates/MeltaNex/). */
	private static final String UPDATES_URL_KEY = "settings_updatesUrl";
	
	/** Maksymalny czas łączenia z serwerem – w ms. 15 sekund. */
	private static final int CONNECT_TIMEOUT = 15000;
	/** Maksymalny czas oczekiwania na odczyt z serwera – w ms. 30 sekund. */
	private static final int READ_TIMEOUT = 30000;
	
	/**
	 * Główny punkt wejścia. Czyta kanał aktualizacji z ustawień i w tle sprawdza,
	 * czy dostępna jest nowa wersja.
	 * @param silent true - bez komunikatów o braku aktualizacji i o błędach, false - z komunikatami.
	 */
	public static void checkForUpdate(final Context context, final boolean silent) {
		// Android forbids network access on the main thread, and hashing the whole APK is slow, so
		// the entire check runs on a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A missing or whitespace-only channel falls back to "release"; the channel
					// selects the manifest name, e.g. "beta" gives current-beta.txt.
					String channel = ZASToolkit.getStringProperty(context, "settings_update_channel");
					if (channel == null || channel.trim().length() == 0)
						channel = "release";
					
					UpdateManifest manifest = fetchManifest(context, channel);
					
					// Null covers an empty body, a malformed manifest and a non-2xx response; I/O
					// exceptions go to the catch block instead.
					if (manifest == null) {
						if (!silent)
							ZASToolkit.showToastOnMainThread(context, "Nie udało się sprawdzić aktualizacji (kanał: " + channel + ").");
						return;
					}
					
					// Updates are detected by file hash, not version number, so any server APK
					// whose bytes differ from the installed one counts as new.
					String localMd5 = ZASToolkit.md5OfFile(new File(context.getApplicationInfo().sourceDir));
					
					Log.d(TAG, "Local APK md5: " + localMd5 + ", remote (" + channel + "): " + manifest.remoteMd5 + " [" + manifest.remoteFile + "]");
					
					// If the local hash could not be computed (null), this test fails and the
					// install prompt is shown anyway.
					if (localMd5 != null && localMd5.equalsIgnoreCase(manifest.remoteMd5)) {
						if (!silent)
							ZASToolkit.showToastOnMainThread(context, "Masz najnowszą wersję.");
						return;
					}
					
					// Pokaż dialog na głównym wątku.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							promptInstall(context, manifest.remoteFile, manifest.remoteMd5);
						}
					});
				} catch(Exception e){
					// Any failure is only logged, plus a toast when not silent; nothing propagates
					// out of the thread.
					e.printStackTrace();
					Log.d(TAG, "Update check failed: " + e);
					if (!silent)
						ZASToolkit.showToastOnMainThread(context, "Błąd sprawdzania aktualizacji: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Pobiera i parsuje manifest dla wybranego kanału.
	 * Format pliku: "<md5> <nazwa-pliku>" rozdzielone białymi znakami.
	 */
	public static UpdateManifest fetchManifest(Context context, String channel) throws IOException {
		// The base URL from settings is concatenated directly, so it must end with "/", e.g. base
		// + "current-release.txt?api=34" on API level 34.
		String body = fetchText(ZASToolkit.getStringProperty(context, UPDATES_URL_KEY) + "current-" + channel + ".txt" + "?api=" + Build.VERSION.SDK_INT);
		if (body == null || body.trim().length() == 0) {
			Log.d(TAG, "Update manifest empty or unreachable for channel: " + channel);
			return null;
		}
		// Trimming then splitting on whitespace runs makes "abc  *app.apk\n" yield ["abc",
		// "*app.apk"]; tokens after the second are ignored.
		String[] parts = body.trim().split("\\s+");
		if (parts.length < 2) {
			Log.d(TAG, "Unexpected manifest format: " + body);
			return null;
		}
		
		// The hash is lowercased here, though every later comparison also ignores case.
		String remoteMd5 = parts[0].toLowerCase();
		String remoteFile = parts[1];
		// Usuń ewentualny prefiks "*" przed nazwą pliku.
		if (remoteFile.startsWith("*"))
			remoteFile = remoteFile.substring(1);
		
		return new UpdateManifest(remoteFile, remoteMd5);
	}
	
	/**
	 * Runs on the main thread (posted by checkForUpdate). A dialog needs an Activity context, so
	 * other contexts only get a toast and no download is offered.
	 */
	private static void promptInstall(final Context context, final String remoteFile, final String remoteMd5) {
		if (!(context instanceof Activity)){
			ZASToolkit.showToastOnMainThread(context, "Dostępna nowa wersja: " + remoteFile);
			return;
		}
		
		new AlertDialog.Builder(context)
			.setTitle("Aktualizacja dostępna")
			.setMessage("Dostępna nowa wersja: " + remoteFile + "\n\nZainstalować teraz?")
			.setCancelable(true)
			.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadAndInstall(context, remoteFile, remoteMd5);
				}
			})
			.setNegativeButton("Nie", null)
			.show();
	}
	
	/** Pobiera plik z serwera, sprawdza sumę kontrolną i uruchamia instalator. */
	public static void downloadAndInstall(Context context, String remoteFile, String expectedMd5) {
		// Called from the dialog's click handler on the main thread; the toast is shown first,
		// then the download moves to a background thread.
		ZASToolkit.showToastOnMainThread(context, "Pobieranie aktualizacji...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				File outFile = null;
				try {
					File dir = new File(ZASToolkit.getExternalStorageDir(context), "ZASUpdates");
					dir.mkdirs();
					// The file name comes from the server manifest, so the resolved path is
					// checked before writing, e.g. "../x.apk" is rejected.
					File target = new File(dir, remoteFile);
					if (!isInsideDir(dir, target)) {
						Log.d(TAG, "Update file name outside of update dir: " + remoteFile);
						ZASToolkit.showToastOnMainThread(context, "Błąd: nieprawidłowa nazwa pliku aktualizacji.");
						return;
					}
					outFile = target;
					
					// The APK is fetched from the same base URL as the manifest, with the
					// manifest's file name appended.
					HttpURLConnection con = (HttpURLConnection)
						new URL(ZASToolkit.getStringProperty(context, UPDATES_URL_KEY) + remoteFile).openConnection();
					con.setConnectTimeout(CONNECT_TIMEOUT);
					con.setReadTimeout(READ_TIMEOUT);
					con.setRequestMethod("GET");
					con.connect();
					
					int code = con.getResponseCode();
					// A non-2xx response stops here before the output file is opened.
					if (code < 200 || code >= 300) {
						ZASToolkit.showToastOnMainThread(context, "Błąd pobierania aktualizacji (HTTP " + code + ").");
						return;
					}
					
					// Try-with-resources closes both streams before the hash is computed, so the
					// MD5 covers the complete, flushed file.
					try (InputStream in = con.getInputStream();
						 FileOutputStream out = new FileOutputStream(outFile)) {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1)
							out.write(buf, 0, n);
					}
					con.disconnect();
					
					// Weryfikacja sumy kontrolnej.
					String localMd5 = ZASToolkit.md5OfFile(outFile);
					// A null expected hash skips verification; a mismatch deletes the downloaded
					// file so it is never installed.
					if (expectedMd5 != null && !expectedMd5.equalsIgnoreCase(localMd5)) {
						Log.d(TAG, "Downloaded APK md5 mismatch! expected: " + expectedMd5 + ", got: " + localMd5);
						ZASToolkit.showToastOnMainThread(context, "Błąd: suma kontrolna pobranego pliku się nie zgadza! Aktualizacja przerwana.");
						outFile.delete();
						return;
					}
					
					// Uruchom instalację na głównym wątku.
					final File finalFile = outFile;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							installApk(context, finalFile);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "Update download failed: " + e);
					ZASToolkit.showToastOnMainThread(context, "Błąd pobierania aktualizacji: " + e.getMessage());
					if (outFile != null)
						outFile.delete();
				}
			}
		}).start();
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling such as
	 * /sd/ZASUpdatesX/a.apk from matching base /sd/ZASUpdates, and a name resolving to the
	 * directory itself also fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * The read-URI grant lets the package installer open the file's URI; FLAG_ACTIVITY_NEW_TASK is
	 * required when context is not an Activity.
	 */
	private static void installApk(Context context, File apkFile) {
		Uri uri = ZASToolkit.getUriForFile(context, apkFile);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/** Pobiera treść pliku tekstowego z URL. */
	private static String fetchText(String urlStr) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setRequestMethod("GET");
		
		int code = con.getResponseCode();
		InputStream in = (code >= 200 && code < 300) ? con.getInputStream() : con.getErrorStream();
		if (in == null)
			return null;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
			sb.append(line).append("\n");
		reader.close();
		con.disconnect();
		
		if (code < 200 || code >= 300) {
			Log.d(TAG, "Update manifest fetch HTTP " + code + ": " + sb);
			return null;
		}
		return sb.toString();
	}
	
	/**
	 * Immutable result of fetchManifest: the file name with any leading "*" removed and the
	 * lowercased hash.
	 */
	public static class UpdateManifest {
		public final String remoteFile;
		public final String remoteMd5;
		
		public UpdateManifest(String remoteFile, String remoteMd5) {
			this.remoteFile = remoteFile;
			this.remoteMd5 = remoteMd5;
		}
	}
}
