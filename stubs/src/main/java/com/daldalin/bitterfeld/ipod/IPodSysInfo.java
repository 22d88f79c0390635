package com.daldalin.bitterfeld.ipod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the iPod library's device information, read from iPod_Control/Device/SysInfo.
 * The real library can't be had here.
 */
public class IPodSysInfo
{
	private final File sysInfo;

	IPodSysInfo(File sysInfo)
	{
		this.sysInfo = sysInfo;
	}

	/**
	 * @return the value of the "FirewireGuid:" line, or null
	 */
	public String getFireWireGUID()
	{
		try
		{
			for (String line : Files.readAllLines(sysInfo.toPath(), StandardCharsets.UTF_8))
			{
				if (line.startsWith("FirewireGuid:"))
				{
					return line.substring("FirewireGuid:".length()).trim();
				}
			}
		}
		catch (IOException e)
		{
			// no SysInfo file: no GUID
		}
		return null;
	}
}
