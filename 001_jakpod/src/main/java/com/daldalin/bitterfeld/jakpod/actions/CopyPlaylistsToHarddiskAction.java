package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;
import com.daldalin.bitterfeld.jakpod.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes checked playlists as M3U files, named after the playlists, into the folder the copied
 * files go to.
 */
public class CopyPlaylistsToHarddiskAction implements IJakPodAction {

	private static CopyPlaylistsToHarddiskAction copyPlaylistsToHarddiskAction = null;

	private JakPod jakPod;

	private ArrayList<CheckableTreeNode> playlistNodes;

	private CopyPlaylistsToHarddiskAction(JakPod jakPod) {
		this.jakPod = jakPod;
	}

	/**
	 * This is a lazily created singleton. Later calls return the first instance and ignore their
	 * argument.
	 */
	public static CopyPlaylistsToHarddiskAction getInstance(JakPod jakPod) {
		if (copyPlaylistsToHarddiskAction == null) {
			copyPlaylistsToHarddiskAction = new CopyPlaylistsToHarddiskAction(jakPod);
		}
		return copyPlaylistsToHarddiskAction;
	}

	/**
	 * Copies the playlists of the nodes to harddisk.
	 * 
	 * @param playlistNodes
	 *            checked playlist nodes of one tree
	 */
	public void copyPlaylistsToHarddisk(ArrayList<CheckableTreeNode> playlistNodes) {
		this.playlistNodes = playlistNodes;
		new Thread(new AsynchronousActionExecutor(this)).start();
	}

	/** Executes the command. */
	@Override
	public void execute() {
		File targetLocation = new File(FileUtils.replaceTildeWithUserHome(jakPod.getJakPodProperties()
				.getProperty("copiedFilesLocation", "~/.jakpod/music_from_ipod")));
		targetLocation.mkdirs();
		for (CheckableTreeNode playlistNode : playlistNodes) {
			String fileName = playlistNode.toString().replaceAll("[\\?\\/\\\\:\\*<>\\|\"]", "_") + ".m3u";
			new ExportTracksToFileAction(jakPod, playlistNode.getAllChildrenRecursive(), playlistNode.toString())
					.exportTracksToFile(new File(targetLocation, fileName));
		}
		// deselect all nodes of the playlists' tree
		((CheckableTreeNode) playlistNodes.get(0).getRoot()).setSelected(false, true);
		jakPod.refreshView();
	}
}
