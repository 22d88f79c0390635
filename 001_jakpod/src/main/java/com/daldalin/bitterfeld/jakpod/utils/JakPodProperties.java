/*
 * Holds the settings as a Properties map that the constructor fills once from a fixed file under
 * the user's home; store() writes the current map back to that file.
 */
package com.daldalin.bitterfeld.jakpod.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * JakPod's settings, loaded from and stored to ~/.jakpod/jakpod.properties.
 */
public class JakPodProperties extends Properties
{
	private static final long	serialVersionUID	= 2979218417052432893L;

	private final File			propertiesFile		= new File(
															FileUtils.replaceTildeWithUserHome("~/.jakpod/jakpod.properties"));

	/**
	 * Loads the settings; a missing file gives none.
	 */
	public JakPodProperties()
	{
		// A missing file, or a directory at that path, leaves the settings empty without an error.
		if (propertiesFile.isFile())
		{
			try (InputStream in = new FileInputStream(propertiesFile))
			{
				load(in);
			}
			catch (IOException e)
			{
				System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
			}
		}
	}

	/**
	 * Stores the settings to their file.
	 */
	public void store()
	{
		// Creates the folder on the first store; if this fails, the stream below throws and the
		// error is only printed.
		propertiesFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(propertiesFile))
		{
			// "JakPod" becomes the comment line at the top of the file.
			store(out, "JakPod");
		}
		catch (IOException e)
		{
			System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
		}
	}
}
