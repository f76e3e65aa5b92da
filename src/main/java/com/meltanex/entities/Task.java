package com.meltanex.entities;

import java.util.Vector;

public interface Task {

	
	/**
	 * Candidate values for getSource: 0 for network, 1 for local.
	 */
	public static final int LIST_SOURCE_NETWORK = 0;
	public static final int LIST_SOURCE_LOCAL = 1;
	
	public int getSource();
	
	public long getLastUpdateStamp();
	
	/**
	 * @return list of tasks for current object
	 */
	
	public Vector<Task> getTaskList();
	
	
	
	
}
