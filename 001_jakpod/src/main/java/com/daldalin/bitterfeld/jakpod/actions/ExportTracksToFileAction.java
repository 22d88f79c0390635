package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.ipod.utils.IPodUtils;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.components.ModelDataSet;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;
import com.daldalin.bitterfeld.jakpod.utils.FileUtils;
import com.daldalin.bitterfeld.jakpod.utils.JakPodProperties;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Exports Playlists, Artists, Albums and Titles to e.g. M3U files
 */
public class ExportTracksToFileAction extends AbstractAction implements
		IJakPodAction {
	private static final long serialVersionUID = -3592512912219868276L;

	private JakPod jakPod;

	/**
	 * Assigned just before the writer thread starts; execute() reads it on that thread.
	 */
	private File exportFile;

	/**
	 * The constructor replaces this list with the caller's own list, and the tracks are read only
	 * when the background thread writes the file.
	 */
	private ArrayList<ModelDataSet> tracklist = new ArrayList<ModelDataSet>();

	private JakPodProperties jakPodProperties;

	private String fileBaseName;

	/**
	 * Constructor to create an export action.
	 * 
	 * @param jakPod
	 *            reference to the jakPod class
	 * @param tracklist
	 *            tracklist to be exported to file
	 * @param fileBaseName
	 *            suggestion for the file base name
	 */
	public ExportTracksToFileAction(JakPod jakPod,
			ArrayList<ModelDataSet> tracklist, String fileBaseName) {
		super();
		this.jakPod = jakPod;
		this.jakPodProperties = jakPod.getJakPodProperties();
		this.tracklist = tracklist;
		this.fileBaseName = fileBaseName;
	}

	/**
	 * Calls the actual export method.
	 * 
	 * @param e
	 *            The source of the event
	 */

	public void actionPerformed(ActionEvent e) {
		exportTracksToFile();
	}

	/**
	 * Starts a file chooser dialog asking the user for a filename, based on the
	 * file base name and the preferred export format. A new thread is
	 * executed to write the actual file.
	 */

	public void exportTracksToFile() {
		// Default filetype is m3u
		String fileExtension = "m3u";

		// Get the preferred file format from the preferences
		String fileFormat = jakPodProperties.getProperty("exportFileFormat",
				"m3u");

		// Set the filetype to be used
		if (fileFormat.equalsIgnoreCase("m3u")) {
			fileExtension = "m3u";
		} else if (fileFormat.equalsIgnoreCase("csv")) {
			fileExtension = "csv";
		} else if (fileFormat.equalsIgnoreCase("tracks")) {
			// The "tracks" format gets a .txt extension; execute() maps txt back to the plain text
			// writer.
			fileExtension = "txt";
		} else {
			fileExtension = "m3u";
		}

		JFileChooser fileChooser = new JFileChooser();
		// For example, base name "Rock" with format csv suggests "Rock_export.csv".
		String exportFileName = fileBaseName + "_export." + fileExtension;

		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setSelectedFile(new File(exportFileName));

		if (fileChooser.showSaveDialog(jakPod) == JFileChooser.APPROVE_OPTION) {
			File exportFile = fileChooser.getSelectedFile();
			// Creates any missing folders from the typed path so the output stream can be opened.
			if (!exportFile.getParentFile().exists()) {
				exportFile.getParentFile().mkdirs();
			}
			if (!exportFile.exists()) {
				try {
					// A failed create is only logged and the export still starts; opening the
					// stream then throws FileNotFoundException, which is also only logged.
					exportFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			this.exportFile = exportFile;
			Thread executorThread = new Thread(new AsynchronousActionExecutor(
					this));
			executorThread.start();
		} else {
			return;
		}
	}

	/**
	 * Export tracks to file without asking for filename. The file is
	 * overwritten without asking for this.
	 * 
	 * @param exportFile
	 *            the file to be written
	 */
	public void exportTracksToFile(File exportFile) {
		// No dialog here: FileOutputStream truncates an existing file.
		this.exportFile = exportFile;
		Thread executorThread = new Thread(new AsynchronousActionExecutor(this));
		executorThread.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.daldalin.bitterfeld.jakpod.actions.IJakPodAction#execute()
	 */
	public void execute() {
		// Get the export filetype
		String fileExtension = FileUtils.getFileExtension(exportFile.getName());

		// The stream is closed here as well, so a writer that fails before its own close leaves
		// no open file behind.
		try (FileOutputStream fileOutputStream = new FileOutputStream(exportFile)) {
			// OutputStreamWriter without a charset uses the platform default encoding.
			BufferedWriter bufferedWriter = new BufferedWriter(
					new OutputStreamWriter(fileOutputStream));

			// The writer is chosen by the extension of the chosen file name, not by the
			// preference, so an extension typed by the user wins; unknown extensions are written
			// as M3U.
			if (fileExtension.equalsIgnoreCase("m3u")) {
				writeTrackToPlaylistFile(bufferedWriter);
			} else if (fileExtension.equalsIgnoreCase("csv")) {
				writeTrackToCsvFile(bufferedWriter);
			} else if (fileExtension.equalsIgnoreCase("tracks")
					|| fileExtension.equalsIgnoreCase("txt")) {
				writeTrackNamesToPlainTextFile(bufferedWriter);
			} else {
				// for unknown filetypes we default to m3u
				writeTrackToPlaylistFile(bufferedWriter);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write tracks to M3U playlist file
	 * 
	 * @param bufferedWriter
	 *            BufferedWriter
	 */
	private void writeTrackToPlaylistFile(BufferedWriter bufferedWriter) {
		// Current track to perform actions on inside the for loop
		Track currentTrack = null;

		// to access general information of the active iPod
		IPod iPod = jakPod.getActiveIPod();
		// to build the lines to be written
		StringBuffer line;

		try {
			// Add M3U type specifier
			bufferedWriter.write("#EXTM3U");
			bufferedWriter.newLine();

			for (ModelDataSet currentModelDataSet : tracklist) {
				currentTrack = currentModelDataSet.getTrack();

				// write metadata line
				line = new StringBuffer();
				line.append("#EXTINF:");
				// Track length is divided by 1000 and the remainder dropped, so 215999 becomes
				// 215.
				line.append(currentTrack.getTrackLength() / 1000);
				line.append(",");
				line.append(currentTrack.getTrackArtist());
				line.append(" - ");
				line.append(currentTrack.getTrackTitle());
				bufferedWriter.write(line.toString());
				bufferedWriter.newLine();

				// write track path line
				line = new StringBuffer();
				// Turns the stored location detail into a path under the iPod root, so the line
				// after each #EXTINF names the file.
				line.append(IPodUtils.getPathFromLocationDetail(currentTrack
						.getTrackLocation(), iPod.getIPodRoot(), iPod
						.isLocal()));
				bufferedWriter.write(line.toString());
				bufferedWriter.newLine();

			}
			// Closing flushes the buffer; after an IOException before this point, execute()
			// closes the stream and the file may stay incomplete.
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write tracks to comma separated file (CSV)
	 * 
	 * @param bufferedWriter
	 *            BufferedWriter
	 */
	private void writeTrackToCsvFile(BufferedWriter bufferedWriter) {
		// Current track to perform actions on inside the for loop
		Track currentTrack = null;

		// to access general information of the active iPod
		IPod iPod = jakPod.getActiveIPod();
		// to build the lines to be written
		StringBuffer line;

		try {
			// Add CSV header line
			bufferedWriter
					.write("Artist, Album, TrackNumber, Title, Location");
			bufferedWriter.newLine();

			for (ModelDataSet currentModelDataSet : tracklist) {
				currentTrack = currentModelDataSet.getTrack();

				// write metadata line
				line = new StringBuffer();
				// Values are separated by comma and space; a value holding a comma, a quote or a
				// line break is quoted.
				line.append(csvField(currentTrack.getTrackArtist()));
				line.append(", ");
				line.append(csvField(currentTrack.getTrackAlbum()));
				line.append(", ");
				line.append(currentTrack.getTrackNumber());
				line.append(", ");
				line.append(csvField(currentTrack.getTrackTitle()));
				line.append(", ");
				line.append(csvField(IPodUtils.getPathFromLocationDetail(currentTrack
						.getTrackLocation(), iPod.getIPodRoot(), iPod
						.isLocal())));

				bufferedWriter.write(line.toString());
				bufferedWriter.newLine();

			}
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Quotes a CSV value that holds a comma, a quote or a line break, doubling its quotes.
	 * 
	 * @param value
	 *            the value to be written
	 * @return the value as a CSV field
	 */
	private String csvField(String value) {
		String field = String.valueOf(value);
		if (field.matches("(?s).*[,\"\r\n].*")) {
			return '"' + field.replace("\"", "\"\"") + '"';
		}
		return field;
	}

	/**
	 * Write tracks to text file. Only the name of the tracks are written. Tags
	 * are ignored.
	 * 
	 * @param bufferedWriter
	 *            BufferedWriter
	 */

	private void writeTrackNamesToPlainTextFile(BufferedWriter bufferedWriter) {
		for (ModelDataSet currentModelDataSet : tracklist) {
			// The try is per track, so a failed write is logged and the loop goes on with the next
			// title.
			try {
				String title = currentModelDataSet.getTrack().getTrackTitle();
				bufferedWriter.write(title != null ? title : "");
				bufferedWriter.newLine();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		try {
			// Closing flushes the buffered titles to the file.
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
