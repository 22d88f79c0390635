package com.daldalin.bitterfeld.ipod;

import com.daldalin.bitterfeld.ipod.itunesdbdata.Playlist;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the iPod library's database managers: the tracks and playlists of one iPod, read
 * from and written to a plain UTF-8 text file. A line "track" holds a track's fields, a line
 * "playlist" a playlist's name, its dynamic flag and its tracks' DBIDs, all separated by tabs.
 * The first playlist is the master (library) playlist. The real library can't be had here.
 */
public class ITunesDBManager
{
	private final IPod iPod;
	private final ArrayList<Track> tracks = new ArrayList<Track>();
	private final ArrayList<Playlist> playlists = new ArrayList<Playlist>();

	ITunesDBManager(IPod iPod)
	{
		this.iPod = iPod;
		File database = new File(iPod.getITunesDBFileName());
		try
		{
			List<String> lines = database.exists() ? Files.readAllLines(database.toPath(), StandardCharsets.UTF_8)
					: new ArrayList<String>();
			Map<Long, Track> tracksByDBID = new HashMap<Long, Track>();
			for (String line : lines)
			{
				String[] fields = line.split("\t", -1);
				if (fields[0].equals("track"))
				{
					Track track = new Track();
					track.setDBID(Long.parseLong(fields[1]));
					track.setTrackLocation(fields[2]);
					track.setTrackTitle(fields[3]);
					track.setTrackArtist(fields[4]);
					track.setTrackAlbum(fields[5]);
					track.setTrackGenre(fields[6]);
					track.setTrackComposer(fields[7]);
					track.setTrackNumber(Integer.parseInt(fields[8]));
					track.setYear(Integer.parseInt(fields[9]));
					track.setTrackLength(Integer.parseInt(fields[10]));
					track.setTrackSize(Long.parseLong(fields[11]));
					track.setMhiiLink(Integer.parseInt(fields[12]));
					tracks.add(track);
					tracksByDBID.putIfAbsent(track.getDBID(), track);
				}
				else if (fields[0].equals("playlist"))
				{
					Playlist playlist = new Playlist(fields[1], Boolean.parseBoolean(fields[2]));
					for (int i = 3; i < fields.length; i++)
					{
						playlist.getTracks().add(tracksByDBID.get(Long.parseLong(fields[i])));
					}
					playlists.add(playlist);
				}
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		if (playlists.isEmpty())
		{
			playlists.add(new Playlist(iPod.toString(), false));
			playlists.get(0).getTracks().addAll(tracks);
		}
	}

	/**
	 * @return the tracks of the iPod
	 */
	public ArrayList<Track> getTracks()
	{
		return tracks;
	}

	/**
	 * @return the playlists, the master playlist first
	 */
	public ArrayList<Playlist> getPlaylists()
	{
		return playlists;
	}

	/**
	 * Puts the playlist's tracks in a random order, in memory.
	 * 
	 * @param playlist the playlist
	 */
	public void shufflePlaylist(Playlist playlist)
	{
		Collections.shuffle(playlist.getTracks());
	}

	/**
	 * Adds a track with a new DBID to the iPod and its master playlist.
	 * 
	 * @param track the track
	 */
	public void addTrack(Track track)
	{
		long dbid = 1;
		for (Track current : tracks)
		{
			dbid = Math.max(dbid, current.getDBID() + 1);
		}
		track.setDBID(dbid);
		tracks.add(track);
		playlists.get(0).getTracks().add(track);
	}

	/**
	 * Removes a track from the iPod and all its playlists.
	 * 
	 * @param track the track
	 */
	public void removeTrack(Track track)
	{
		tracks.remove(track);
		for (Playlist playlist : playlists)
		{
			playlist.getTracks().removeIf(current -> current == track);
		}
	}

	/**
	 * Writes the database file.
	 * 
	 * @param writeArtworkDB whether the artwork database is written too; the stand-in has none
	 */
	public void writeDatabases(boolean writeArtworkDB)
	{
		StringBuilder text = new StringBuilder();
		for (Track track : tracks)
		{
			text.append(String.join("\t", "track", Long.toString(track.getDBID()), clean(track.getTrackLocation()),
					clean(track.getTrackTitle()), clean(track.getTrackArtist()), clean(track.getTrackAlbum()),
					clean(track.getTrackGenre()), clean(track.getTrackComposer()),
					Integer.toString(track.getTrackNumber()), Integer.toString(track.getYear()),
					Integer.toString(track.getTrackLength()), Long.toString(track.getTrackSize()),
					Integer.toString(track.getMhiiLink()))).append('\n');
		}
		for (Playlist playlist : playlists)
		{
			text.append("playlist\t").append(clean(playlist.getName())).append('\t').append(playlist.isDynamic());
			for (Track track : playlist.getTracks())
			{
				text.append('\t').append(track.getDBID());
			}
			text.append('\n');
		}
		try
		{
			File database = new File(iPod.getITunesDBFileName());
			database.getParentFile().mkdirs();
			Files.write(database.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Appends the tracks missing from the master playlist to it.
	 */
	public void addMissingEntriesToLibraryPlaylists()
	{
		for (Track track : tracks)
		{
			if (!playlists.get(0).getTracks().contains(track))
			{
				playlists.get(0).getTracks().add(track);
			}
		}
	}

	/**
	 * Prints the tracks that share a DBID to standard error.
	 */
	public void logTracksWithIdenticalDBID()
	{
		Map<Long, List<String>> titlesByDBID = new LinkedHashMap<Long, List<String>>();
		for (Track track : tracks)
		{
			titlesByDBID.computeIfAbsent(track.getDBID(), dbid -> new ArrayList<String>()).add(track.getTrackTitle());
		}
		titlesByDBID.forEach((dbid, titles) -> {
			if (titles.size() > 1)
			{
				System.err.println("Tracks with DBID " + dbid + ": " + titles);
			}
		});
	}

	/**
	 * Gives the tracks unique DBIDs; the playlists keep their tracks.
	 */
	public void reorganizeDBIDs()
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			tracks.get(i).setDBID(i + 1);
		}
	}

	/**
	 * Prints each artwork link used by several albums, with those albums, to standard error.
	 */
	public void logAlbumsWithSameMhiiID()
	{
		Map<Integer, Set<String>> albumsByLink = new LinkedHashMap<Integer, Set<String>>();
		for (Track track : tracks)
		{
			if (track.getMhiiLink() != 0)
			{
				albumsByLink.computeIfAbsent(track.getMhiiLink(), link -> new LinkedHashSet<String>()).add(album(track));
			}
		}
		albumsByLink.forEach((link, albums) -> {
			if (albums.size() > 1)
			{
				System.err.println("Artwork " + link + " used by albums: " + albums);
			}
		});
	}

	/**
	 * Prints the albums none of whose tracks has an artwork link to standard error.
	 */
	public void logAlbumsWithoutArtwork()
	{
		Map<String, Boolean> artworkByAlbum = new LinkedHashMap<String, Boolean>();
		for (Track track : tracks)
		{
			artworkByAlbum.merge(album(track), track.getMhiiLink() != 0, Boolean::logicalOr);
		}
		artworkByAlbum.forEach((album, hasArtwork) -> {
			if (!hasArtwork)
			{
				System.err.println("Album without artwork: " + album);
			}
		});
	}

	private static String album(Track track)
	{
		return track.getTrackArtist() + " - " + track.getTrackAlbum();
	}

	private static String clean(String field)
	{
		return field == null ? "" : field.replaceAll("[\t\r\n]", " ");
	}
}
