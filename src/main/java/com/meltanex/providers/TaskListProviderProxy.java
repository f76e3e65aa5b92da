/*
 * Singleton that picks which provider serves a list request. It tries network, then local, then
 * virtual, and each chosen provider is handed the next one in the chain as its failover.
 */
package com.meltanex.providers;

import android.content.Context;
import android.util.Log;

import com.meltanex.tools.ZASToolkit;

public class TaskListProviderProxy {
	
	private static volatile TaskListProviderProxy instance;
	
	private TaskListProvider networkProvider;
	private TaskListProvider localProvider;
	private TaskListProvider virtualProvider;
	
	/**
	 * Each of the three providers is created once and reused for every request.
	 */
	private TaskListProviderProxy(){
		localProvider = new LocalTaskListProvider();
		networkProvider = new NetworkTaskListProvider();
		virtualProvider = new VirtualTaskListProvider();
	}
	
	/**
	 * getInstance is synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized TaskListProviderProxy getInstance(){
		if(instance == null) instance = new TaskListProviderProxy();
		return instance;
	}
	
	/**
	 * Cancelling only reaches the network provider.
	 */
	public void cancel(Context context, TaskListReceiver receiver){
		networkProvider.cancel(context, receiver, localProvider);
	}
	
	public void receiveList(Context context, TaskListReceiver receiver){
		Log.d("TaskListProvider.receiveList()", "Attempting to fetch valid list...");
		
		// An unconfigured application never reaches any provider.
		if(ZASToolkit.isApplicationConfigured(context) == false){
			Log.d("TaskListProvider.receiveList()", "You must configure credentials and network settings!");
			receiver.onReturn();
			receiver.onApplicationNotConfigured();
		}else{
			// The first provider that reports itself available gets the request; since the virtual
			// provider always reports true, the final else branch is never reached with these
			// providers.
			if(networkProvider.isAvailable(context)){
				networkProvider.getTaskList(context, receiver, localProvider);
			}else{
				if(localProvider.isAvailable(context)){
					localProvider.getTaskList(context, receiver, virtualProvider);
				}else{
					if(virtualProvider.isAvailable(context)){
						virtualProvider.getTaskList(context, receiver, null);
					}else{
						receiver.onReturn();
						receiver.onListUnavailable();
					}
				}
			}
		}
	}
	
	public TaskListProvider getLocalProvider(){
		return localProvider;
	}
	public TaskListProvider getNetworkProvider(){
		return networkProvider;
	}
	public TaskListProvider getVirtualProvider(){
		return virtualProvider;
	}
	
	
}
