package com.meltanex.commands;

import android.content.Context;

import com.meltanex.entities.CommandEntity;

/**
 * Each subclass handles one command, identified by getName, e.g. "RESEND_PHOTO".
 */
public abstract class ZASCommand {

	abstract public String getName();
	
	/**
	 * Przetwarza polecenie.
	 * @param command Entity commandu, które należy przetworzyć w ramach implementowanej logiki.
	 * @return true w przypadku sukcesu.
	 */
	abstract public boolean process(Context context, CommandEntity command); 
	
}
