package com.daldalin.bitterfeld.ipod.utils;

/**
 * Stand-in for the iPod library's hash72 signature: the device's real signature is not rebuilt;
 * this is an HmacSHA256 of the database file keyed with the GUID. The real library can't be had
 * here.
 */
public class HashUtils72
{
	/**
	 * @param iTunesDBFolderName the database folder
	 * @param iTunesDBFileName the database file
	 * @param deviceFolderName the device folder
	 * @param fireWireGUID the FireWire GUID in hex
	 * @return the digest, or null without a GUID
	 */
	public static byte[] getITunesDBHash(String iTunesDBFolderName, String iTunesDBFileName, String deviceFolderName,
			String fireWireGUID)
	{
		return Utils.keyedDigest("HmacSHA256", iTunesDBFileName, fireWireGUID);
	}
}
