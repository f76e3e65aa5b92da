/*
 * Holds process-wide app state in a single instance created on the first getInstance call. Its
 * constructor runs the toolkit's sync-ID unlock and account reconcile once per process. It keeps a
 * session ID with a sliding timeout, sync and upload flags, the current sync entity, last
 * location, last sync status and server version. It also holds a one-slot photo ID and name
 * handoff and a list of listeners. Code that finishes a sync or reports upload progress calls the
 * fire methods, which notify every registered listener.
 */
package com.meltanex;

import android.content.Context;
import android.location.Location;

import com.meltanex.entities.SyncEntity;
import com.meltanex.tools.ZASToolkit;

import java.util.Vector;

/** Global application state holder */

public class ZASState {

    /**
     * Values stored in lastSyncStatus. It stays UNDEFINED until fireOnSynchronizedEvent or
     * setLastSyncStatus runs.
     */
    public static final int SYNC_STATUS_UNDEFINED = -1;
    public static final int SYNC_STATUS_OK = 0;
    public static final int SYNC_STATUS_ERROR = 1;
    public static final int SYNC_STATUS_CONFIG_ERROR = 2;

    private String currentSessionID = null;
    /**
     * Time in milliseconds of the last set or accepted read of the session ID. With 0, any read
     * before setCurrentSessionID counts as expired.
     */
    private long sessionStamp = 0;
    /**
     * The transfer flags are volatile and also accessed through synchronized methods, so a flag
     * set on one thread is seen by the others.
     */
    private volatile boolean isBeingSynchronized = false;
    private volatile boolean isUploadInProgress = false;
    private boolean isListModified = false;
    private SyncEntity currentSyncEntity = null;
    private Location lastKnownLocation = null;
    private int lastSyncStatus = SYNC_STATUS_UNDEFINED;
    public static final double ZAS_CURRENT_VERSION = 5d;
    private double lastKnownServerVersion = ZAS_CURRENT_VERSION;
    /**
     * Handoff slot for a photo. The pop methods return the last pushed value without resetting it,
     * so -1 and "" appear only before the first push.
     */
    private int pushPhotoId = -1;
    private String pushPhotoName = "";
    private Vector<ZASStateListener> stateListeners = new Vector<ZASStateListener>();
    private volatile boolean accountSwitchRequested = false;

    private ZASState(Context context){

        ZASToolkit.unlockUnlinkedSyncIds(context);
        ZASToolkit.reconcileAllAccounts(context);
    }

    private static ZASState instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance. context is used only on
     * the call that creates it.
     */
    public static synchronized ZASState getInstance(Context context){
        if(instance==null){

            instance = new ZASState(context);

        }
        return instance;
    }

    public void pushPhotoId(int photoId){
        this.pushPhotoId = photoId;
    }

    public void pushPhotoName(String name) {this.pushPhotoName = name;}

    public int popPhotoId(){
        return pushPhotoId;
    }

    public String popPhotoName(){
        return pushPhotoName;
    }

    public void setCurrentSessionID(String sessionID){
        sessionStamp = System.currentTimeMillis();
        this.currentSessionID = sessionID;
    }

    public String getCurrentSessionID(Context context){

        // The setting must parse as a long, or this throws NumberFormatException. It is read as
        // milliseconds and raised to at least 1800000 (30 minutes).
        long sessionTimeout = Long.parseLong(ZASToolkit.getStringProperty(context, "settings_session"));

        if(sessionTimeout<1800000) sessionTimeout = 1800000;

        // Sliding expiry: with a 30-minute timeout, a read 31 minutes after the stamp clears the
        // ID and returns null. A read at 10 minutes refreshes the stamp, so each read extends the
        // session. A cleared ID stays null until setCurrentSessionID is called.
        if(System.currentTimeMillis() - sessionTimeout > sessionStamp){
            currentSessionID = null;
        } else
            sessionStamp = System.currentTimeMillis();

        return currentSessionID;

    }

    public double getLastKnownServerVersion() {
        return lastKnownServerVersion;
    }

    public void setLastKnownServerVersion(double lastKnownServerVersion) {
        this.lastKnownServerVersion = lastKnownServerVersion;
    }

    public synchronized boolean isBeingSynchronized() {
        return isBeingSynchronized;
    }

    public synchronized void setIsBeingSynchronized(boolean isBeingSynchronized) {
        this.isBeingSynchronized = isBeingSynchronized;
    }

    public synchronized boolean isUploadInProgress() {
        return isUploadInProgress;
    }

    public synchronized void setIsUploadInProgress(boolean isUploadInProgress) {
        this.isUploadInProgress = isUploadInProgress;
    }

    /**
     * Both flags are read under one lock, so the answer reflects a single consistent moment.
     */
    public synchronized boolean isAnyTransferInProgress() {
        return isBeingSynchronized || isUploadInProgress;
    }

    public synchronized boolean isAccountSwitchRequested() {
        return accountSwitchRequested;
    }

    public synchronized void setAccountSwitchRequested(boolean accountSwitchRequested) {
        this.accountSwitchRequested = accountSwitchRequested;
    }

    public SyncEntity getCurrentSyncEntity() {
        return currentSyncEntity;
    }

    public void setCurrentSyncEntity(SyncEntity currentSyncEntity) {
        this.currentSyncEntity = currentSyncEntity;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public boolean isListModified() {
        return isListModified;
    }

    public void setListModified(boolean isListModified) {
        this.isListModified = isListModified;
    }

    public void addStateListener(ZASStateListener l){
        stateListeners.add(l);
    }

    public void removeStateListener(ZASStateListener l){
        stateListeners.remove(l);
    }

    /**
     * Callbacks run on whatever thread calls the matching fire method, so a listener that touches
     * views must switch to the main thread itself.
     */
    public interface ZASStateListener{
        public void onSynchronized(int result);
        public void onUploadProgressUpdate(String fileName, int percentage);
    }

    public void fireOnSynchronizedEvent(Context context, int result){
        // The status is stored before listeners run, so getLastSyncStatus inside a callback
        // already returns result.
        ZASState.getInstance(context).setLastSyncStatus(result);
        // Listeners are called on the caller's thread, in registration order, from a copy of
        // the list, so one that is removed meanwhile does not make the next one miss the event.
        for(ZASStateListener l : new Vector<ZASStateListener>(stateListeners)){
            l.onSynchronized(result);
        }
    }

    public void fireOnUploadProgressUpdate(String fileName, int percentage){
        // Uses the same copy-then-iterate approach as the sync event, so listeners may remove
        // themselves during the callback.
        for(ZASStateListener l : new Vector<ZASStateListener>(stateListeners)){
            l.onUploadProgressUpdate(fileName, percentage);
        }
    }

    public int getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(int lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }
}
