/*
 * Wraps one sync id string; UNLINKED_REQUEST is a shared instance holding "unlinked".
 */
package com.meltanex.entities;

public class SyncID {
	
	private String syncID;
	
	public static SyncID UNLINKED_REQUEST = new SyncID("unlinked");

	public SyncID(String syncID) {
		super();
		this.syncID = syncID;
	}


	public String getSyncID() {
		return syncID;
	}
	
}
