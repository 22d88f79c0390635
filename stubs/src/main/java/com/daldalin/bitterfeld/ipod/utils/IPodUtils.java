package com.daldalin.bitterfeld.ipod.utils;

import java.io.File;

/**
 * Stand-in for the iPod library's location helper. The real library can't be had here.
 */
public class IPodUtils
{
	/**
	 * Turns a track location into a path: ":iPod_Control:Music:F00:NAME.mp3" becomes
	 * ROOT/iPod_Control/Music/F00/NAME.mp3; a local location is already a path.
	 * 
	 * @param location the track location
	 * @param iPodRoot the folder holding iPod_Control
	 * @param isLocal true for the local library
	 * @return the path of the track's file
	 */
	public static String getPathFromLocationDetail(String location, String iPodRoot, boolean isLocal)
	{
		return isLocal ? location : iPodRoot + location.replace(':', File.separatorChar);
	}
}
