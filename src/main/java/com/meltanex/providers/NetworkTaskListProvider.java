/*
 * Fetches the task list from the server and keeps local sync bookkeeping in step with it.
 * getTaskList makes sure a session exists, sending an AUTH request first when none is stored, and
 * then calls doGetTaskList. That method locks a new sync ID, packs the matching job files into a
 * rates XML body and sends a SYNC call. The response callback either stores the list and runs
 * queued commands, or unlocks the ID and falls back to a failover provider. State is shared
 * through ZASState: the session ID and the last known server version.
 */
package com.meltanex.providers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.meltanex.ZASState;
import com.meltanex.client.RemoteProcedure;
import com.meltanex.entities.SyncEntity;
import com.meltanex.entities.SyncID;
import com.meltanex.tools.ZASCommandProcessor;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

public class NetworkTaskListProvider implements TaskListProvider{

	@Override
	public void getTaskList(Context context, TaskListReceiver receiver, TaskListProvider failoverTaskListProvider) {
		Log.d("NetworkTaskListProvider", "getTaskList");
		ZASLogger.log(context, "NetworkTaskListProvider", "Network sync started");
		// Without a session, the AUTH callback decides what happens next, and it only continues to
		// the list download when the reply is OK.
		if(ZASState.getInstance(context).getCurrentSessionID(context) == null){
			ZASLogger.log(context, "NetworkTaskListProvider", "No session. Authorizing user: "+ZASToolkit.getStringProperty(context, "settings_login")+"/"+ZASToolkit.getStringProperty(context, "settings_vendor") );
			RemoteProcedure authRequest = new RemoteProcedure(
					ZASToolkit.getServiceEndpoint(context) + "authorize.jsp",
					"AUTH", null, "NetworkTaskListProvider: getTaskList: AUTH") {

				@Override
				public void onResponse(ResponseEnvelope envelope) {
					String status = envelope.getMessage();
					String sessionID = envelope.getParams();

					if (status.equals("OK")) {
						Log.d("Auth response",status+": "+sessionID);
						ZASLogger.log(context, "NetworkTaskListProvider", "Authorization success");
						// The session must be stored before doGetTaskList runs, because that
						// method reads it for the SYNC call.
						ZASState.getInstance(context).setCurrentSessionID(sessionID);
						doGetTaskList(context, receiver, failoverTaskListProvider);
					} else {
						receiver.onReturn();
						Log.d("Auth response NOT OK:",status+": "+sessionID);
						ZASLogger.log(context, "NetworkTaskListProvider", "Authorization failed! HTTP "+envelope.getHttpStatus()+", odpowied\u017a serwera: "+envelope.getRawResponse());

						ZASToolkit.showToastOnMainThread(context, "B\u0142\u0105d logowania");
						// A failed login reports the list as invalidated and does not try the
						// failover provider.
						receiver.onListInvalidated();
					}
				}
			};
			Log.d("NetworkTaskListProvider", "AUTHORIZE");
			authRequest.executeInCurrentThread(SyncID.UNLINKED_REQUEST, "user", ZASToolkit.getStringProperty(context, "settings_login"), "password", ZASToolkit.getStringProperty(context, "settings_password"), "vendor", ZASToolkit.getStringProperty(context, "settings_vendor"), "api", String.valueOf(Build.VERSION.SDK_INT));
		}else{
			doGetTaskList(context, receiver, failoverTaskListProvider);
		}
	
	}
	
