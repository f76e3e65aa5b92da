/*
 * Keeps one process-wide list of received commands and dispatches each command to the registered
 * handler whose name matches exactly. setCommands replaces the list and processAll runs the
 * commands in order, logs each result and then drops the list. Both methods lock the single
 * instance, so a new list cannot be swapped in while processAll is iterating.
 */
package com.meltanex.tools;

import android.content.Context;

import com.meltanex.commands.ResendPhotoCommand;
import com.meltanex.commands.ZASCommand;
import com.meltanex.entities.CommandEntity;

import java.util.Vector;

/**
 * Holds the commands of the last parsed SYNC reply and runs each through the ZASCommand of the
 * same name. The list is cleared after processAll, so a command runs once.
 */
public class ZASCommandProcessor {

	private static ZASCommandProcessor instance = null;

	/**
	 * Handlers are added only in the constructor; findCommand returns the first one whose getName
	 * equals the command name.
	 */
	private final Vector<ZASCommand> registry = new Vector<ZASCommand>();
	private Vector<CommandEntity> commands = new Vector<CommandEntity>();

	private ZASCommandProcessor() {
		registry.add(new ResendPhotoCommand());
	}

	public static synchronized ZASCommandProcessor getInstance() {
		if (instance == null) {
			instance = new ZASCommandProcessor();
		}
		return instance;
	}

	public synchronized void setCommands(Vector<CommandEntity> commands) {
		// A null list is stored as an empty one, so processAll needs no null check.
		this.commands = commands != null ? commands : new Vector<CommandEntity>();
	}

	public synchronized void processAll(Context context) {
		ZASLogger.log(context, "ZASCommandProcessor", "Commands to process: " + commands.size());
		for (int i = 0; i < commands.size(); i++) {
			CommandEntity cmd = commands.get(i);
			ZASCommand handler = findCommand(cmd.getName());
			// An unknown name is logged and skipped and does not stop later commands.
			if (handler == null) {
				ZASLogger.log(context, "ZASCommandProcessor", "Unknown command: " + cmd.getName() + " (" + cmd.getParams() + ")");
				continue;
			}
			boolean ok = handler.process(context, cmd);
			ZASLogger.log(context, "ZASCommandProcessor", "Command " + cmd.getName() + " (" + cmd.getParams() + ") " + (ok ? "OK" : "failed"));
		}
		// The field gets a new Vector instead of being cleared, so the Vector the caller passed to
		// setCommands keeps its contents.
		commands = new Vector<CommandEntity>();
	}

	private ZASCommand findCommand(String name) {
		for (int i = 0; i < registry.size(); i++) {
			if (registry.get(i).getName().equals(name)) {
				return registry.get(i);
			}
		}
		return null;
	}
}
