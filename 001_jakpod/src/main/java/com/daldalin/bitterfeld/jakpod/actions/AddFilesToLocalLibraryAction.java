/*
 * Lets the user pick audio files and folders, collects the accepted files, then reads each file's
 * tag into a Track and adds it to the local library's database under a progress dialog that can
 * stop the loop. A file that fails to read is logged to standard error and counted as not added.
 * The library then goes through ShufflePlaylistAction.refreshIPod, the same call
 * SaveITunesDBAction makes, and a summary is shown.
 */
package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.components.ui.FileProcessingProgressDialog;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;
import com.daldalin.bitterfeld.jakpod.utils.FileUtils;
import com.daldalin.bitterfeld.jakpod.utils.JakPodFileFilter;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Adds audio files, chosen one by one or by their folders, to the local library, with the
 * properties read from their tags.
 */
public class AddFilesToLocalLibraryAction implements IJakPodAction {

	private static AddFilesToLocalLibraryAction addFilesToLocalLibraryAction = null;

	private JakPod jakPod;

	private AddFilesToLocalLibraryAction(JakPod jakPod) {
		this.jakPod = jakPod;
	}

	/**
	 * There is one instance per program run: the first call creates it, and later calls return it
	 * with the JakPod it was first given.
	 */
	public static AddFilesToLocalLibraryAction getInstance(JakPod jakPod) {
		if (addFilesToLocalLibraryAction == null) {
			addFilesToLocalLibraryAction = new AddFilesToLocalLibraryAction(jakPod);
		}
		return addFilesToLocalLibraryAction;
	}

	/** Asks for files and folders and adds their audio files. */
	public void addFilesToLocalLibrary() {
		// The dialogs and file reading run on a new thread through AsynchronousActionExecutor, so
		// the caller returns at once.
		new Thread(new AsynchronousActionExecutor(this)).start();
	}

	/** Executes the command. */
	@Override
	public void execute() {
		ResourceBundle resources = jakPod.getResources();
		JakPodFileFilter fileFilter = new JakPodFileFilter();
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileFilter(fileFilter);
		// Cancelling or closing the chooser ends the action with nothing added.
		if (fileChooser.showOpenDialog(jakPod) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		ArrayList<File> files = new ArrayList<File>();
		for (File file : fileChooser.getSelectedFiles()) {
			// Folders are walked with the same filter, so only accepted files are collected;
			// single files are checked against the filter directly.
			if (file.isDirectory()) {
				FileUtils.getFilesRecursive(files, file, null, fileFilter);
			} else if (fileFilter.accept(file)) {
				files.add(file);
			}
		}

		IPod localLibrary = jakPod.getLocalLibrary();
		FileProcessingProgressDialog fileProcessingProgressDialog = new FileProcessingProgressDialog(jakPod,
				"ADD_FILES_TO_LOCAL_LIBRARY");
		fileProcessingProgressDialog.setItemCount(files.size());
		new Thread(fileProcessingProgressDialog).start();
		// The work starts once the dialog is shown, so that its dispose() cannot come first.
		ShufflePlaylistAction.waitForVisibleWindow(fileProcessingProgressDialog);
		int numberOfFilesAdded = 0;
		// The abort flag is checked before each file, and files never tried count as not added:
		// with 10 files and an abort after 4 were added, the summary shows 10, 4, 6.
		for (int i = 0; i < files.size() && !fileProcessingProgressDialog.isAborted(); i++) {
			fileProcessingProgressDialog.setCurrentItemNumber(i + 1);
			fileProcessingProgressDialog.setProgressItemText(files.get(i).getName());
			// Any exception from reading or adding skips only this file.
			try {
				localLibrary.getITunesDBManager().addTrack(readTrack(files.get(i)));
				numberOfFilesAdded++;
			} catch (Exception e) {
				System.err.println("File: " + files.get(i) + " could not be read\n"
						+ com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
			}
		}
		fileProcessingProgressDialog.dispose();
		new ShufflePlaylistAction(jakPod, null, null).refreshIPod(localLibrary);
		// The arguments are the files found, the files added and the difference, so 12 found and 9
		// added gives 12, 9, 3.
		JOptionPane.showMessageDialog(jakPod, MessageFormat.format(resources
				.getString("MB_ADD_FILES_SUMMARY_MESSAGE"), files.size(), numberOfFilesAdded, files.size()
				- numberOfFilesAdded), resources.getString("ADD_FILES_TO_LOCAL_LIBRARY"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Reads a track's properties from the file's tag; the file name stands in for a missing
	 * title.
	 */
	private Track readTrack(File file) throws Exception {
		AudioFile audioFile = AudioFileIO.read(file);
		Tag tag = audioFile.getTag();
		Track track = new Track();
		track.setTrackLocation(file.getAbsolutePath());
		track.setTrackSize(file.length());
		// The precise length is in seconds; multiplying by 1000 and rounding gives milliseconds,
		// so 215.4567 s becomes 215457.
		track.setTrackLength((int) Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
		if (tag != null) {
			track.setTrackTitle(tag.getFirst(FieldKey.TITLE));
			track.setTrackArtist(tag.getFirst(FieldKey.ARTIST));
			track.setTrackAlbum(tag.getFirst(FieldKey.ALBUM));
			track.setTrackGenre(tag.getFirst(FieldKey.GENRE));
			track.setTrackComposer(tag.getFirst(FieldKey.COMPOSER));
			track.setTrackNumber(leadingNumber(tag.getFirst(FieldKey.TRACK)));
			track.setYear(leadingNumber(tag.getFirst(FieldKey.YEAR)));
		}
		// If the tag has no title, the title is blank or there is no tag, the file name, extension
		// included, becomes the title.
		if (track.getTrackTitle() == null || track.getTrackTitle().trim().length() == 0) {
			track.setTrackTitle(file.getName());
		}
		return track;
	}

	/**
	 * @return the number a text starts with, like 3 for "3/12" or 2001 for "2001-05-01"; 0 for
	 *         none
	 */
	private static int leadingNumber(String text) {
		// Keeps at most nine leading digits after optional whitespace, so parseInt cannot
		// overflow: "3/12" gives "3", " 07" gives 7, and "abc" gives "", which returns 0.
		String digits = text.replaceFirst("^\\s*(\\d{0,9}).*$", "$1");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
