/*
 * Asks for a name on its own thread and stops on a cancelled or blank name. It then builds a
 * playlist from the tracks checked in the active pane and adds it to the playlists of the iPod
 * passed to createNewPlaylist. Afterwards only the tree models are rebuilt, and the action records
 * that something useful was done.
 */
package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Playlist;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.components.ModelDataSet;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Creates a playlist of the tracks checked in the active pane, in memory; saving the iTunesDB
 * writes it.
 */
public class CreateNewPlaylistAction implements IJakPodAction {

	private static CreateNewPlaylistAction createNewPlaylistAction = null;

	private JakPod jakPod;

	private IPod iPod;

	private CreateNewPlaylistAction(JakPod jakPod) {
		this.jakPod = jakPod;
	}

	public static CreateNewPlaylistAction getInstance(JakPod jakPod) {
		if (createNewPlaylistAction == null) {
			createNewPlaylistAction = new CreateNewPlaylistAction(jakPod);
		}
		return createNewPlaylistAction;
	}

	/**
	 * Asks for a name and creates the playlist.
	 * 
	 * @param iPod
	 *            the iPod to hold the playlist
	 */
	public void createNewPlaylist(IPod iPod) {
		// The iPod is kept in a field because execute runs later on another thread and takes no
		// arguments.
		this.iPod = iPod;
		new Thread(new AsynchronousActionExecutor(this)).start();
	}

	/** Executes the command. */
	@Override
	public void execute() {
		ResourceBundle resources = jakPod.getResources();
		String name = JOptionPane.showInputDialog(jakPod, resources.getString("NEW_PLAYLIST_NAME_TEXT"),
				resources.getString("NEW_PLAYLIST"), JOptionPane.QUESTION_MESSAGE);
		// null: the dialog was cancelled
		if (name == null) {
			return;
		}
		if (name.trim().length() == 0) {
			JOptionPane.showMessageDialog(jakPod, resources.getString("MB_EMPTY_PLAYLIST_NAME_MESSAGE"),
					resources.getString("NEW_PLAYLIST"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The trimmed name is used, so "  Road  " becomes "Road".
		Playlist playlist = new Playlist(name.trim(), false);
		// Tracks come from the active pane's model, one node per distinct checked track with title
		// nodes first, so the playlist never holds a track twice.
		for (CheckableTreeNode node : jakPod.getActiveIPodDropDownBox().getSelectedITunesDBDataModel()
				.getSelectedTrackNodes()) {
			playlist.getTracks().add(((ModelDataSet) node.getUserObject()).getTrack());
		}
		iPod.getITunesDBManager().getPlaylists().add(playlist);
		new ShufflePlaylistAction(jakPod, null, null).refreshModels(iPod);
		jakPod.setSomethingUsefulWasDone(true);
	}
}
