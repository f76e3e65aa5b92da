/*
 * Contract for task list sources: fetch a list and report it to a receiver, with an optional
 * failover provider, and answer whether the source can serve now.
 */
package com.meltanex.providers;

import android.content.Context;

public interface TaskListProvider {

	/**
	 * The receiver is passed one of these flags to show where the list came from.
	 */
	static public final int LIST_SOURCE_NETWORK = 0;
	static public final int LIST_SOURCE_LOCAL = 1;
	static public final int LIST_SOURCE_VIRTUAL = 2;
	
	public void getTaskList(Context context, TaskListReceiver receiver, TaskListProvider failoverTaskListProvider);
	public boolean isAvailable(Context context);
	public void cancel (Context context, TaskListReceiver receiver, TaskListProvider failoverTaskListProvider);
}
