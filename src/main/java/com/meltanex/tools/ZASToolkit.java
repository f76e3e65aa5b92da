/*
 * Gathers the app's shared static helpers around one storage layout. Settings live in the default
 * SharedPreferences, and the account list and the side-order table are serialized files directly
 * in filesDir. Each account has its own directory under filesDir/accounts for task lists, queued
 * ZASRATE requests and transfer history, plus a pictures directory under external storage.
 * Per-account files are guarded by one lock object per account directory name from lockFor, so
 * list, request and history operations on the same account run one at a time. Transfer history is
 * cached in memory per directory and written through on each change, and recoverOrphanedTransfers
 * rebuilds it from the files on disk.
 */
package com.meltanex.tools;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.meltanex.BuildConfig;
import com.meltanex.R;
import com.meltanex.ZASState;
import com.meltanex.entities.AccountProfile;
import com.meltanex.entities.IBeacon;
import com.meltanex.entities.JobEntity;
import com.meltanex.entities.RepairEntity;
import com.meltanex.entities.SiteSideOrder;
import com.meltanex.entities.SyncEntity;
import com.meltanex.entities.TransferEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers: settings, accounts and their directories, task list files, request locking,
 * transfer history, photos, XML fragments and side order.
 */
public final class ZASToolkit {

	private static final String TAG = "ZASToolkit";

	private static final String FILE_PROVIDER_AUTHORITY = "com.meltanex.fileprovider";

	/**
	 * Keys stored next to the settings in the default preferences.
	 */
	private static final String PREF_ACTIVE_ACCOUNT = "zas_activeAccountId";
	private static final String PREF_NON_PHOTO_CLEANUP_DONE = "zas_nonPhotoCleanupDone";

	private static final String ACCOUNTS_FILE = "accounts.ser";
	private static final String ACCOUNTS_DIR = "accounts";
	/**
	 * Directory name used when no account is active, so account-scoped paths are still valid then.
	 */
	private static final String NO_ACCOUNT_DIR = "none";
	private static final String LIST_FILE = "tasklist.ser";
	private static final String PENDING_LIST_FILE = "tasklist.pending.ser";
	private static final String TRANSFERS_FILE = "transfers.ser";
	private static final String SIDE_ORDER_FILE = "side_order.ser";
	/**
	 * Key of the global default in the side-order table; getSideOrderForSite refuses it as a site
	 * number.
	 */
	private static final String GLOBAL_SIDE_ORDER_KEY = "*";

	private static final long DAY_MS = 24L * 60L * 60L * 1000L;
	/**
	 * Seven days, 604,800,000 ms; cleanOldRatingFiles drops completed events older than this.
	 */
	private static final long TRANSFER_KEEP_MS = 7L * DAY_MS;

	private static final Object ACCOUNTS_LOCK = new Object();
	private static final Object SIDE_ORDER_LOCK = new Object();
	private static final Object NAME_LOCK = new Object();
	/**
	 * One lock object per account directory name, created on demand and never removed.
	 */
	private static final Hashtable<String, Object> ACCOUNT_LOCKS = new Hashtable<String, Object>();
	/**
	 * Transfer histories in memory, keyed by account directory path; events and saveEvents keep
	 * them in step with transfers.ser.
	 */
	private static final Hashtable<String, Vector<TransferEvent>> TRANSFERS = new Hashtable<String, Vector<TransferEvent>>();
	/**
	 * Per-file cache of list timestamps as {lastModified, length, timestamp}, reused while the
	 * first two values still match the file.
	 */
	private static final Hashtable<String, long[]> LIST_STAMPS = new Hashtable<String, long[]>();

	/**
	 * State of nextUniquePart; it is touched only under NAME_LOCK, through getUniqueFileName.
	 */
	private static String lastUniqueBase = "";
	private static int uniqueCounter = 0;
	private static final Random random = new Random();

	private ZASToolkit() {
	}

	/** The defaults of res/xml/settings.xml are stored by ZASApplication before anything is read. */
	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String getStringProperty(Context ctx, String key) {
		// A missing key reads as an empty string, never as null.
		return prefs(ctx).getString(key, "");
	}