	public void doGetTaskList(Context context, TaskListReceiver receiver, TaskListProvider failoverTaskListProvider){
		Log.d("NetworkTaskListProvider", "doGetTaskList");
		ZASLogger.log(context, "NetworkTaskListProvider", "Fetching list from network...");

		// The account ID is captured before the request, so the bookkeeping in the callback uses
		// the same account the jobs were sent from.
		final String sendingAccountId = ZASToolkit.getActiveAccountId(context);

		RemoteProcedure listRequestCall = new RemoteProcedure(
				ZASToolkit.getServiceEndpoint(context) + "synchronize-all.jsp",
				"SYNC", ZASState.getInstance(context).getCurrentSessionID(context),
				"NetworkTaskListProvider: doGetTaskList: SYNC") {

			@Override
			public void onResponse(ResponseEnvelope envelope) {
				String message = envelope.getMessage();
				String plMessage = envelope.getPlMessage();
				String syncID = envelope.getSyncId();
				double server_version = envelope.getVersion();
				Log.d("NetworkTaskListProvider", "gotOnResponse, syncID: "
						+ syncID);
				// The server version is recorded from every response, whether or not it is OK.
				ZASState.getInstance(context).setLastKnownServerVersion(server_version);
				ZASLogger.log(context, "NetworkTaskListProvider", "Server Response: ["+message+"/"+plMessage+"]");
				 
				Log.d("NetworkProvider", "Response: "+message+": "+plMessage);
				
				if (envelope.getMessage().equals("OK")) {
					SyncEntity syncList = new SyncEntity();
					syncList.build(envelope.getBody());
					// The timestamp is the time the response was received on this device.
					syncList.setTimestamp(System.currentTimeMillis());

					Log.d("NetworkTaskListProvider", "----Attempting to clearSyncID: " + syncID);
					ZASLogger.log(context, "NetworkTaskListProvider", "Attempting to clearSyncID: " + syncID);

					try {
						String[] outcomingJobs = ZASToolkit
								.listAccountFiles(
										context,
										sendingAccountId);
						for (int i = 0; i < outcomingJobs.length; i++) {
							// Only files whose names start with the sync ID sent in this request
							// are recorded as completed transfers.
							if (outcomingJobs[i].startsWith(syncID)) {
								String completedTransferFilename = outcomingJobs[i];
								// The job ID is the part of the name after the first dot; for
								// example, "abc.job7" gives "job7".
								String completedTransferJobId = completedTransferFilename.substring(completedTransferFilename.indexOf('.') + 1);
								ZASToolkit
										.recordTransferCompleted(
												context,
												sendingAccountId,
												completedTransferJobId);
							}
						}

					} catch (Exception e) {
						// A bookkeeping failure is only logged, so clearSyncID and the list save
						// below still run.
						Log.d("NetworkTaskListProvider", "Transfer history bookkeeping failed (non-fatal): " + e);
					}

					// On OK the locked sync ID is cleared; on any other reply it is unlocked
					// instead.
					ZASToolkit.clearSyncID(context, syncID);
					ZASToolkit.serializePendingList(context, syncList);

					Log.d("NetworkTaskListProvicer", "----Processing commands...");
					ZASLogger.log(context, "NetworkTaskListProvider", "Serializing pending list");
					ZASLogger.log(context, "NetworkTaskListProvider", "Falling to command processor");
					// Queued commands run after the new list has been saved and before the
					// receiver is notified.
					ZASCommandProcessor.getInstance().processAll(context);

					Log.d("NetworkTaskListProvider", "List received from network!");
					ZASLogger.log(context, "NetworkTaskListProvider", "Network sync successful!");
					
					receiver.onReturn();
					receiver.onListReceived(syncList,TaskListProvider.LIST_SOURCE_NETWORK);
				} else {
					ZASLogger.log(context, "NetworkTaskListProvider", "Sync failed! HTTP "+envelope.getHttpStatus()+", odpowied\u017a serwera: "+envelope.getRawResponse());

					ZASLogger.log(context, "NetworkTaskListProvider", "Unlocking pending syncId: " + syncID + " due to network sync failover.");
					ZASToolkit.unlockSyncID(context, syncID);
					
					// Of the non-OK replies, only AUTH_FAILED deletes the stored list.
					if(envelope.getMessage().equals("AUTH_FAILED")){
						ZASLogger.log(context, "NetworkTaskListProvider", "Unauthorized access attempt! Deleting current list! Network sync aborted!");
						ZASToolkit.deleteList(context);
						// The rejected session is dropped, so the next sync authorizes again.
						ZASState.getInstance(context).setCurrentSessionID(null);
					}
					
					if(failoverTaskListProvider == null){
						receiver.onReturn();
						ZASLogger.log(context, "NetworkTaskListProvider", "Network sync failed! Unable to fall to failover provider!");
						Log.d("NetworkProvider", "Unable to fall to failover provider");
						receiver.onListUnavailable();
					}else{
						// The failover provider decides for itself whether it can serve, and if it
						// cannot, the receiver is told the list is unavailable.
						if(failoverTaskListProvider.isAvailable(context)){
							ZASLogger.log(context, "NetworkTaskListProvider", "Network sync failed! Falling to failover provider!");
							failoverTaskListProvider.getTaskList(context, receiver, failoverTaskListProvider);
						}else{
							ZASLogger.log(context, "NetworkTaskListProvider", "Network sync failed! Negative server response: ["+message+"/"+plMessage+"]");
							Log.d("NetworkProvider", "Response not OK: "+message+": "+plMessage);
							receiver.onReturn();
							receiver.onListUnavailable();
						}
					}
				}
			}

		};

		String syncID = ZASToolkit.getUniqueSyncID();
		ZASLogger.log(context, "NetworkTaskListProvider", "Locking syncId: " + syncID);
		// The ID is locked before the job files are listed; the response callback releases it on
		// both outcomes.
		ZASToolkit.lockSyncID(context, syncID);
		String[] outgoingJobs = ZASToolkit.listActiveAccountFiles(context);
		String dataXML = "<rates>\n";
		int cnt = 0;
		for (int i = 0; i < outgoingJobs.length; i++) {
			// Only job files whose names start with the freshly generated sync ID are packed into
			// this request.
			if (outgoingJobs[i].startsWith(syncID)) {
				Log.d("NetworkTaskListProvider", "Inflating: " + outgoingJobs[i]);
				ZASLogger.log(context, "NetworkTaskListProvider", "Inflating job file: " + outgoingJobs[i]);
				String rateXML = null;
				try {
					rateXML = (String) ZASToolkit.deserializeObject(ZASToolkit
							.getActiveAccountFile(context, outgoingJobs[i]));
				} catch (Exception e) {
					e.printStackTrace();
					ZASLogger.log(context, "NetworkTaskListProvider", "Deserialization Error...");
				}
				// A file that failed to deserialize is skipped and is not counted in cnt.
				if (rateXML != null) {
					// before inflating - escape bare '&' while keeping already escaped &amp;
					// Existing "&amp;" is hidden behind a placeholder, bare '&' is escaped, and
					// then the placeholder is restored, e.g. "a&b&amp;c" becomes "a&amp;b&amp;c".
					rateXML = rateXML.replace("&amp;", "#-%%^%#");
					rateXML = rateXML.replace("&", "&amp;");
					rateXML = rateXML.replace("#-%%^%#", "&amp;");

					dataXML += rateXML;
					cnt++;
				}
			}
		}
		// With no matching files, the body is just the empty "<rates>\n</rates>" wrapper.
		dataXML += "</rates>";
		listRequestCall.setBody(dataXML);
		Log.d("NetworkTaskListProvider", "Inflated jobs count: " + cnt);
		ZASLogger.log(context, "NetworkTaskListProvider", "Inflated jobs count: " + cnt);
		// The SYNC call is bound to this sync ID, while the AUTH call uses
		// SyncID.UNLINKED_REQUEST.
		listRequestCall.executeInCurrentThread(new SyncID(syncID), "syncId",
				syncID, "api", String.valueOf(Build.VERSION.SDK_INT));
	
	}

	@Override
	public boolean isAvailable(Context context) {
		long age = ZASToolkit.getListAge(context);
		// maxAge is parsed from a string setting, in the same unit that getListAge returns.
		long maxAge = Long.parseLong(ZASToolkit.getStringProperty(context, "settings_maxAge"));
		
		Log.d("NetworkTaskListProvider", "age: "+age+", maxAge: "+maxAge);
		
		// A fresh list makes the network unavailable: with age 30 and maxAge 60 this returns
		// false, so the caller moves on to local storage, while at age 60 or above the result
		// depends on network availability.
		if(age < maxAge) return false;
		else return ZASToolkit.isNetworkAvailable(context);
	}

	@Override
	public void cancel(Context context, TaskListReceiver receiver,
			TaskListProvider failoverProvider) {
		
	}
	
}
