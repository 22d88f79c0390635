package com.daldalin.bitterfeld.ipod.itunesdbdata;

import java.util.ArrayList;

/**
 * Stand-in for the iPod library's playlist: a name and its tracks in order. The real library
 * can't be had here.
 */
public class Playlist
{
	private final String name;
	private final boolean dynamic;
	private final ArrayList<Track> tracks = new ArrayList<Track>();

	/**
	 * @param name the playlist's name
	 * @param dynamic true for a playlist the iPod fills by rules
	 */
	public Playlist(String name, boolean dynamic)
	{
		this.name = name;
		this.dynamic = dynamic;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return true for a playlist the iPod fills by rules
	 */
	public boolean isDynamic()
	{
		return dynamic;
	}

	/**
	 * @return the tracks in order; changes to the list change the playlist
	 */
	public ArrayList<Track> getTracks()
	{
		return tracks;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
