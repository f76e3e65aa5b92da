/*
 * Fallback provider that always reports itself available and returns a new, empty SyncEntity
 * tagged with the virtual source flag.
 */
package com.meltanex.providers;

import android.content.Context;

import com.meltanex.entities.SyncEntity;

public class VirtualTaskListProvider implements TaskListProvider{

	@Override
	public void getTaskList(Context context, TaskListReceiver receiver,
			TaskListProvider failoverListProvider) {
		SyncEntity virtualList = new SyncEntity();
		receiver.onReturn();
		receiver.onListReceived(virtualList, TaskListProvider.LIST_SOURCE_VIRTUAL);
	}

	@Override
	public void cancel(Context context, TaskListReceiver receiver,
			TaskListProvider failoverListProvider) {
		
	}

	@Override
	public boolean isAvailable(Context context) {
		// Returning true makes this the last resort in the proxy's chain.
		return true;
	}

}
