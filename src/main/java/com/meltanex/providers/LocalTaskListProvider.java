/*
 * Loads the task list from local storage through ZASToolkit and reports it to the receiver, tagged
 * with the local source flag. If nothing can be read, it hands the request to the failover
 * provider when one is given and available. Otherwise the receiver gets onReturn followed by
 * onListUnavailable.
 */
package com.meltanex.providers;

import android.content.Context;
import android.util.Log;

import com.meltanex.entities.SyncEntity;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

public class LocalTaskListProvider implements TaskListProvider{


	@Override
	public void getTaskList(Context context, TaskListReceiver receiver, TaskListProvider failoverListProvider) {
		Log.d("LocalTaskListProvider", "getTaskList");
		ZASLogger.log(context, "LocalTaskListProvider", "Loading list from local storage...");

		SyncEntity localList = ZASToolkit.deserializeList(context);
		// A null result means nothing could be read. The failover provider is called with no
		// failover of its own, so the chain stops after it.
		if(localList == null){
			ZASLogger.log(context, "LocalTaskListProvider", "Local sync failed! Aborting...");


			if(failoverListProvider != null){
				if(failoverListProvider.isAvailable(context))
					failoverListProvider.getTaskList(context, receiver, null);
				else{
					receiver.onReturn();
					receiver.onListUnavailable();
				}
			}else{
				receiver.onReturn();
				receiver.onListUnavailable();
			}
		}else{
			ZASLogger.log(context, "LocalTaskListProvider", "List successfully loaded from local storage...");
			Log.d("LocalTaskListProvider", "List received from local storage");

			receiver.onReturn();
			receiver.onListReceived(localList, TaskListProvider.LIST_SOURCE_LOCAL);
		}

	}

	@Override
	public boolean isAvailable(Context context) {
		// Availability only checks that a stored list exists, so a list that cannot be read still
		// counts as available.
		return ZASToolkit.listExists(context);
	}

	@Override
	public void cancel(Context context, TaskListReceiver receiver, TaskListProvider failoverListProvider) {
		
	}

}
