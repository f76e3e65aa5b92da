/*
 * Single callback reporting a move from one position to another.
 */
package com.meltanex.ui;

public interface DropListener {
	void onDrop(int from, int to);
}
