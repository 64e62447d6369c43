/*
 * One play list entry: a song's display name and file path.
 */
package com.pelnotra;

class PlayListData {
	public String songName;
	/**
	 * Saved as the preference key, so each path is stored once.
	 */
	public String songLocation;
}