	public static void setStringProperty(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).apply();
	}

	public static boolean getBooleanProperty(Context ctx, String key) {
		return prefs(ctx).getBoolean(key, false);
	}

	public static void setBooleanProperty(Context ctx, String key, boolean value) {
		prefs(ctx).edit().putBoolean(key, value).apply();
	}

	public static String getServiceEndpoint(Context ctx) {
		String endpoint = getStringProperty(ctx, "settings_endpoint").trim();
		if (endpoint.length() > 0 && !endpoint.endsWith("/")) endpoint += "/";
		return endpoint;
	}

	public static boolean isApplicationConfigured(Context ctx) {
		// The app counts as configured only with an active account and all four connection
		// settings non-empty.
		return getActiveAccountId(ctx) != null
				&& getStringProperty(ctx, "settings_login").length() > 0
				&& getStringProperty(ctx, "settings_password").length() > 0
				&& getStringProperty(ctx, "settings_vendor").length() > 0
				&& getStringProperty(ctx, "settings_endpoint").length() > 0;
	}

	public static boolean isCameraXEngine(Context ctx) {
		return "camerax".equals(getStringProperty(ctx, "settings_cameraEngine"));
	}

	@SuppressWarnings("unchecked")
	public static Vector<AccountProfile> getAccounts(Context ctx) {
		synchronized (ACCOUNTS_LOCK) {
			// A missing or unreadable file yields an empty list; the result is a new Vector, so a
			// caller's changes reach the file only through saveAccounts.
			Object o = readObject(new File(ctx.getFilesDir(), ACCOUNTS_FILE));
			Vector<AccountProfile> result = new Vector<AccountProfile>();
			if (o instanceof Vector) result.addAll((Vector<AccountProfile>) o);
			return result;
		}
	}

	public static void saveAccounts(Context ctx, Vector<AccountProfile> accounts) {
		synchronized (ACCOUNTS_LOCK) {
			// The list is copied under the lock before writing; null saves an empty list.
			Vector<AccountProfile> copy = new Vector<AccountProfile>();
			if (accounts != null) copy.addAll(accounts);
			if (!writeObject(copy, new File(ctx.getFilesDir(), ACCOUNTS_FILE)))
				ZASLogger.log(ctx, TAG, "Nie udalo sie zapisac listy kont");
		}
	}

	public static String getActiveAccountId(Context ctx) {
		// An empty stored id is treated as no account.
		String id = prefs(ctx).getString(PREF_ACTIVE_ACCOUNT, null);
		if (id == null || id.length() == 0) return null;
		return id;
	}

	public static void setActiveAccountId(Context ctx, String id) {
		if (id == null) prefs(ctx).edit().remove(PREF_ACTIVE_ACCOUNT).apply();
		else prefs(ctx).edit().putString(PREF_ACTIVE_ACCOUNT, id).apply();
	}

	private static String dirName(String id) {
		// Null and empty ids both map to the "none" directory.
		return (id == null || id.length() == 0) ? NO_ACCOUNT_DIR : id;
	}

	public static File getAccountDir(Context ctx, String id) {
		return new File(new File(ctx.getFilesDir(), ACCOUNTS_DIR), dirName(id));
	}

	public static File getPicturesDir(Context ctx, String id) {
		return new File(new File(getExternalStorageDir(ctx), "Pictures"), dirName(id));
	}

	public static File getActivePicturesDir(Context ctx) {
		return getPicturesDir(ctx, getActiveAccountId(ctx));
	}

	public static File getActiveAccountFile(Context ctx, String name) {
		File dir = getAccountDir(ctx, getActiveAccountId(ctx));
		// Creates the account directory on demand, so the caller can write the file right away.
		dir.mkdirs();
		return new File(dir, name);
	}

	public static String[] listAccountFiles(Context ctx, String id) {
		// A null id returns an empty array instead of listing the "none" directory.
		if (id == null) return new String[0];
		String[] names = getAccountDir(ctx, id).list();
		return names != null ? names : new String[0];
	}

	public static String[] listActiveAccountFiles(Context ctx) {
		// Unlike listAccountFiles, a null active account lists the "none" directory.
		String[] names = getAccountDir(ctx, getActiveAccountId(ctx)).list();
		return names != null ? names : new String[0];
	}

	public static File[] listActivePhotoFiles(Context ctx) {
		File[] all = getActivePicturesDir(ctx).listFiles();
		ArrayList<File> photos = new ArrayList<File>();
		if (all != null) {
			for (File f : all) {
				String n = f.getName();
				// Queued, sent and temporary photos are included; empty files are left out.
				if ((n.startsWith("ZASPIC") || n.startsWith("SENTZASPIC") || n.startsWith("JATMPZASPIC"))
						&& f.isFile() && f.length() > 0) {
					photos.add(f);
				}
			}
		}
		File[] result = photos.toArray(new File[photos.size()]);
		// Each modification time is read once before sorting, so the comparator sees fixed values
		// even if a file changes during the sort; the newest file comes first.
		final Hashtable<File, Long> stampOf = new Hashtable<File, Long>();
		for (File f : result) stampOf.put(f, f.lastModified());
		Arrays.sort(result, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(stampOf.get(b), stampOf.get(a));
			}
		});
		return result;
	}

	public static File getExternalStorageDir(Context ctx) {
		// Falls back to internal storage when external storage is unavailable.
		File dir = ctx.getExternalFilesDir(null);
		return dir != null ? dir : ctx.getFilesDir();
	}

	private static Vector<String> accountDirIds(Context ctx) {
		Vector<String> ids = new Vector<String>();
		String[] names = new File(ctx.getFilesDir(), ACCOUNTS_DIR).list();
		// Every entry name under the accounts directory, including "none" when present; a missing
		// directory gives an empty list.
		if (names != null) ids.addAll(Arrays.asList(names));
		return ids;
	}

	private static Object lockFor(String accountId) {
		// Keys go through dirName, so null and empty ids share the lock of the "none" directory.
		String key = dirName(accountId);
		synchronized (ACCOUNT_LOCKS) {
			Object lock = ACCOUNT_LOCKS.get(key);
			if (lock == null) {
				lock = new Object();
				ACCOUNT_LOCKS.put(key, lock);
			}
			return lock;
		}
	}

	private static boolean writeObject(Object o, File target) {
		// Parent directories are created first; a failure is logged and reported as false, never
		// thrown.
		target.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(target))) {
			out.writeObject(o);
			return true;
		} catch (Exception e) {
			logError(null, "writeObject failed: " + target.getName() + ": " + e);
			return false;
		}
	}

	private static Object readObject(File f) {
		// Any failure, such as a changed class or a truncated file, gives null, so callers treat
		// an unreadable file like a missing one.
		if (f == null || !f.exists()) return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			return in.readObject();
		} catch (Throwable e) {
			return null;
		} finally {
			if (in != null) try { in.close(); } catch (Exception ignored) { }
		}
	}

	private static void logError(Context ctx, String message) {
		if (ctx != null) ZASLogger.log(ctx, TAG, message);
		else android.util.Log.d(TAG, message);
	}

	private static String nextUniquePart() {
		// The base is the current time to the millisecond; calls within one millisecond get
		// suffixes 00, 01 and so on, so two calls at the same instant give base+"00" and then
		// base+"01".
		String base = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
		if (base.equals(lastUniqueBase)) {
			uniqueCounter++;
		} else {
			lastUniqueBase = base;
			uniqueCounter = 0;
		}
		return base + String.format(Locale.US, "%02d", uniqueCounter);
	}

	public static String getUniqueFileName(Context ctx, String prefix, String id, String ext, boolean inAccountDir) {
		synchronized (NAME_LOCK) {
			// Dots and slashes in the id become hyphens, so the id cannot add an extension or a
			// path level; for example "12.3/4" becomes "12-3-4".
			String safeId = id == null ? "" : id.replace('.', '-').replace('/', '-');
			File dir = inAccountDir ? getAccountDir(ctx, getActiveAccountId(ctx)) : getActivePicturesDir(ctx);
			// The listing is taken once; isNameTaken also checks the disk directly for each
			// candidate.
			String[] existing = dir.list();
			// Each retry calls nextUniquePart again, which advances the counter or the time, so a
			// new candidate is built on every pass.
			while (true) {
				String name = prefix + "_" + safeId + "_" + nextUniquePart()
						+ (ext == null || ext.length() == 0 ? "" : "." + ext);
				if (!isNameTaken(dir, existing, name, inAccountDir)) return name;
			}
		}
	}

	private static boolean isNameTaken(File dir, String[] existing, String name, boolean inAccountDir) {
		if (new File(dir, name).exists()) return true;
		// In the account directory a name also counts as taken when a locked copy, syncID.<name>,
		// exists.
		if (inAccountDir) {
			if (existing != null)
				for (String n : existing)
					if (n.endsWith("." + name)) return true;
			return false;
		}
		// Photo names are compared by bare key, so a name is taken when its plain, JATMP or SENT
		// form exists.
		String key = barePhotoKey(name);
		return new File(dir, key).exists() || new File(dir, "JATMP" + key).exists()
				|| new File(dir, "SENT" + key).exists();
	}

	public static void serializeObject(Object o, File f) {
		if (f == null) return;
		if (!writeObject(o, f)) logError(null, "serializeObject failed: " + f.getPath());
	}

	public static Object deserializeObject(File f) {
		return readObject(f);
	}

	public static String barePhotoKey(String fileName) {
		// Strips one JATMP or SENT prefix, for example "SENTZASPIC_x.jpg" gives "ZASPIC_x.jpg";
		// other names are returned unchanged.
		if (fileName == null) return null;
		if (fileName.startsWith("JATMP")) return fileName.substring(5);
		if (fileName.startsWith("SENT")) return fileName.substring(4);
		return fileName;
	}

	public static Uri getUriForFile(Context ctx, File f) {
		// FileProvider throws IllegalArgumentException when the file lies outside the paths
		// configured for this authority.
		return FileProvider.getUriForFile(ctx, FILE_PROVIDER_AUTHORITY, f);
	}

	public static void serializeList(Context ctx, SyncEntity entity) {
		writeList(ctx, entity, LIST_FILE);
	}

	private static void writeList(Context ctx, SyncEntity entity, String fileName) {
		// A null list writes nothing and leaves the existing file in place.
		if (entity == null) return;
		String id = getActiveAccountId(ctx);
		// The account id is read once, so the lock and the target directory belong to the same
		// account even if the active account changes meanwhile.
		synchronized (lockFor(id)) {
			if (!writeObject(entity, new File(getAccountDir(ctx, id), fileName)))
				logError(ctx, "writing " + fileName + " failed");
		}
	}

	public static SyncEntity deserializeList(Context ctx) {
		String id = getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			Object o = readObject(new File(getAccountDir(ctx, id), LIST_FILE));
			// Returns null when the file is missing, unreadable or holds another type.
			return (o instanceof SyncEntity) ? (SyncEntity) o : null;
		}
	}

	public static boolean listExists(Context ctx) {
		return new File(getAccountDir(ctx, getActiveAccountId(ctx)), LIST_FILE).exists();
	}

	public static void deleteList(Context ctx) {
		ZASState state = ZASState.getInstance(ctx);
		String id = getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			// Both the current and the pending list are removed under the account lock; the list
			// in memory is cleared afterwards.
			new File(getAccountDir(ctx, id), LIST_FILE).delete();
			new File(getAccountDir(ctx, id), PENDING_LIST_FILE).delete();
		}
		state.setCurrentSyncEntity(null);
	}

	public static void serializePendingList(Context ctx, SyncEntity entity) {
		writeList(ctx, entity, PENDING_LIST_FILE);
	}

	public static void swapLists(Context ctx) {
		ZASState state = ZASState.getInstance(ctx);
		String id = getActiveAccountId(ctx);
		SyncEntity loaded = null;
		synchronized (lockFor(id)) {
			File current = new File(getAccountDir(ctx, id), LIST_FILE);
			File pending = new File(getAccountDir(ctx, id), PENDING_LIST_FILE);
			// A pending list, if present, becomes the current one; when the rename fails, the
			// current file is deleted and the rename is tried once more.
			if (pending.exists()) {
				if (!pending.renameTo(current)) {
					current.delete();
					pending.renameTo(current);
				}
			}
			// The current file is then loaded for ZASState; without a pending file this just
			// reloads the stored list, and an unreadable file is logged while the list in memory
			// is kept.
			if (current.exists()) {
				Object o = readObject(current);
				if (o instanceof SyncEntity) loaded = (SyncEntity) o;
				else logError(ctx, "swapLists: stored list unreadable");
			}
		}
		// ZASState is updated after the account lock has been released.
		if (loaded != null) state.setCurrentSyncEntity(loaded);
	}

	public static long getListAge(Context ctx) {
		// Newest timestamp among the list in memory, the pending list and the stored list; -1
		// means none was found.
		long newest = -1;
		SyncEntity inMemory = ZASState.getInstance(ctx).getCurrentSyncEntity();
		if (inMemory != null) newest = inMemory.getTimestamp();
		File dir = getAccountDir(ctx, getActiveAccountId(ctx));
		newest = Math.max(newest, storedListTimestamp(new File(dir, PENDING_LIST_FILE)));
		newest = Math.max(newest, storedListTimestamp(new File(dir, LIST_FILE)));
		// With no list at all the age is Long.MAX_VALUE, so it compares as older than any finite
		// age.
		if (newest < 0) return Long.MAX_VALUE;
		return System.currentTimeMillis() - newest;
	}

	private static long storedListTimestamp(File f) {
		if (!f.exists()) return -1;
		long modified = f.lastModified();
		long length = f.length();
		long[] cached = LIST_STAMPS.get(f.getPath());
		// The file is deserialized again only when its modification time or length differs from
		// the cached entry.
		if (cached != null && cached[0] == modified && cached[1] == length) return cached[2];
		Object o = readObject(f);
		if (!(o instanceof SyncEntity)) return -1;
		long ts = ((SyncEntity) o).getTimestamp();
		LIST_STAMPS.put(f.getPath(), new long[] { modified, length, ts });
		return ts;
	}

	public static String getUniqueSyncID() {
		int r;
		// The shared Random is used under its own monitor.
		synchronized (random) {
			r = random.nextInt(10000);
		}
		// "SYNC", then the time in ms padded to 13 digits, then a random 0-9999 padded to 4; for
		// example time 123 and r 42 give "SYNC00000000001230042".
		return "SYNC" + String.format(Locale.US, "%013d%04d", System.currentTimeMillis(), r);
	}

	public static void lockSyncID(Context ctx, String syncID) {
		if (syncID == null) return;
		String id = getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			File dir = getAccountDir(ctx, id);
			String[] names = dir.list();
			if (names == null) return;
			// Each plain ZASRATE file in the active account's directory is renamed to
			// syncID.<name>, for example with SYNC123 "ZASRATE_7_1" becomes "SYNC123.ZASRATE_7_1";
			// files already carrying a prefix don't start with ZASRATE and are left alone.
			for (String n : names) {
				if (n.startsWith("ZASRATE")) {
					if (!new File(dir, n).renameTo(new File(dir, syncID + "." + n)))
						logError(ctx, "lockSyncID: rename failed for " + n);
				}
			}
		}
	}

	public static void clearSyncID(Context ctx, String syncID) {
		if (syncID == null) return;
		// Runs over all account directories, not only the active one, and deletes every file tied
		// to this sync ID.
		for (String id : accountDirIds(ctx)) {
			synchronized (lockFor(id)) {
				File dir = getAccountDir(ctx, id);
				String[] names = dir.list();
				if (names == null) continue;
				for (String n : names)
					if (n.startsWith(syncID + ".")) new File(dir, n).delete();
			}
		}
	}

	public static void unlockSyncID(Context ctx, String syncID) {
		if (syncID == null) return;
		for (String id : accountDirIds(ctx)) {
			synchronized (lockFor(id)) {
				File dir = getAccountDir(ctx, id);
				String[] names = dir.list();
				if (names == null) continue;
				// Files tied to the sync get their original names back by cutting the prefix and
				// its dot, for example "SYNC123.ZASRATE_7_1" becomes "ZASRATE_7_1".
				for (String n : names)
					if (n.startsWith(syncID + "."))
						unlockFile(dir, n, n.substring(syncID.length() + 1));
			}
		}
	}

	public static void unlockUnlinkedSyncIds(Context ctx) {
		for (String id : accountDirIds(ctx)) {
			synchronized (lockFor(id)) {
				File dir = getAccountDir(ctx, id);
				String[] names = dir.list();
				if (names == null) continue;
				for (String n : names) {
					int dot = n.indexOf('.');
					// Any name of the form X.ZASRATE... with a non-empty X is restored, whatever
					// sync X is; a name like "ZASRATE_1.ser" does not match, because the text
					// after its first dot does not start with ZASRATE.
					if (dot > 0 && n.substring(dot + 1).startsWith("ZASRATE"))
						unlockFile(dir, n, n.substring(dot + 1));
				}
			}
		}
	}

	private static void unlockFile(File dir, String lockedName, String originalName) {
		File target = new File(dir, originalName);
		// An existing file with the original name is never overwritten; the locked copy then stays
		// as it is.
		if (target.exists()) return;
		if (!new File(dir, lockedName).renameTo(target)) logError(null, "unlock failed: " + lockedName);
	}

	private static String lockedOriginal(String name) {
		// Returns the part after the first dot when it starts with ZASRATE, else null; for example
		// "S.ZASRATE_1" gives "ZASRATE_1" and "ZASRATE_1" gives null.
		int dot = name.indexOf('.');
		if (dot > 0 && name.substring(dot + 1).startsWith("ZASRATE")) return name.substring(dot + 1);
		return null;
	}

	/** Caller holds lockFor(accountId). */
	@SuppressWarnings("unchecked")
	private static Vector<TransferEvent> events(Context ctx, String accountId) {
		File dir = getAccountDir(ctx, accountId);
		String key = dir.getPath();
		// A missing account directory drops any cached history and returns an empty list that is
		// not cached, so histories of removed accounts leave memory.
		if (!dir.exists()) {
			TRANSFERS.remove(key);
			return new Vector<TransferEvent>();
		}
		Vector<TransferEvent> v = TRANSFERS.get(key);
		// The first access loads transfers.ser; after that the cached Vector itself is returned,
		// so changes to it are seen by later calls even before saveEvents runs.
		if (v == null) {
			Object o = readObject(new File(dir, TRANSFERS_FILE));
			v = new Vector<TransferEvent>();
			if (o instanceof Vector) v.addAll((Vector<TransferEvent>) o);
			TRANSFERS.put(key, v);
		}
		return v;
	}

	/** Caller holds lockFor(accountId). */
	private static void saveEvents(Context ctx, String accountId, Vector<TransferEvent> v) {
		File dir = getAccountDir(ctx, accountId);
		TRANSFERS.put(dir.getPath(), v);
		// The cache is set to v and a copy is written to disk; a failed write is only logged,
		// leaving the file behind the cache.
		if (!writeObject(new Vector<TransferEvent>(v), new File(dir, TRANSFERS_FILE)))
			logError(ctx, "Nie udalo sie zapisac historii transferow");
	}

	private static TransferEvent findLatest(Vector<TransferEvent> v, String key, String type, boolean pendingOnly) {
		// Scans from the end, so the most recently added match wins; a null type matches any type.
		for (int i = v.size() - 1; i >= 0; i--) {
			TransferEvent e = v.get(i);
			if (!key.equals(e.getCorrelationKey())) continue;
			if (type != null && !type.equals(e.getType())) continue;
			if (pendingOnly && e.isDone()) continue;
			return e;
		}
		return null;
	}

	private static void removeEvents(Vector<TransferEvent> v, String key, String type) {
		for (int i = v.size() - 1; i >= 0; i--) {
			TransferEvent e = v.get(i);
			// Walking backwards keeps the indexes still to be visited valid after a removal; a
			// null type removes every event with the key.
			if (key.equals(e.getCorrelationKey()) && (type == null || type.equals(e.getType()))) v.remove(i);
		}
	}

	public static Vector<TransferEvent> getTransferEvents(Context ctx) {
		String id = getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			// The Vector is a copy, but the events in it are the cached objects, so changing one
			// changes the history in memory.
			return new Vector<TransferEvent>(events(ctx, id));
		}
	}

	public static void recordTransferQueued(Context ctx, String type, String label, String key) {
		if (key == null) return;
		String id = getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			Vector<TransferEvent> v = events(ctx, id);
			String location = null;
			String page = null;
			// A PHOTO event takes location and page from the latest event of any type with the
			// same key, and the draft is then removed, so the photo is listed once.
			if ("PHOTO".equals(type)) {
				TransferEvent previous = findLatest(v, key, null, false);
				if (previous != null) {
					location = previous.getLocation();
					page = previous.getPage();
				}
				removeEvents(v, key, "PHOTO_DRAFT");
			}
			// Events are appended, so the list order is the queue order.
			v.add(new TransferEvent(type, label, key, location, page, System.currentTimeMillis()));
			saveEvents(ctx, id, v);
		}
	}

	public static void recordTransferCompleted(Context ctx, String key) {
		recordTransferCompleted(ctx, getActiveAccountId(ctx), key);
	}

	public static void recordTransferCompleted(Context ctx, String accountId, String key) {
		if (accountId == null || key == null) return;
		synchronized (lockFor(accountId)) {
			Vector<TransferEvent> v = events(ctx, accountId);
			for (int i = v.size() - 1; i >= 0; i--) {
				TransferEvent e = v.get(i);
				// Only the newest pending non-draft event with the key is marked done; one call
				// completes at most one event.
				if (key.equals(e.getCorrelationKey()) && !e.isDone() && !"PHOTO_DRAFT".equals(e.getType())) {
					e.setDone(true);
					e.setCompletedAt(System.currentTimeMillis());
					saveEvents(ctx, accountId, v);
					return;
				}
			}
		}
	}

	public static void recordPhotoDraft(Context ctx, String key, String location, String page) {
		if (key == null) return;
		String id = getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			Vector<TransferEvent> v = events(ctx, id);
			// At most one draft per key: older drafts are removed before the new one is added.
			removeEvents(v, key, "PHOTO_DRAFT");
			v.add(new TransferEvent("PHOTO_DRAFT", "Szkic zdjęcia: " + key, key, location, page, System.currentTimeMillis()));
			saveEvents(ctx, id, v);
		}
	}

	public static void recordPhotoQueued(Context ctx, String label, String key, String location, String page) {
		if (key == null) return;
		String id = getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			Vector<TransferEvent> v = events(ctx, id);
			// Unlike recordTransferQueued, location and page come from the caller, not from an
			// earlier event.
			removeEvents(v, key, "PHOTO_DRAFT");
			v.add(new TransferEvent("PHOTO", label, key, location, page, System.currentTimeMillis()));
			saveEvents(ctx, id, v);
		}
	}

	public static void updatePhotoDraftPage(Context ctx, String key, String page) {
		if (key == null) return;
		String id = getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			Vector<TransferEvent> v = events(ctx, id);
			// Only the newest draft changes; without a draft nothing is written.
			TransferEvent draft = findLatest(v, key, "PHOTO_DRAFT", false);
			if (draft == null) return;
			draft.setPage(page);
			saveEvents(ctx, id, v);
		}
	}

	public static int countPendingTransfers(Context ctx, String accountId) {
		if (accountId == null) return 0;
		synchronized (lockFor(accountId)) {
			int count = 0;
			// Drafts never count as pending.
			for (TransferEvent e : events(ctx, accountId))
				if (!e.isDone() && !"PHOTO_DRAFT".equals(e.getType())) count++;
			return count;
		}
	}

	public static void recoverOrphanedTransfers(Context ctx, String accountId) {
		if (accountId == null) return;
		synchronized (lockFor(accountId)) {
			File accountDir = getAccountDir(ctx, accountId);
			if (!accountDir.exists()) return;
			File picturesDir = getPicturesDir(ctx, accountId);
			String[] accountFiles = accountDir.list();
			if (accountFiles == null) accountFiles = new String[0];
			String[] pictureFiles = picturesDir.list();
			if (pictureFiles == null) pictureFiles = new String[0];
			Vector<TransferEvent> v = events(ctx, accountId);
			long now = System.currentTimeMillis();
			boolean changed = false;

			// requests still waiting: plain and locked names
			Vector<String> queuedRequests = new Vector<String>();
			// Queued requests in their original form: plain ZASRATE names, and locked copies
			// reduced to the part after their prefix, so both match event keys.
			for (String n : accountFiles) {
				if (n.startsWith("ZASRATE")) queuedRequests.add(n);
				else if (lockedOriginal(n) != null) queuedRequests.add(lockedOriginal(n));
			}

			for (int i = v.size() - 1; i >= 0; i--) {
				TransferEvent e = v.get(i);
				String key = e.getCorrelationKey();
				if (key == null) continue;
				// A draft is kept while any of its three photo forms exists in the pictures
				// directory.
				if ("PHOTO_DRAFT".equals(e.getType())) {
					if (!new File(picturesDir, "JATMP" + key).exists() && !new File(picturesDir, key).exists()
							&& !new File(picturesDir, "SENT" + key).exists()) {
						v.remove(i);
						changed = true;
					}
				} else if (!e.isDone()) {
					// A pending photo counts as sent once its plain file is gone; a pending
					// request once neither a plain nor a locked copy remains. Either is then
					// marked done with the time of this run.
					boolean present = "PHOTO".equals(e.getType())
							? new File(picturesDir, key).exists()
							: queuedRequests.contains(key);
					if (!present) {
						e.setDone(true);
						e.setCompletedAt(now);
						changed = true;
					}
				}
			}

			for (String n : pictureFiles) {
				// Every plain ZASPIC file without a pending PHOTO event gets a new one, even when
				// a completed event exists; location and page come from its draft and the time
				// from the file's modification time.
				if (n.startsWith("ZASPIC") && findLatest(v, n, "PHOTO", true) == null) {
					TransferEvent draft = findLatest(v, n, "PHOTO_DRAFT", false);
					TransferEvent e = new TransferEvent("PHOTO", "Zdjęcie: " + n, n,
							draft != null ? draft.getLocation() : null, draft != null ? draft.getPage() : null,
							new File(picturesDir, n).lastModified());
					removeEvents(v, n, "PHOTO_DRAFT");
					v.add(e);
					changed = true;
				}
			}

			// Every queued request without a pending event gets one, with its type taken from the
			// stored request content.
			for (String n : queuedRequests) {
				boolean known = false;
				for (TransferEvent e : v)
					if (n.equals(e.getCorrelationKey()) && !e.isDone()) known = true;
				if (known) continue;
				File f = new File(accountDir, n);
				// When only a locked copy exists, its full name is found by suffix so that its
				// content can be read.
				if (!f.exists()) {
					for (String a : accountFiles)
						if (a.endsWith("." + n)) f = new File(accountDir, a);
				}
				Object content = readObject(f);
				// Content that is not a String counts as empty and so as JOB_RATE.
				String xml = content instanceof String ? (String) content : "";
				// The request id is the text between "ZASRATE_" and the last underscore, for
				// example "ZASRATE_55_17" gives "55"; "ZASRATE_55" has no later underscore and
				// gives an empty id.
				String requestId = n.startsWith("ZASRATE_") && n.lastIndexOf('_') > 7
						? n.substring(8, n.lastIndexOf('_')) : "";
				String type = "JOB_RATE";
				String label = "Klejenie #" + requestId;
				// Content with set-poster is a poster report, content with kind="REPAIR" a repair
				// rate, and anything else a job rate.
				if (xml.contains("<set-poster")) {
					type = "POSTER";
					label = "Plakat #" + requestId;
				} else if (xml.contains("kind=\"REPAIR\"")) {
					type = "REPAIR";
					label = "Naprawa #" + requestId;
				}
				v.add(new TransferEvent(type, label, n, null, null, f.lastModified()));
				changed = true;
			}

			// The history file is rewritten only when something changed.
			if (changed) saveEvents(ctx, accountId, v);
		}
	}

	public static void reconcileAllAccounts(Context ctx) {
		for (AccountProfile p : getAccounts(ctx)) {
			// A failure for one account is logged and does not stop the others.
			try {
				recoverOrphanedTransfers(ctx, p.getId());
			} catch (Exception e) {
				logError(ctx, "reconcile failed for " + p.getId() + ": " + e);
			}
		}
	}

	public static void discardNonPhotoFromQueue(Context ctx, String accountId, File f, String reason) {
		if (f == null) return;
		// The history key is the bare photo name, so plain and JATMP files clear the same events.
		String key = barePhotoKey(f.getName());
		// The file is deleted before the history is touched; the events are removed even when the
		// delete fails.
		boolean deleted = f.delete();
		ZASLogger.log(ctx, TAG, "Usunieto z kolejki plik nie bedacy zdjeciem: " + f.getName()
				+ " (" + reason + ")" + (deleted ? "" : " - usuniecie nieudane"));
		// A null account falls back to the active one.
		String id = accountId != null ? accountId : getActiveAccountId(ctx);
		synchronized (lockFor(id)) {
			Vector<TransferEvent> v = events(ctx, id);
			int before = v.size();
			removeEvents(v, key, "PHOTO");
			removeEvents(v, key, "PHOTO_DRAFT");
			if (v.size() != before) saveEvents(ctx, id, v);
		}
	}

	public static Intent createPhotoPickIntent(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		Intent get = new Intent(Intent.ACTION_GET_CONTENT);
		get.setType("image/*");
		get.addCategory(Intent.CATEGORY_OPENABLE);
		// GET_CONTENT for an openable image is tried first and PICK on the media store second;
		// null means no app handles either.
		if (get.resolveActivity(pm) != null) return get;
		Intent pick = new Intent(Intent.ACTION_PICK);
		pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		if (pick.resolveActivity(pm) != null) return pick;
		return null;
	}

	public static boolean isCaptureSuccessful(Context ctx, int resultCode, File f) {
		// A capture counts only with RESULT_OK and a file that exists and is non-empty.
		return resultCode == Activity.RESULT_OK && f != null && f.exists() && f.length() > 0;
	}

	public static boolean isSupportedPhotoFile(File f) {
		if (f == null || !f.isFile() || f.length() < 3) return false;
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			byte[] head = new byte[3];
			int read = 0;
			// read may return fewer bytes than asked, so it loops until three bytes are in or the
			// stream ends.
			while (read < 3) {
				int r = in.read(head, read, 3 - read);
				if (r < 0) break;
				read += r;
			}
			// Only files whose first three bytes are FF D8 FF pass; shorter files and read errors
			// give false.
			return read == 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF;
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) try { in.close(); } catch (Exception ignored) { }
		}
	}

	public static Bitmap loadScaledBitmap(File f, int maxW, int maxH) {
		if (f == null || !f.isFile() || f.length() == 0) return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// This first decode reads only the image size and allocates no pixel memory.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
			int sample = 1;
			// The sample size doubles until both sides fit, for example 4000x3000 into 1024x768
			// tries 2 (2000x1500) and then 4 (1000x750), so 4 is used; zero or negative limits
			// keep the full size.
			if (maxW > 0 && maxH > 0) {
				while (bounds.outWidth / sample > maxW || bounds.outHeight / sample > maxH) sample *= 2;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
			if (bmp == null) return null;
			// The EXIF orientation is applied by rotating the decoded bitmap; unreadable EXIF
			// means no rotation, and orientations other than the three rotations are left as they
			// are.
			int degrees = 0;
			try {
				int orientation = new ExifInterface(f.getAbsolutePath()).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
			} catch (Exception e) {
				degrees = 0;
			}
			if (degrees != 0) {
				Matrix m = new Matrix();
				m.postRotate(degrees);
				Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				// createBitmap may return the same object, so the source is recycled only when a
				// new bitmap was made.
				if (rotated != bmp) bmp.recycle();
				bmp = rotated;
			}
			return bmp;
		} catch (Throwable t) {
			// Any throwable, including running out of memory, is logged and gives null.
			logError(null, "loadScaledBitmap failed: " + f.getName() + ": " + t);
			return null;
		}
	}

	/**
	 * Pads the bitmap with black to the screen's aspect ratio (whole photo kept, centred); the long
	 * side of the result is at most 2048 px.
	 */
	public static Bitmap fitBitmapToScreenAspect(Bitmap src) {
		if (src == null) return null;
		try {
			// Resources.getSystem gives the display metrics of the whole device, independent of
			// any activity.
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			if (dm.widthPixels <= 0 || dm.heightPixels <= 0) return src;
			// Example: screen 1080x2400 (aspect 0.45) and photo 4000x3000 (1.333). The photo is
			// wider, so outH = 4000/0.45, about 8889, and scale = 2048/8889, about 0.2304. This
			// gives a 922x2048 canvas with the photo drawn at 922x691, starting 678 px from the
			// top.
			double screenAspect = (double) dm.widthPixels / dm.heightPixels;
			int w = src.getWidth();
			int h = src.getHeight();
			double aspect = (double) w / h;
			// A photo within 0.01 of the screen aspect is returned as it is, without scaling.
			if (Math.abs(aspect - screenAspect) < 0.01) return src;
			double outW = w;
			double outH = h;
			if (aspect > screenAspect) outH = w / screenAspect;
			else outW = h * screenAspect;
			double scale = Math.min(1.0, 2048.0 / Math.max(outW, outH));
			int targetW = Math.max(1, (int) Math.round(outW * scale));
			int targetH = Math.max(1, (int) Math.round(outH * scale));
			int drawW = Math.max(1, (int) Math.round(w * scale));
			int drawH = Math.max(1, (int) Math.round(h * scale));
			Bitmap out = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);
			canvas.drawColor(Color.BLACK);
			int left = (targetW - drawW) / 2;
			int top = (targetH - drawH) / 2;
			canvas.drawBitmap(src, null, new Rect(left, top, left + drawW, top + drawH), null);
			return out;
		} catch (Throwable t) {
			// On any failure the source bitmap is returned unchanged.
			return src;
		}
	}

	public static void scanMedia(Context ctx, File f) {
		if (f == null) return;
		try {
			// Registers the file with the media store so gallery apps can list it; errors are
			// logged.
			MediaScannerConnection.scanFile(ctx.getApplicationContext(), new String[] { f.getAbsolutePath() }, null, null);
		} catch (Exception e) {
			logError(ctx, "scanMedia failed: " + e);
		}
	}

	public static void unregisterMedia(Context ctx, File f) {
		if (f == null) return;
		try {
			// Removes the media store row whose file path matches; a missing row or denied access
			// is ignored.
			ctx.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] { f.getAbsolutePath() });
		} catch (Throwable ignored) {
			// no such row or no access
		}
	}

	public static void rescanMedia(Context ctx) {
		File[] files = getActivePicturesDir(ctx).listFiles();
		if (files == null || files.length == 0) return;
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
		try {
			MediaScannerConnection.scanFile(ctx.getApplicationContext(), paths, null, null);
		} catch (Exception e) {
			logError(ctx, "rescanMedia failed: " + e);
		}
	}

	public static int getYoungestPhotoId(Context ctx) {
		Cursor c = null;
		try {
			// Id of the newest media store image by _ID, or -1 when there is none or the query
			// fails.
			c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID }, null, null,
					MediaStore.Images.Media._ID + " DESC");
			if (c != null && c.moveToFirst()) return c.getInt(0);
			return -1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (c != null) c.close();
		}
	}

	public static int rotationCompensationFromSensor(int bucket) {
		// Brings any int into 0..359 and returns the opposite rotation, for example 90 gives 270,
		// -90 gives 90, and 0 or 360 give 0.
		int b = ((bucket % 360) + 360) % 360;
		return (360 - b) % 360;
	}

	public static void applyColorTheme(Activity activity) {
		// Takes effect only when called before views are created, as SettingsActivity does before
		// super.onCreate; any value other than green gives the default theme.
		if ("green".equals(getStringProperty(activity, "settings_colorTheme")))
			activity.setTheme(R.style.AppTheme_Green);
		else
			activity.setTheme(R.style.AppTheme);
	}

	public static void setEnabledWithAlpha(View view, boolean enabled) {
		if (view == null) return;
		setEnabledDeep(view, enabled);
		// Children are enabled or disabled recursively, but only the top view gets the alpha;
		// disabled gives 0.4, which also dims the children as drawn.
		view.setAlpha(enabled ? 1.0f : 0.4f);
	}

	private static void setEnabledDeep(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) setEnabledDeep(group.getChildAt(i), enabled);
		}
	}

	public static void ensureFullscreenDialogWindow(Dialog dialog) {
		if (dialog == null) return;
		Window w = dialog.getWindow();
		if (w == null) return;
		// Stretches the dialog window to full size and hides the status bar; a dialog without a
		// window is left alone.
		w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static CharSequence formatGpsStatusLabel(Context ctx, float accuracy) {
		// NaN, zero and negative accuracy mean no data; other values are rounded to whole metres,
		// for example 7.6 gives "GPS: ±8 m".
		if (Float.isNaN(accuracy) || accuracy <= 0f) return "GPS: brak danych o dokładności";
		return "GPS: ±" + Math.round(accuracy) + " m";
	}

	public static void showToastOnMainThread(Context ctx, final String message) {
		final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// Posting to the main looper lets background threads, such as the log uploader's, show
		// toasts.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(app, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static boolean isBlankUrl(String url) {
		if (url == null) return true;
		String t = url.trim();
		// The text "null" in any letter case also counts as blank.
		return t.length() == 0 || t.equalsIgnoreCase("null");
	}

	public static String forceHttps(String url) {
		if (url == null) return null;
		String t = url.trim();
		if (t.regionMatches(true, 0, "http://", 0, 7)) return "https://" + t.substring(7);
		return t;
	}

	private static boolean granted(Context ctx, String permission) {
		return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasCameraPermission(Context ctx) {
		return granted(ctx, Manifest.permission.CAMERA);
	}

	public static boolean hasLocationPermission(Context ctx) {
		// Either fine or coarse location is enough here.
		return granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
				|| granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean hasBeaconScanPermissions(Context ctx) {
		// Beacon scanning needs fine location and, from API level S, also the Bluetooth scan and
		// connect permissions.
		if (!granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return granted(ctx, "android.permission.BLUETOOTH_SCAN")
					&& granted(ctx, "android.permission.BLUETOOTH_CONNECT");
		}
		return true;
	}

	public static String[] getRuntimePermissionsToRequest(Activity activity) {
		Vector<String> wanted = new Vector<String>();
		wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
		wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The Bluetooth permissions are asked for only from API level S.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			wanted.add("android.permission.BLUETOOTH_SCAN");
			wanted.add("android.permission.BLUETOOTH_CONNECT");
		}
		Vector<String> missing = new Vector<String>();
		for (String p : wanted)
			if (!granted(activity, p)) missing.add(p);
		// Only permissions not yet granted are returned; an empty array means there is nothing to
		// request.
		return missing.toArray(new String[missing.size()]);
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			// When the active network's capabilities are known, the internet capability decides;
			// otherwise the older NetworkInfo connected state does.
			Network n = cm.getActiveNetwork();
			if (n != null) {
				NetworkCapabilities caps = cm.getNetworkCapabilities(n);
				if (caps != null) return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context ctx, String className) {
		try {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			if (am == null) return false;
			// Matches the class name of each running service the system reports.
			for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
				if (info.service != null && info.service.getClassName().equals(className)) return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/** The list in memory; before the first sync has put one there, the saved list is loaded. */
	private static SyncEntity currentList(Context ctx) {
		// Until a list is in ZASState, the stored list is loaded through swapLists, which also
		// promotes a pending list.
		if (ZASState.getInstance(ctx).getCurrentSyncEntity() == null) swapLists(ctx);
		return ZASState.getInstance(ctx).getCurrentSyncEntity();
	}

	public static JobEntity findJobByID(Context ctx, String id) {
		SyncEntity list = currentList(ctx);
		// Lookups scan the whole list and return the first match; a null id or no list gives null.
		if (list == null || list.getJobs() == null || id == null) return null;
		for (JobEntity j : list.getJobs())
			if (id.equals(j.getPraca_id())) return j;
		return null;
	}

	public static RepairEntity findRepairByID(Context ctx, String id) {
		SyncEntity list = currentList(ctx);
		if (list == null || id == null) return null;
		for (RepairEntity r : list.getRepairs())
			if (id.equals(r.getNaprawa_id())) return r;
		return null;
	}

	public static JobEntity findJobByLocationNumber(Context ctx, String nrLokal) {
		return findJobByLocationNumberAndSide(ctx, nrLokal, null);
	}

	public static JobEntity findJobByLocationNumberAndSide(Context ctx, String nrLokal, String side) {
		SyncEntity list = currentList(ctx);
		if (list == null || list.getJobs() == null || nrLokal == null) return null;
		// A null side matches any side, so findJobByLocationNumber returns the first job at the
		// site.
		for (JobEntity j : list.getJobs())
			if (nrLokal.equals(j.getNr_lokal()) && (side == null || side.equals(j.getStrona()))) return j;
		return null;
	}

	public static RepairEntity findRepairByLocationNumber(Context ctx, String nrLokal) {
		return findRepairByLocationNumberAndSide(ctx, nrLokal, null);
	}

	public static RepairEntity findRepairByLocationNumberAndSide(Context ctx, String nrLokal, String side) {
		SyncEntity list = currentList(ctx);
		if (list == null || nrLokal == null) return null;
		for (RepairEntity r : list.getRepairs())
			if (nrLokal.equals(r.getNr_lokal()) && (side == null || side.equals(r.getStrona()))) return r;
		return null;
	}

	public static IBeacon findBeacon(Context ctx, String uuid, String major, String minor) {
		SyncEntity list = currentList(ctx);
		if (list == null || uuid == null || major == null || minor == null) return null;
		return list.findBeacon(uuid, major, minor);
	}

	/** Free text for an attribute: & as &amp;, " as ', < as (, > as ). */
	private static String xmlText(String s) {
		if (s == null) return "";
		// For example a "b" <c> & d becomes a 'b' (c) &amp; d; quotes and angle brackets are
		// replaced rather than escaped.
		return s.replace("&", "&amp;").replace("\"", "'").replace("<", "(").replace(">", ")");
	}

	private static String rateXML(String kind, String id, String rateId, String gps, String accuracy, String photo, String comment) {
		// Empty values get fixed placeholders: gps 0:0, accuracy 0 and photo nophoto; a null
		// comment becomes empty.
		String g = (gps == null || gps.trim().length() == 0) ? "0:0" : gps;
		String a = (accuracy == null || accuracy.trim().length() == 0) ? "0" : accuracy;
		String p = (photo == null || photo.length() == 0) ? "nophoto" : photo;
		return "<set-rate kind=\"" + kind + "\" id=\"" + xmlText(id) + "\" rate-id=\"" + xmlText(rateId)
				+ "\" gps=\"" + xmlText(g) + "\" accuracy=\"" + xmlText(a) + "\" photo=\"" + xmlText(p)
				+ "\" comment=\"" + xmlText(comment) + "\"></set-rate>\n";
	}

	public static String createRateXMLString(Context ctx, String praca_id, String rateId, String gps, String accuracy, String photo, String comment) {
		return rateXML("JOB", praca_id, rateId, gps, accuracy, photo, comment);
	}

	public static String createRepairRateXMLString(Context ctx, String naprawa_id, String rateId, String gps, String accuracy, String photo, String comment) {
		return rateXML("REPAIR", naprawa_id, rateId, gps, accuracy, photo, comment);
	}

	public static String createUPosterXMLString(Context ctx, int iloscOdeb, String mobile_id, String extra, String uwagi) {
		// count is an int written as is; every text field goes through xmlText.
		return "<set-poster kind=\"U\" mobile-id=\"" + xmlText(mobile_id) + "\" count=\"" + iloscOdeb
				+ "\" extra=\"" + xmlText(extra) + "\" comment=\"" + xmlText(uwagi) + "\"></set-poster>\n";
	}

	public static String createNPosterXMLString(Context ctx, int iloscOdeb, String motyw_id, String extra, String nowy_motyw, String typ_spr_id, String opis, String uwagi) {
		return "<set-poster kind=\"N\" motyw-id=\"" + xmlText(motyw_id) + "\" count=\"" + iloscOdeb
				+ "\" extra=\"" + xmlText(extra) + "\" nowy-motyw=\"" + xmlText(nowy_motyw)
				+ "\" typ-spr-id=\"" + xmlText(typ_spr_id) + "\" opis=\"" + xmlText(opis)
				+ "\" comment=\"" + xmlText(uwagi) + "\"></set-poster>\n";
	}

	private static String hex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two lowercase hex digits, for example 0x0A gives "0a".
		for (byte b : digest) sb.append(String.format(Locale.US, "%02x", b & 0xFF));
		return sb.toString();
	}

	public static String MD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// A null string is hashed like the empty string; the text is encoded as UTF-8 first.
			return hex(md.digest((s == null ? "" : s).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException("MD5 unavailable", e);
		}
	}

	public static String md5OfFile(File f) {
		if (f == null) return null;
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(f);
			// The file is read in 8 KB blocks, so large photos are never held in memory at once;
			// any error gives null.
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) md.update(buf, 0, len);
			return hex(md.digest());
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) try { in.close(); } catch (Exception ignored) { }
		}
	}

	public static boolean isClientUpdateRequired(Context ctx) {
		String required = getStringProperty(ctx, "settings_minRequiredVersion").trim();
		if (required.length() == 0) return false;
		try {
			// Versions compare as decimal numbers, for example a required "2.5" against version
			// "2.4" means an update is needed; a non-numeric value on either side never requires
			// one.
			return Double.parseDouble(required) > Double.parseDouble(BuildConfig.VERSION_NAME);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static Hashtable<String, SiteSideOrder> readSideOrders(Context ctx) {
		// One table in filesDir holds the orders of all sites for all accounts; a missing or
		// unreadable file gives an empty table.
		Object o = readObject(new File(ctx.getFilesDir(), SIDE_ORDER_FILE));
		if (o instanceof Hashtable) return (Hashtable<String, SiteSideOrder>) o;
		return new Hashtable<String, SiteSideOrder>();
	}

	private static void writeSideOrders(Context ctx, Hashtable<String, SiteSideOrder> orders) {
		if (!writeObject(orders, new File(ctx.getFilesDir(), SIDE_ORDER_FILE)))
			logError(ctx, "Nie udalo sie zapisac kolejnosci stron");
	}

	private static Vector<String> distinctSides(Vector<String> sides) {
		Vector<String> result = new Vector<String>();
		if (sides == null) return result;
		// Nulls and repeats are dropped, keeping first occurrences: [A, B, A, null] gives [A, B].
		for (String s : sides)
			if (s != null && !result.contains(s)) result.add(s);
		return result;
	}

	public static void seedDefaultGlobalSideOrderIfMissing(Context ctx) {
		synchronized (SIDE_ORDER_LOCK) {
			Hashtable<String, SiteSideOrder> orders = readSideOrders(ctx);
			// An existing global order, including one saved by the user, is never replaced by the
			// resource.
			if (orders.containsKey(GLOBAL_SIDE_ORDER_KEY)) return;
			Vector<String> sides = new Vector<String>();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.side_order), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					String t = line.trim();
					// Blank lines and lines starting with # are skipped; every other line,
					// trimmed, is one side.
					if (t.length() == 0 || t.startsWith("#")) continue;
					sides.add(t);
				}
			} catch (Exception e) {
				// A read failure leaves the table unchanged, so the next call tries again.
				logError(ctx, "Brak domyslnej kolejnosci stron: " + e);
				return;
			} finally {
				if (reader != null) try { reader.close(); } catch (Exception ignored) { }
			}
			orders.put(GLOBAL_SIDE_ORDER_KEY, new SiteSideOrder(GLOBAL_SIDE_ORDER_KEY, distinctSides(sides), System.currentTimeMillis()));
			writeSideOrders(ctx, orders);
		}
	}

	public static void saveGlobalDefaultSideOrder(Context ctx, Vector<String> sides) {
		synchronized (SIDE_ORDER_LOCK) {
			Hashtable<String, SiteSideOrder> orders = readSideOrders(ctx);
			orders.put(GLOBAL_SIDE_ORDER_KEY, new SiteSideOrder(GLOBAL_SIDE_ORDER_KEY, distinctSides(sides), System.currentTimeMillis()));
			writeSideOrders(ctx, orders);
		}
	}

	public static void saveSideOrderForSite(Context ctx, String nrLokal, Vector<String> sides) {
		if (nrLokal == null) return;
		synchronized (SIDE_ORDER_LOCK) {
			// Each save reads the table, changes one entry and writes the whole table back under
			// SIDE_ORDER_LOCK, so concurrent saves do not lose each other's entries.
			Hashtable<String, SiteSideOrder> orders = readSideOrders(ctx);
			orders.put(nrLokal, new SiteSideOrder(nrLokal, distinctSides(sides), System.currentTimeMillis()));
			writeSideOrders(ctx, orders);
		}
	}

	public static void resetSideOrderForSite(Context ctx, String nrLokal) {
		if (nrLokal == null) return;
		synchronized (SIDE_ORDER_LOCK) {
			Hashtable<String, SiteSideOrder> orders = readSideOrders(ctx);
			// The file is rewritten only when an entry was removed; ZASCustomComparator then falls
			// back to the global order for that site.
			if (orders.remove(nrLokal) != null) writeSideOrders(ctx, orders);
		}
	}

	public static Vector<String> getSideOrderForSite(Context ctx, String nrLokal) {
		// The global key "*" is refused, so it cannot be read as a site.
		if (nrLokal == null || GLOBAL_SIDE_ORDER_KEY.equals(nrLokal)) return null;
		synchronized (SIDE_ORDER_LOCK) {
			SiteSideOrder order = readSideOrders(ctx).get(nrLokal);
			if (order == null || order.getSideOrder() == null) return null;
			// A copy is returned, so callers can change it without altering the table.
			return new Vector<String>(order.getSideOrder());
		}
	}

	public static Vector<String> getGlobalDefaultSideOrder(Context ctx) {
		synchronized (SIDE_ORDER_LOCK) {
			SiteSideOrder order = readSideOrders(ctx).get(GLOBAL_SIDE_ORDER_KEY);
			if (order == null || order.getSideOrder() == null) return null;
			return new Vector<String>(order.getSideOrder());
		}
	}

	public static void migrateToAccountsIfNeeded(Context ctx) {
		try {
			// Migration runs only while no account exists and all four connection settings are
			// set.
			if (!getAccounts(ctx).isEmpty()) return;
			String login = getStringProperty(ctx, "settings_login");
			String password = getStringProperty(ctx, "settings_password");
			String vendor = getStringProperty(ctx, "settings_vendor");
			String endpoint = getStringProperty(ctx, "settings_endpoint");
			if (login.length() == 0 || password.length() == 0 || vendor.length() == 0 || endpoint.length() == 0) return;

			// The profile is saved as the only account and made active before any file moves, so
			// the account paths below resolve to it.
			AccountProfile profile = new AccountProfile(login, password, vendor, endpoint, null);
			Vector<AccountProfile> accounts = new Vector<AccountProfile>();
			accounts.add(profile);
			saveAccounts(ctx, accounts);
			setActiveAccountId(ctx, profile.getId());

			File accountDir = getAccountDir(ctx, profile.getId());
			accountDir.mkdirs();
			File[] legacy = ctx.getFilesDir().listFiles();
			if (legacy != null) {
				for (File f : legacy) {
					String n = f.getName();
					// Queued requests, locked copies and both list files move from the top of
					// filesDir into the account directory; other files stay where they are.
					if (f.isFile() && (n.startsWith("ZASRATE") || lockedOriginal(n) != null
							|| n.equals(LIST_FILE) || n.equals(PENDING_LIST_FILE))) {
						f.renameTo(new File(accountDir, n));
					}
				}
			}
			File picturesDir = getPicturesDir(ctx, profile.getId());
			picturesDir.mkdirs();
			File[] legacyPictures = new File(getExternalStorageDir(ctx), "Pictures").listFiles();
			if (legacyPictures != null) {
				for (File f : legacyPictures) {
					String n = f.getName();
					// Photos in all three forms move from the shared Pictures directory into the
					// account's own.
					if (f.isFile() && (n.startsWith("ZASPIC") || n.startsWith("SENTZASPIC") || n.startsWith("JATMPZASPIC"))) {
						f.renameTo(new File(picturesDir, n));
					}
				}
			}
			ZASLogger.log(ctx, TAG, "Migracja do kont: utworzono konto " + profile.getLabel());
		} catch (Exception e) {
			// Any failure is logged and swallowed; since the account list is saved first, later
			// calls see an account and skip the whole migration.
			logError(ctx, "migrateToAccountsIfNeeded failed: " + e);
		}
	}

	public static void cleanupNonPhotosInQueueOnce(Context ctx) {
		// The flag is set after the pass even when it failed, so the cleanup runs at most once
		// while the preference is kept.
		if (prefs(ctx).getBoolean(PREF_NON_PHOTO_CLEANUP_DONE, false)) return;
		try {
			for (AccountProfile p : getAccounts(ctx)) {
				File[] files = getPicturesDir(ctx, p.getId()).listFiles();
				if (files == null) continue;
				for (File f : files) {
					String n = f.getName();
					// Only queued and temporary photos are checked; SENT files and empty files are
					// kept.
					if ((n.startsWith("ZASPIC") || n.startsWith("JATMPZASPIC")) && f.length() > 0 && !isSupportedPhotoFile(f))
						discardNonPhotoFromQueue(ctx, p.getId(), f, "porzadki jednorazowe");
				}
			}
		} catch (Exception e) {
			logError(ctx, "cleanupNonPhotosInQueueOnce failed: " + e);
		}
		prefs(ctx).edit().putBoolean(PREF_NON_PHOTO_CLEANUP_DONE, true).apply();
	}

	public static void cleanPhotos(Context ctx) {
		// The setting holds the maximum age in milliseconds; a non-numeric value throws
		// NumberFormatException to the caller.
		long maxAge = Long.parseLong(getStringProperty(ctx, "settings_photoMaxAge").trim());
		long limit = System.currentTimeMillis() - maxAge;
		int removed = 0;
		for (AccountProfile p : getAccounts(ctx)) {
			File[] files = getPicturesDir(ctx, p.getId()).listFiles();
			if (files == null) continue;
			for (File f : files) {
				// Only sent photos older than the limit are deleted, for example with 604800000
				// those last modified more than 7 days ago; the media store row is removed only
				// after the delete succeeds.
				if (f.getName().startsWith("SENTZASPIC") && f.lastModified() < limit) {
					if (f.delete()) {
						unregisterMedia(ctx, f);
						removed++;
					}
				}
			}
		}
		if (removed > 0) ZASLogger.log(ctx, TAG, "Usunieto stare wyslane zdjecia: " + removed);
	}

	public static void cleanOldRatingFiles(Context ctx) {
		long now = System.currentTimeMillis();
		// Prunes history only: in every account directory, completed events finished more than
		// TRANSFER_KEEP_MS ago are removed, while pending events and files stay.
		for (String id : accountDirIds(ctx)) {
			synchronized (lockFor(id)) {
				Vector<TransferEvent> v = events(ctx, id);
				int before = v.size();
				for (int i = v.size() - 1; i >= 0; i--) {
					TransferEvent e = v.get(i);
					// Events closed by recoverOrphanedTransfers carry the time of that run, so
					// their seven days count from then.
					if (e.isDone() && now - e.getCompletedAt() > TRANSFER_KEEP_MS) v.remove(i);
				}
				if (v.size() != before) saveEvents(ctx, id, v);
			}
		}
	}
}
