/*
 * Copies the tracks checked in the active pane to the iPod chosen in the inactive pane, on a
 * thread that copyFilesToIPod starts. execute first rejects a local or identical target, an empty
 * selection or too little free space. It then runs a progress dialog on its own thread while the
 * loop copies each file under a random unused name and adds a Track with the source's tag fields
 * to the target's database. Finally it hands the target to ShufflePlaylistAction.refreshIPod,
 * unchecks the source tree and reports the counts.
 */
package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.ipod.utils.IPodUtils;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.components.ITunesDBDataModel;
import com.daldalin.bitterfeld.jakpod.components.ModelDataSet;
import com.daldalin.bitterfeld.jakpod.components.ui.FileProcessingProgressDialog;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;
import com.daldalin.bitterfeld.jakpod.utils.FileUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Copies the tracks checked in the active pane to the iPod chosen in the inactive pane: each
 * file gets a new name under iPod_Control/Music/Fnn/ and a track in the target's database.
 */
public class CopyFilesToIPodAction implements IJakPodAction {

	/**
	 * Folders F00 to F49: nextInt(50) yields 0 to 49, and %02d turns 7 into F07.
	 */
	private static final int MUSIC_FOLDER_COUNT = 50;

	private static CopyFilesToIPodAction copyFilesToIPodAction = null;

	private JakPod jakPod;

	/**
	 * Kept across runs, since the singleton instance is reused.
	 */
	private Random random = new Random();

	private CopyFilesToIPodAction(JakPod jakPod) {
		this.jakPod = jakPod;
	}

	/**
	 * This is a lazily created singleton. Later calls return the first instance and ignore their
	 * argument.
	 */
	public static CopyFilesToIPodAction getInstance(JakPod jakPod) {
		if (copyFilesToIPodAction == null) {
			copyFilesToIPodAction = new CopyFilesToIPodAction(jakPod);
		}
		return copyFilesToIPodAction;
	}

	/** Copies the checked tracks to the iPod of the inactive pane. */
	public void copyFilesToIPod() {
		new Thread(new AsynchronousActionExecutor(this)).start();
	}

