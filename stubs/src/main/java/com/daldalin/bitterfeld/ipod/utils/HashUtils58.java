package com.daldalin.bitterfeld.ipod.utils;

/**
 * Stand-in for the iPod library's hash58 signature: the device's real signature is not rebuilt;
 * this is an HmacSHA1 of the database file keyed with the GUID. The real library can't be had
 * here.
 */
public class HashUtils58
{
	/**
	 * @param iTunesDBFileName the database file
	 * @param fireWireGUID the FireWire GUID in hex
	 * @return the digest, or null without a GUID
	 */
	public static byte[] getITunesDBHash(String iTunesDBFileName, String fireWireGUID)
	{
		return Utils.keyedDigest("HmacSHA1", iTunesDBFileName, fireWireGUID);
	}
}
