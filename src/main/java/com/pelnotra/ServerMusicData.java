/*
 * One record of the server play list's JSON "records" array.
 */
package com.pelnotra;

class ServerMusicData{
	
	/**
	 * Placed under the SolvoLix folder to name the download's local file.
	 */
	String fileName;
	String songName;
	String url;
}
