/*
 * Fills in missing artwork links on the active iPod in two passes over its tracks. The first pass
 * maps each artist and album pair to the first nonzero link found in track order. The second pass
 * gives that link to each track of the pair whose link is 0. The iPod then goes through
 * refreshIPod, and a message gives the number of tracks changed.
 */
package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Gives each track of the active iPod without artwork the artwork of a track of the same artist
 * and album, then writes the databases.
 */
public class AddMissingAlbumArtEntriesAction implements IJakPodAction {

	private static AddMissingAlbumArtEntriesAction addMissingAlbumArtEntriesAction = null;

	private JakPod jakPod;

	private AddMissingAlbumArtEntriesAction(JakPod jakPod) {
		this.jakPod = jakPod;
	}

	public static AddMissingAlbumArtEntriesAction getInstance(JakPod jakPod) {
		if (addMissingAlbumArtEntriesAction == null) {
			addMissingAlbumArtEntriesAction = new AddMissingAlbumArtEntriesAction(jakPod);
		}
		return addMissingAlbumArtEntriesAction;
	}

	/** Adds the missing album art entries. */
	public void addMissingAlbumArtEntries() {
		new Thread(new AsynchronousActionExecutor(this)).start();
	}

	/** Executes the command. */
	@Override
	public void execute() {
		IPod iPod = jakPod.getActiveIPod();
		Map<String, Integer> albumArt = new HashMap<String, Integer>();
		for (Track track : iPod.getITunesDBManager().getTracks()) {
			if (track.getMhiiLink() != 0) {
				// The key joins artist and album with a newline; a null artist or album becomes
				// "null", so such tracks still group together. For example, track A with link 7
				// and track B with link 0 on the same album: B gets 7.
				albumArt.putIfAbsent(track.getTrackArtist() + "\n" + track.getTrackAlbum(), track.getMhiiLink());
			}
		}
		int added = 0;
		for (Track track : iPod.getITunesDBManager().getTracks()) {
			Integer link = albumArt.get(track.getTrackArtist() + "\n" + track.getTrackAlbum());
			if (track.getMhiiLink() == 0 && link != null) {
				track.setMhiiLink(link);
				added++;
			}
		}
		new ShufflePlaylistAction(jakPod, null, null).refreshIPod(iPod);
		JOptionPane.showMessageDialog(jakPod, MessageFormat.format(
				jakPod.getResources().getString("MB_ALBUM_ART_ENTRIES_ADDED_MESSAGE"), added), "JakPod",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
