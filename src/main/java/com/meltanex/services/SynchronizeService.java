/*
 * Runs one task-list synchronization for each intent on the IntentService worker thread and
 * reports the outcome through the shared ZASState singleton. It marks the state as synchronizing
 * before asking a provider, and an anonymous TaskListReceiver clears that flag in onReturn and
 * fires a synchronized event with an OK, error or configuration-error status. A "forceNetwork"
 * extra or a stored pending flag sends the request straight to the network provider; otherwise the
 * proxy picks the source through receiveList. A forced sync that finds no network is stored as
 * pending, so a later run retries it.
 */
package com.meltanex.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.meltanex.ZASState;
import com.meltanex.entities.SyncEntity;
import com.meltanex.providers.TaskListProvider;
import com.meltanex.providers.TaskListProviderProxy;
import com.meltanex.providers.TaskListReceiver;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

public class SynchronizeService extends IntentService {

	/**
	 * Preference key that remembers a forced sync skipped for lack of network; it is read on every
	 * run and reset once the network provider has been called.
	 */
	private static final String PENDING_FORCED_SYNC = "pending_forced_sync";

	public SynchronizeService() {
		// the name is used for the worker thread
		super("SynchronizeService");
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("SynchronizeService", "############################## STARTING!");
		
		// TaskList receiver delegates onReturn directly to our ZASState
		// instance handling.
		TaskListReceiver receiver = new TaskListReceiver() {

			@Override
			public void onReturn() {
				ZASState.getInstance(SynchronizeService.this).setIsBeingSynchronized(false);
			}

			@Override
			public void onListUnavailable() {
				Log.d("SynchronizeService", "ListUnavailable!");
				ZASState.getInstance(SynchronizeService.this).fireOnSynchronizedEvent(SynchronizeService.this, ZASState.SYNC_STATUS_ERROR);
			}

			@Override
			public void onListReceived(SyncEntity list, int listSource) {
				Log.d("SynchronizeService", "ListReceived!");
				ZASState.getInstance(SynchronizeService.this).fireOnSynchronizedEvent(SynchronizeService.this, ZASState.SYNC_STATUS_OK);
			}

			@Override
			public void onListInvalidated() {
				Log.d("SynchronizeService", "ListInvalidated!");
				ZASState.getInstance(SynchronizeService.this).fireOnSynchronizedEvent(SynchronizeService.this, ZASState.SYNC_STATUS_CONFIG_ERROR);
			}

			@Override
			public void onApplicationNotConfigured() {
				Log.d("SynchronizeService", "ApplicationNotConfigured!");
			
				ZASState.getInstance(SynchronizeService.this).fireOnSynchronizedEvent(SynchronizeService.this, ZASState.SYNC_STATUS_CONFIG_ERROR);
			}

		};
		
		// An active sync is only logged here; execution carries on and the flag is set again
		// below.
		if(ZASState.getInstance(this).isBeingSynchronized()) {
			// TODO should abort this service start...?
			Log.d("SynchronizeService", "++++++++++++++++++++++++++++ to isBeingSynchronized=true, should abort?");
		}
			
		ZASState.getInstance(this).setIsBeingSynchronized(true);

		// Read before branching so that a deferred forced sync is honoured even when this start
		// intent has no "forceNetwork" extra.
		boolean pendingForced = ZASToolkit.getBooleanProperty(this, PENDING_FORCED_SYNC);
		
		if(intent.getBooleanExtra("forceNetwork", false) || pendingForced ) {
			Log.d("SynchronizeService", "############################## Forced network sync!");
			TaskListProvider network = TaskListProviderProxy.getInstance().getNetworkProvider();
			if(ZASToolkit.isNetworkAvailable(this)) {
				if(pendingForced) {
					ZASLogger.log(this, "SynchronizeService", "Ponawiam odlozona wymuszona synchronizacje - siec wrocila.");
				}
				network.getTaskList(this, receiver, null);
				// Reset right after getTaskList returns, so the retry happens once no matter what
				// the receiver later reports.
				ZASToolkit.setBooleanProperty(this, PENDING_FORCED_SYNC, false);
			} else {
				// no network: remember the forced sync so it is retried later
				ZASToolkit.setBooleanProperty(this, PENDING_FORCED_SYNC, true);
				ZASLogger.log(this, "SynchronizeService", "Wymuszona synchronizacja pominieta - brak sieci. Ponowienie odlozone do powrotu lacznosci.");
				// Without a provider call nothing else would clear the synchronizing flag or tell
				// the listeners, so the receiver is ended by hand here, as with no list at all.
				receiver.onReturn();
				receiver.onListUnavailable();
			}
		} else {
			// Non-forced path: the proxy decides which provider serves the list and calls the same
			// receiver.
			TaskListProviderProxy.getInstance().receiveList(this, receiver);
		}

	}
}
