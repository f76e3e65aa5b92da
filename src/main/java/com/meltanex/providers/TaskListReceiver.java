/*
 * Callbacks a provider uses to report the result; onReturn comes before each outcome callback.
 */
package com.meltanex.providers;

import com.meltanex.entities.SyncEntity;

public interface TaskListReceiver {
	public void onListReceived(SyncEntity taskList, int listSourceFlag);
	public void onListInvalidated();
	public void onListUnavailable();
	public void onReturn();
	public void onApplicationNotConfigured();
}
