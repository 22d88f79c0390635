/*
 * Collects the checked tracks of the active pane and stops with a message if there are none. It
 * then asks for confirmation, naming the count and the iPod. Each track is removed from the iPod's
 * database; on an iPod other than the local library, the track's file, found from its location
 * under the iPod root, is deleted first. The iPod then goes through refreshIPod.
 */
package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.ipod.utils.IPodUtils;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.components.ModelDataSet;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Removes the tracks checked in the active pane from its iPod's database and playlists. On an
 * iPod their files are deleted too; the local library keeps its files.
 */
public class DeleteSelectedFilesAction implements IJakPodAction {

	private static DeleteSelectedFilesAction deleteSelectedFilesAction = null;

	private JakPod jakPod;

	private DeleteSelectedFilesAction(JakPod jakPod) {
		this.jakPod = jakPod;
	}

	public static DeleteSelectedFilesAction getInstance(JakPod jakPod) {
		if (deleteSelectedFilesAction == null) {
			deleteSelectedFilesAction = new DeleteSelectedFilesAction(jakPod);
		}
		return deleteSelectedFilesAction;
	}

	/** Deletes the checked tracks after asking. */
	public void deleteSelectedFiles() {
		new Thread(new AsynchronousActionExecutor(this)).start();
	}

	/** Executes the command. */
	@Override
	public void execute() {
		ResourceBundle resources = jakPod.getResources();
		IPod iPod = jakPod.getActiveIPod();
		// There is one node per distinct track, so a track checked both as a title and in a
		// playlist is removed only once.
		ArrayList<CheckableTreeNode> selectedItems = jakPod.getActiveIPodDropDownBox()
				.getSelectedITunesDBDataModel().getSelectedTrackNodes();
		if (selectedItems.size() == 0) {
			JOptionPane.showMessageDialog(jakPod, resources.getString("MB_NO_TRACKS_SELECTED_MESSAGE"),
					resources.getString("DELETE_TITLE"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Any answer other than Yes, including closing the dialog, cancels with nothing changed.
		if (JOptionPane.showConfirmDialog(jakPod, MessageFormat.format(resources
				.getString("DELETE_CONFIRM_MESSAGE"), selectedItems.size(), iPod), resources
				.getString("DELETE_TITLE"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		for (CheckableTreeNode node : selectedItems) {
			Track track = ((ModelDataSet) node.getUserObject()).getTrack();
			// isLocal is true for the local library, which JakPod.findIPods creates with true, and
			// false for each iPod found under a mount point, so library files stay on disk.
			if (!iPod.isLocal()) {
				new File(IPodUtils.getPathFromLocationDetail(track.getTrackLocation(), iPod.getIPodRoot(), false))
						.delete();
			}
			iPod.getITunesDBManager().removeTrack(track);
		}
		new ShufflePlaylistAction(jakPod, null, null).refreshIPod(iPod);
	}
}
