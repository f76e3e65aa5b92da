/*
 * Single callback that receives an int identifying what to remove.
 */
package com.meltanex.ui;

public interface RemoveListener {
	void onRemove(int which);
}