	/** Executes the command. */
	@Override
	public void execute() {
		ResourceBundle resources = jakPod.getResources();
		IPod sourceIPod = jakPod.getActiveIPod();
		IPod targetIPod = jakPod.getInactiveIPodDropDownBox().getSelectedIPod();
		ITunesDBDataModel iTunesDBDataModel = jakPod.getActiveIPodDropDownBox().getSelectedITunesDBDataModel();
		ArrayList<CheckableTreeNode> selectedItems = iTunesDBDataModel.getSelectedTrackNodes();
		long requiredDiskSpace = iTunesDBDataModel.getSelectedTrackNodesTotalLength();
		// Free bytes on the target's volume, compared with the checked tracks' total length from
		// the model.
		long freeDiskSpace = new File(targetIPod.getIPodRoot()).getUsableSpace();

		String message = null;
		// The first matching case decides the message, so a local or identical target is reported
		// even when nothing is checked.
		if (targetIPod.isLocal() || targetIPod == sourceIPod) {
			message = resources.getString("MB_COPY_TO_IPOD_NOT_POSSIBLE_MESSAGE");
		} else if (selectedItems.size() == 0) {
			message = MessageFormat.format(resources.getString("MB_NO_TRACKS_TO_COPY_MESSAGE"), sourceIPod);
		} else if (freeDiskSpace < requiredDiskSpace) {
			// Integer division gives whole MiB: 5,000,000 bytes becomes 4.
			message = MessageFormat.format(resources.getString("MB_LESS_DISK_SPACE_MESSAGE"),
					freeDiskSpace / 1024 / 1024, requiredDiskSpace / 1024 / 1024);
		}
		if (message != null) {
			JOptionPane.showMessageDialog(jakPod, message, resources.getString("COPY_TO_IPOD"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		FileProcessingProgressDialog fileProcessingProgressDialog = new FileProcessingProgressDialog(jakPod,
				"COPY_TO_IPOD");
		fileProcessingProgressDialog.setItemCount(selectedItems.size());
		new Thread(fileProcessingProgressDialog).start();
		// The work starts once the dialog is shown, so that its dispose() cannot come first.
		ShufflePlaylistAction.waitForVisibleWindow(fileProcessingProgressDialog);
		// One buffer serves every copy in this run.
		byte[] buffer = new byte[1024];
		int numberOfFilesCreated = 0;
		int numberOfErrorsOnCopying = 0;
		for (int i = 0; i < selectedItems.size() && !fileProcessingProgressDialog.isAborted(); i++) {
			fileProcessingProgressDialog.setCurrentItemNumber(i + 1);
			Track sourceTrack = ((ModelDataSet) selectedItems.get(i).getUserObject()).getTrack();
			File sourceFile = new File(IPodUtils.getPathFromLocationDetail(sourceTrack.getTrackLocation(),
					sourceIPod.getIPodRoot(), sourceIPod.isLocal()));
			fileProcessingProgressDialog.setProgressItemText(sourceFile.getName());
			String location;
			File targetFile;
			do {
				// 36^4 = 1,679,616, so the base-36 name has at most four characters and is not
				// padded. For example, folder 7, number 1295 and extension mp3 give
				// :iPod_Control:Music:F07:ZZ.mp3.
				location = String.format(":iPod_Control:Music:F%02d:%s.%s", random.nextInt(MUSIC_FOLDER_COUNT),
						Long.toString(random.nextInt(36 * 36 * 36 * 36), 36).toUpperCase(),
						FileUtils.getFileExtension(sourceFile.getName()));
				// false is passed because the target is never local here, which the check above
				// ensures.
				targetFile = new File(IPodUtils.getPathFromLocationDetail(location, targetIPod.getIPodRoot(), false));
			} while (targetFile.exists());
			// Creates the Fnn folder if this is its first file.
			targetFile.getParentFile().mkdirs();
			// A failed copy only raises the error count; no track is added for it.
			if (!FileUtils.copyFile(sourceFile, targetFile, buffer)) {
				numberOfErrorsOnCopying++;
				continue;
			}
			Track track = new Track();
			track.setTrackLocation(location);
			track.setTrackTitle(sourceTrack.getTrackTitle());
			track.setTrackArtist(sourceTrack.getTrackArtist());
			track.setTrackAlbum(sourceTrack.getTrackAlbum());
			track.setTrackGenre(sourceTrack.getTrackGenre());
			track.setTrackComposer(sourceTrack.getTrackComposer());
			track.setTrackNumber(sourceTrack.getTrackNumber());
			track.setYear(sourceTrack.getYear());
			track.setTrackLength(sourceTrack.getTrackLength());
			// The size is taken from the copied file, not from the source track.
			track.setTrackSize(targetFile.length());
			targetIPod.getITunesDBManager().addTrack(track);
			numberOfFilesCreated++;
		}
		// Runs both after the last item and after an abort.
		fileProcessingProgressDialog.dispose();
		new ShufflePlaylistAction(jakPod, null, null).refreshIPod(targetIPod);
		((CheckableTreeNode) iTunesDBDataModel.getRoot()).setSelected(false, true);
		// Repaints both trees so the unchecked nodes show.
		jakPod.refreshView();
		// After an abort, the selected count minus created minus errors gives the number of tracks
		// never tried.
		JOptionPane.showMessageDialog(jakPod, MessageFormat.format(resources
				.getString("MB_COPY_FILES_TO_IPOD_SUMMARY_MESSAGE"), selectedItems.size(), numberOfFilesCreated,
				numberOfErrorsOnCopying), resources.getString("COPY_TO_IPOD"), JOptionPane.INFORMATION_MESSAGE);
	}
}
