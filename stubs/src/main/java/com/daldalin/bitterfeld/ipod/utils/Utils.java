package com.daldalin.bitterfeld.ipod.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HexFormat;

/**
 * Stand-in for the iPod library's helpers. The real library can't be had here.
 */
public class Utils
{
	/**
	 * @param throwable the throwable
	 * @return its stack trace as text
	 */
	public static String getStackTrace(Throwable throwable)
	{
		StringWriter text = new StringWriter();
		throwable.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/**
	 * @param bytes the bytes, or null
	 * @return their lower-case hex digits, "" for null
	 */
	public static String byteArrayToHexString(byte[] bytes)
	{
		return bytes == null ? "" : HexFormat.of().formatHex(bytes);
	}

	/**
	 * Computes a keyed digest of a file, the bytes of the GUID's hex digits as key.
	 * 
	 * @param algorithm the javax.crypto.Mac algorithm
	 * @param file the file
	 * @param guid the FireWire GUID, or null
	 * @return the digest, or null without a GUID or file
	 */
	static byte[] keyedDigest(String algorithm, String file, String guid)
	{
		try
		{
			String digits = guid == null ? "" : guid.replaceFirst("^0[xX]", "");
			if (digits.isEmpty())
			{
				return null;
			}
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
			mac.init(new javax.crypto.spec.SecretKeySpec(HexFormat.of().parseHex(digits), algorithm));
			return mac.doFinal(java.nio.file.Files.readAllBytes(new java.io.File(file).toPath()));
		}
		catch (Exception e)
		{
			System.err.println(getStackTrace(e));
			return null;
		}
	}
}
