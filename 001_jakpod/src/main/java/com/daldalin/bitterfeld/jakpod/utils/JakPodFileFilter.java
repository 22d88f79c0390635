package com.daldalin.bitterfeld.jakpod.utils;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts the audio files the iPod plays and the audio library reads, and folders, so that a file
 * chooser can walk them.
 */
public class JakPodFileFilter extends FileFilter
{
	private static final String[]	AUDIO_EXTENSIONS	= { "mp3", "m4a", "wav", "aif", "aiff" };

	@Override
	public boolean accept(File file)
	{
		// The extension is compared case-insensitively, so "a.MP3" is accepted.
		return file.isDirectory()
				|| Arrays.asList(AUDIO_EXTENSIONS).contains(FileUtils.getFileExtension(file.getName()).toLowerCase());
	}

	@Override
	public String getDescription()
	{
		return "Audio files " + Arrays.toString(AUDIO_EXTENSIONS);
	}
}
