/*
 * Copies the tracks selected in the active iPod's tree to a folder the user picks, and can also
 * save each track's largest album art image as a JPEG. Each copy is named from a configurable
 * pattern of track metadata. The public entry points start a worker thread that runs execute().
 * execute() reloads settings into fields, checks free disk space, then loops over the selected
 * track nodes while a progress dialog on its own thread reports progress and can abort.
 * createTargetPathName and getDefaultFileNameForImageToStore build the names and clean them
 * through createValidFileName. Afterwards, selected playlists are handed to
 * CopyPlaylistsToHarddiskAction; otherwise the tree selection is cleared.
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
import com.daldalin.bitterfeld.jakpod.components.ui.OverwriteTracksDialog;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;
import com.daldalin.bitterfeld.jakpod.utils.FileUtils;
import com.daldalin.bitterfeld.jakpod.utils.JakPodProperties;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This class implements a copy to harddisk action for iPod track files. It
 * is able to copy the selected files from an iPod to the harddisk. If album
 * art storing is enabled, the album art is converted to JPEG format and
 * stored with an automatically generated file name, using the track's metadata.
 */
public class CopyFilesToHarddiskAction extends AbstractAction implements
		IJakPodAction {

	private static final long serialVersionUID = 1356818299502479475L;

	/**
	 * Used to join path parts, so copy and image paths use the platform's separator.
	 */
	private static final String fileSeparator = System
			.getProperty("file.separator");

	private JakPod jakPod;

	/**
	 * Replacement text that createValidFileName puts in place of each match of
	 * invalidCharacterIdentifier; default "_".
	 */
	private String invalidCharacterReplacement;

	/**
	 * Regular expression of characters that must not appear in a name; the default matches ? / \ :
	 * * < > | and any run of dots.
	 */
	private String invalidCharacterIdentifier;

	/**
	 * Used in album art file names when a track has no artist; when not configured, it is taken
	 * from the resource bundle on each run.
	 */
	private String fallbackArtistFolderName;

	private String fallbackAlbumFolderName;

	/**
	 * Starting folder for the chooser; it is overwritten with the folder the user approves and
	 * then saved back to the properties.
	 */
	private String copiedFilesLocation;

	private boolean storeAlbumArt;

	/**
	 * When true, track files are not copied and only artwork is written; execute forces it false
	 * whenever storeAlbumArt is false.
	 */
	private boolean storeAlbumArtOnly;

	private boolean storeAlbumArtToAlbumFolder;

	private boolean storeAlbumArtToAlbumSubfolder;

	/**
	 * A value of length one or less, such as the default ".", makes images go to the track's own
	 * folder instead.
	 */
	private String albumArtStoreLocation;

	private String albumArtFileNamePrefix;

	private boolean albumArtUseFileNamePrefix;

	private String albumArtSubFolderName;

	/**
	 * Pattern of % codes and / or \ separators that createTargetPathName expands into a relative
	 * path without extension.
	 */
	private String fileNameSubstitutionPattern;

	private JakPodProperties jakPodProperties;

	/**
	 * Single shared instance created on the first getInstance call.
	 */
	private static CopyFilesToHarddiskAction copyFilesToHarddiskAction = null;

	/**
	 * Passed to OverwriteTracksDialog to choose its wording for files.
	 */
	private static final String dialogType = "FILES";

	/**
	 * Only suppresses the final summary message; the low-space, no-selection and local-library
	 * messages are still shown.
	 */
	private boolean disableAnnoyingMessageWindows = false;

	private CopyFilesToHarddiskAction(JakPod jakPod) {
		this.jakPod = jakPod;
		// The properties are captured once here, but execute re-reads every setting from them on
		// each run.
		this.jakPodProperties = jakPod.getJakPodProperties();
	}

	/**
	 * Returns the shared instance; the JakPod passed on later calls is ignored, and the first one
	 * is kept.
	 */
	public static CopyFilesToHarddiskAction getInstance(JakPod jakPod) {
		if (copyFilesToHarddiskAction != null) {
			return copyFilesToHarddiskAction;
		}
		copyFilesToHarddiskAction = new CopyFilesToHarddiskAction(jakPod);
		return copyFilesToHarddiskAction;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Delegates to copyFilesToHarddisk, so the Swing event thread is not blocked by the copy.
		copyFilesToHarddisk();
	}

	/** Copies selected tracks to harddisk. */
	public void copyFilesToHarddisk() {
		// starts an asynchronous call to execute() method
		Thread executorThread = new Thread(new AsynchronousActionExecutor(this));
		// The copy runs on this new thread, so the dialogs that execute opens are created from
		// this thread, not the event thread.
		executorThread.start();
	}

	/** Executes the command. */
	@Override
	public void execute() {
		// The iPod chosen in the drop-down box is the copy source; its flags decide whether
		// copying and artwork are possible.
		IPod iPod = jakPod.getActiveIPodDropDownBox().getSelectedIPod();
		ResourceBundle resources = jakPod.getResources();

		// Every setting is loaded again on each run, so property changes take effect without
		// recreating the singleton.
		if (jakPodProperties != null) {
			copiedFilesLocation = FileUtils
					.replaceTildeWithUserHome(jakPodProperties.getProperty(
							"copiedFilesLocation", "~/.jakpod/music_from_ipod"));
			invalidCharacterIdentifier = jakPodProperties.getProperty(
					"invalidCharacterIdentifier", "[\\?\\/\\\\:\\*<>\\|]|\\.+");
			invalidCharacterReplacement = jakPodProperties.getProperty(
					"invalidCharacterReplacement", "_");
			fallbackArtistFolderName = jakPodProperties
					.getProperty("fallbackArtistFolderName");
			fallbackAlbumFolderName = jakPodProperties
					.getProperty("fallbackAlbumFolderName");
			// Artwork is stored only if enabled in properties and the iPod supports artwork;
			// storeAlbumArtOnly can only be true when storeAlbumArt is.
			storeAlbumArt = Boolean.valueOf(
					jakPodProperties.getProperty("storeAlbumArt", "true"))
					.booleanValue();
			if (!iPod.supportsArtwork()) {
				storeAlbumArt = false;
			}
			if (!storeAlbumArt) {
				storeAlbumArtOnly = false;
			} else {
				storeAlbumArtOnly = Boolean.valueOf(
						jakPodProperties.getProperty("storeAlbumArtOnly",
								"false")).booleanValue();
			}
			albumArtFileNamePrefix = jakPodProperties.getProperty(
					"albumArtFileNamePrefix", "");
			albumArtUseFileNamePrefix = Boolean.valueOf(
					jakPodProperties.getProperty("albumArtUseFileNamePrefix",
							"false")).booleanValue();
			albumArtStoreLocation = jakPodProperties.getProperty(
					"albumArtStoreLocation", ".");
			albumArtSubFolderName = jakPodProperties.getProperty(
					"albumArtSubFolderName", ".");
			storeAlbumArtToAlbumFolder = Boolean.valueOf(
					jakPodProperties.getProperty("storeAlbumArtToAlbumFolder",
							"true")).booleanValue();
			storeAlbumArtToAlbumSubfolder = Boolean.valueOf(
					jakPodProperties.getProperty(
							"storeAlbumArtToAlbumSubfolder", "false"))
					.booleanValue();
			fileNameSubstitutionPattern = jakPodProperties.getProperty(
					"fileNameSubstitutionPattern", "%A/%L/%N - %T");
			disableAnnoyingMessageWindows = Boolean.valueOf(
					jakPodProperties.getProperty(
							"disableAnnoyingMessageWindows", "false"))
					.booleanValue();
		}

		// one cannot copy from local library
		if (!iPod.isLocal()) {
			ITunesDBDataModel iTunesDBDataModel = jakPod
					.getActiveIPodDropDownBox().getSelectedITunesDBDataModel();
			ArrayList<CheckableTreeNode> selectedItems = iTunesDBDataModel
					.getSelectedTrackNodes();
			ArrayList<CheckableTreeNode> selectedPlaylistNodes = iTunesDBDataModel
					.getSelectedPlaylistNodes();

			// The track copy step runs only when at least one track node is checked; playlist
			// handling below runs either way.
			if (selectedItems.size() > 0) {
				JFileChooser fileChooser = new JFileChooser();
				File targetLocation = new File(copiedFilesLocation);
				if (!targetLocation.exists()) {
					// Creates the default folder so the chooser can open inside it even on first
					// use.
					targetLocation.mkdirs();
				}
				if (targetLocation != null) {
					fileChooser.setCurrentDirectory(targetLocation);
				}
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setMultiSelectionEnabled(false);

				if (fileChooser.showSaveDialog(jakPod) == JFileChooser.APPROVE_OPTION) {
					// A chosen folder that does not exist yet is created before it is checked as a
					// directory.
					if (fileChooser.getSelectedFile().exists() == false) {
						fileChooser.getSelectedFile().mkdirs();
					}
					// If the selection is still not a directory, the previous copiedFilesLocation
					// stays the target.
					if (fileChooser.getSelectedFile().isDirectory()) {
						targetLocation = fileChooser.getSelectedFile();
						copiedFilesLocation = targetLocation.getPath();
					}
					// remember copied files location for another deafult
					// location at next execution of this action
					jakPodProperties.put("copiedFilesLocation",
							copiedFilesLocation);
					// Saving here makes the approved folder the starting folder next time, even if
					// the copy is later refused for lack of space.
					jakPodProperties.store();

					// disk space calculation
					long requiredDiskSpace = iTunesDBDataModel
							.getSelectedTrackNodesTotalLength();
					// In artwork-only mode, only the artwork size of the selected nodes is needed,
					// not the track lengths.
					if (storeAlbumArtOnly) {
						requiredDiskSpace = iTunesDBDataModel
								.getSelectedTreeNodesArtworkLength(selectedItems);
					}
					long freeDiskSpace = targetLocation.getUsableSpace();

					// A single check before starting; free space is not checked again during the
					// loop.
					if (freeDiskSpace >= requiredDiskSpace) {

						String artist = "";
						String album = "";
						String title = "";
						String sourceFileName = null;
						int currentItemNumber = 0;
						int counter = 0;
						int numberOfFilesCreated = 0;
						int numberOfSkippedFiles = 0;
						int numberOfErrorsOnCopying = 0;
						final int bufferSize = 1024;
						// One 1024-byte buffer is reused by FileUtils.copyFile for every file.
						byte[] buffer = new byte[bufferSize];
						File sourceFile = null;
						File copiedFile = null;
						File copiedFilePath = null;
						// yesall and noall remember an "all" answer from the overwrite dialog, so
						// the dialog is not shown again for later files.
						boolean yesall = false;
						boolean noall = false;
						Object overwriteDialogResult = null;
						Track currentTrack = null;

						// mhii links of images already saved, so tracks sharing one artwork entry
						// (e.g. a whole album) produce a single image.
						ArrayList<Integer> trackArtworkAlreadyWritten = new ArrayList<Integer>();

						if (this.fallbackArtistFolderName == null) {
							fallbackArtistFolderName = resources
									.getString("FALLBACK_ARTIST_FOLDER_NAME");
						}
						if (this.fallbackAlbumFolderName == null) {
							fallbackAlbumFolderName = resources
									.getString("FALLBACK_ALBUM_FOLDER_NAME");
						}

						FileProcessingProgressDialog fileProcessingProgressDialog = new FileProcessingProgressDialog(
								jakPod, "COPY_TO_HD");
						Thread progressThread = new Thread(
								fileProcessingProgressDialog);
						// The item count is set before the dialog thread starts, and
						// waitForVisibleWindow blocks until the dialog shows, so isAborted and
						// progress updates refer to a visible dialog.
						fileProcessingProgressDialog
								.setItemCount(selectedItems.size());
						progressThread.start();
						waitForVisibleWindow(fileProcessingProgressDialog);

						for (CheckableTreeNode currentTreeNode : selectedItems) {
							currentItemNumber++;
							// After an abort, the remaining nodes are only counted and nothing
							// more is copied.
							if (!fileProcessingProgressDialog.isAborted()) {
								fileProcessingProgressDialog
										.setCurrentItemNumber(currentItemNumber);
								if (currentTreeNode.getUserObject() instanceof ModelDataSet) {
									currentTrack = ((ModelDataSet) currentTreeNode
											.getUserObject()).getTrack();
								}
								// Resolves the track's iPod location string to a file below the
								// iPod root.
								sourceFile = new File(
										IPodUtils.getPathFromLocationDetail(
												currentTrack.getTrackLocation(),
												iPod.getIPodRoot(),
												iPod.isLocal()));

								if (sourceFile != null && sourceFile.canRead()) {
									// file can be read, continue copy
									counter++;
									sourceFileName = sourceFile.getName();
									// The target is the chosen folder plus the pattern-derived
									// path plus the source file's extension, e.g. "/music" +
									// "AC_DC/Back in Black/06 - Hells Bells" + ".mp3".
									copiedFile = new File(
											targetLocation.getPath()
													+ fileSeparator
													+ createTargetPathName(
															currentTrack,
															counter)
													+ sourceFileName
															.substring(sourceFileName
																	.lastIndexOf('.')));
									copiedFilePath = copiedFile.getParentFile();

									// An existing target needs the overwrite decision; in
									// artwork-only mode both branches are skipped and no track
									// file is touched.
									if (copiedFile.exists()
											&& !storeAlbumArtOnly) {
										copiedFile.getParentFile().mkdirs();
										fileProcessingProgressDialog
												.setProgressItemText(copiedFile
														.getName());

										if (!yesall && !noall) {
											Object[] duplicateFileMessageParams = { copiedFile };
											MessageFormat messageFormat = new MessageFormat(
													resources
															.getString("OVERWRITE_FILES_TEXT"));
											OverwriteTracksDialog overwriteTracksDialog = new OverwriteTracksDialog(
													jakPod,
													messageFormat
															.format(duplicateFileMessageParams),
													dialogType);
											overwriteDialogResult = overwriteTracksDialog
													.getReturnValue();

											// if use chose 'YESALL' or 'NOALL',
											// don't show dialog at following
											// items
											if (overwriteDialogResult
													.equals(resources
															.getString("OVERWRITE_BUTTON_YESALL_TEXT"))) {
												yesall = true;
											}
											if (overwriteDialogResult
													.equals(resources
															.getString("OVERWRITE_BUTTON_NOALL_TEXT"))) {
												noall = true;
											}
										}
										// Both continue statements move to the next node, so no
										// album art is saved for a track reached through the
										// overwrite dialog.
										if (yesall
												|| overwriteDialogResult
														.equals(resources
																.getString("OVERWRITE_BUTTON_YES_TEXT"))) {
											if (FileUtils.copyFile(sourceFile,
													copiedFile, buffer)) {
												numberOfFilesCreated++;
											} else {
												numberOfErrorsOnCopying++;
											}
											continue;
										} else if (noall
												|| overwriteDialogResult
														.equals(resources
																.getString("OVERWRITE_BUTTON_NO_TEXT"))) {
											numberOfSkippedFiles++;
											continue;
										}
									} else if (!storeAlbumArtOnly) {
										copiedFile.getParentFile().mkdirs();
										fileProcessingProgressDialog
												.setProgressItemText(copiedFile
														.getName());
										if (FileUtils.copyFile(sourceFile,
												copiedFile, buffer)) {
											numberOfFilesCreated++;
										} else {
											numberOfErrorsOnCopying++;
										}
									}

									if (storeAlbumArt
											&& !trackArtworkAlreadyWritten
													.contains(currentTrack
															.getMhiiLink())) {
										BufferedImage imageToStore = null;
										// Picks the artwork manager by database version: V2 first,
										// then V3, then the basic manager.
										if (iPod.isArtworkDBV2Supported()) {
											imageToStore = iPod
													.getArtworkDBV2Manager()
													.getBiggestImageForTrack(
															currentTrack);
										} else if (iPod
												.isArtworkDBV3Supported()) {
											imageToStore = iPod
													.getArtworkDBV3Manager()
													.getBiggestImageForTrack(
															currentTrack);
										} else {
											imageToStore = iPod
													.getArtworkDBManager()
													.getBiggestImageForTrack(
															currentTrack);
										}
										if (imageToStore != null) {
											String fileName = null;
											File imageFilePath = null;
											File imageFile = null;
											// store album art image to file path
											// if requested
											if (storeAlbumArtToAlbumFolder) {
												imageFilePath = new File(
														copiedFilePath
																+ fileSeparator);
											} else {
												if (storeAlbumArtToAlbumSubfolder) {
													imageFilePath = new File(
															copiedFilePath
																	+ fileSeparator
																	+ this.albumArtSubFolderName
																	+ fileSeparator);
												} else {
													// With the default "." (length 1), this falls
													// through to the track's folder.
													if (albumArtStoreLocation
															.length() > 1) {
														imageFilePath = new File(
																albumArtStoreLocation
																		+ fileSeparator);
													} else {
														imageFilePath = new File(
																copiedFilePath
																		+ fileSeparator);
													}
												}
											}
											if (!imageFilePath.exists()) {
												imageFilePath.mkdirs();
											}

											artist = currentTrack
													.getTrackArtist() != null ? createValidFileName(currentTrack
													.getTrackArtist())
													: "";
											album = currentTrack.getTrackAlbum() != null ? createValidFileName(currentTrack
													.getTrackAlbum())
													: "";
											title = currentTrack.getTrackTitle() != null ? createValidFileName(currentTrack
													.getTrackTitle())
													: "";

											// Fallback names are used only here, for image names;
											// an empty artist or album in the track path simply
											// drops that folder level.
											if (artist.equals("")) {
												artist = fallbackArtistFolderName;
											}
											if (album.equals("")) {
												album = fallbackAlbumFolderName;
											}

											fileName = getDefaultFileNameForImageToStore(
													imageToStore, artist, album);
											imageFile = new File(
													imageFilePath
															+ fileSeparator
															+ fileName + ".jpg");

											// Names that are already taken are extended in two
											// steps: base.jpg, then base_-_title.jpg, then
											// base_-_title_-_mhiiLink.jpg; the last name is used
											// even if it exists too.
											if (imageFile.exists()) {
												fileName += "_-_" + title;
												imageFile = new File(
														imageFilePath
																+ fileSeparator
																+ fileName
																+ ".jpg");
											}
											if (imageFile.exists()) {
												fileName += "_-_"
														+ currentTrack
																.getMhiiLink();
												imageFile = new File(
														imageFilePath
																+ fileSeparator
																+ fileName
																+ ".jpg");
											}
											fileProcessingProgressDialog
													.setProgressItemText(imageFile
															.getName());
											if (FileUtils
													.saveImageAsJPEGToFile(
															imageFile,
															imageToStore)) {
												// if saving the image succeeds,
												// remember its mhiiLink so the
												// same artwork is not written again
												trackArtworkAlreadyWritten
														.add(currentTrack
																.getMhiiLink());
											}
										}
									}
								}
							}
						}
						// Reached after the loop, even after an abort; the counters show how many
						// files were created, skipped or failed.
						jakPod.setSomethingUsefulWasDone(true);
						fileProcessingProgressDialog.dispose();
						if (disableAnnoyingMessageWindows == false) {
							Object[] messageParams = { selectedItems.size(),
									numberOfFilesCreated, numberOfSkippedFiles,
									numberOfErrorsOnCopying, };
							MessageFormat messageFormat = new MessageFormat(
									resources
											.getString("MB_COPY_FILES_TO_HARDDISK_SUMMARY_MESSAGE"));
							JOptionPane
									.showMessageDialog(
											jakPod,
											messageFormat.format(messageParams),
											resources
													.getString("MB_COPY_FILES_TO_HARDDISK_SUMMARY_TITLE"),
											JOptionPane.INFORMATION_MESSAGE);
						}
					} else {
						// Sizes are converted from bytes to whole megabytes by integer division,
						// e.g. 5,000,000 bytes shows as 4.
						Object[] lowDiskSpaceMessageParams = {
								freeDiskSpace / 1024 / 1024,
								requiredDiskSpace / 1024 / 1024 };
						MessageFormat messageFormat = new MessageFormat(
								resources.getString("MB_LESS_DISK_SPACE_MESSAGE"));
						JOptionPane.showMessageDialog(jakPod, messageFormat
								.format(lowDiskSpaceMessageParams),
								resources.getString("MB_LESS_DISK_SPACE_TITLE"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
			// Selected playlists are copied after the tracks by the playlist action; only when
			// there are none is the whole tree deselected here.
			if (selectedPlaylistNodes.size() > 0) {
				CopyPlaylistsToHarddiskAction.getInstance(jakPod)
						.copyPlaylistsToHarddisk(selectedPlaylistNodes);
			} else {
				// no playlists selected: deselect all nodes
				CheckableTreeNode rootNode = (CheckableTreeNode) iTunesDBDataModel
						.getRoot();
				// Clears the checked state of the root node and its descendants, so the next
				// action starts with no selection.
				rootNode.setSelected(false, true);
				jakPod.refreshView();
			}

			// Shown only when neither tracks nor playlists were checked; the iPod object fills the
			// message's placeholder.
			if (selectedItems.size() == 0 && selectedPlaylistNodes.size() == 0) {
				Object[] messageParams = { iPod };
				MessageFormat messageFormat = new MessageFormat(
						resources.getString("MB_NO_TRACKS_TO_COPY_MESSAGE"));
				JOptionPane
						.showMessageDialog(jakPod, messageFormat
								.format(messageParams), resources
								.getString("MB_NO_TRACKS_TO_COPY_TITLE"),
								JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			// if local not possible, write information message and do nothing
			JOptionPane.showMessageDialog(jakPod, resources
					.getString("MB_COPY_FROM_LOCAL_LIBRARY_NOT_POSSIBLE_TEXT"),
					resources
							.getString("MB_COPY_FROM_LOCAL_LIBRARY_NOT_POSSIBLE_TITLE"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Generates a default name for a bufferedImage by prefixing an user
	 * defined prefix (if activated and defined), the artist, the album and a
	 * concatenation of width and height of the image.
	 * 
	 * @param bufferedImage
	 *            The image to generate the filename from.
	 * @param artist
	 *            The artist to use in filename.
	 * @param album
	 *            The album to use in filename.
	 * @return default name for the buffered image.
	 */
	private String getDefaultFileNameForImageToStore(
			BufferedImage bufferedImage, String artist, String album) {
		// Example: with the prefix enabled and set to "cover", artist "AC_DC", album "Back in
		// Black" and a 300x300 image, the result is "cover_AC_DC_-_Back_in_Black_-_300x300".
		StringBuffer fileName = new StringBuffer();
		if (albumArtUseFileNamePrefix) {
			// A prefix that is blank after trimming is left out along with its underscore.
			if (!albumArtFileNamePrefix.trim().equals("")) {
				fileName.append(albumArtFileNamePrefix);
				fileName.append('_');
			}
		}
		fileName.append(artist);
		fileName.append('_');
		fileName.append('-');
		fileName.append('_');
		fileName.append(album);
		fileName.append('_');
		fileName.append('-');
		fileName.append('_');
		fileName.append(bufferedImage.getWidth());
		fileName.append('x');
		fileName.append(bufferedImage.getHeight());
		// The joined name is cleaned again and spaces become underscores; execute then adds "_-_"
		// suffixes and ".jpg" itself.
		return createValidFileName(fileName.toString()).replaceAll(" ", "_");
	}

	/**
	 * Replaces all chars being not valid filename chars with under scores or a
	 * user defined char.
	 * 
	 * @param text
	 *            Text to substitute invalid characters in.
	 * @return a valid filename without being a path.
	 */
	private String createValidFileName(String text) {
		// The identifier is a regular expression and the replacement follows replaceAll rules, so
		// a "$" or "\" in the replacement is treated specially.
		return text.replaceAll(this.invalidCharacterIdentifier,
				this.invalidCharacterReplacement);
	}

	/**
	 * Creates a target path name based on the track metadata
	 * 
	 * @param track
	 *            the track to take the metadata from
	 * @param counter
	 *            the running number substituted for the counter pattern
	 * @return the target path string
	 */
	private String createTargetPathName(Track track, int counter) {

		// Example: pattern "%A/%L/%N - %T" with artist "AC/DC", album "Back in Black", track 6 and
		// title "Hells Bells" becomes "AC_DC%FBack in Black%F06 - Hells Bells", and then
		// "AC_DC/Back in Black/06 - Hells Bells".
		String fileNameMatrix = this.fileNameSubstitutionPattern;
		ArrayList<String> filePath = new ArrayList<String>();
		StringBuilder fileName = new StringBuilder();
		// Formats follow the default locale: track 6 gives "06" and counter 1 gives "001".
		NumberFormat twoDigitsFormat = NumberFormat.getInstance();
		twoDigitsFormat.setMinimumIntegerDigits(2);
		NumberFormat threeDigitsFormat = NumberFormat.getInstance();
		threeDigitsFormat.setMinimumIntegerDigits(3);

		// all substitution patterns
		final String WINDOWS_FILE_SEPARATOR = "\\\\";
		final String UNIX_FILE_SEPARATOR = "/";
		final String FILE_SEPARATOR = "%F";
		final String TRACKNUMBER_IDENTIFIER = "%N";
		final String ARTIST_IDENTIFIER = "%A";
		final String ALBUM_IDENTIFIER = "%L";
		final String TITLE_IDENTIFIER = "%T";
		final String YEAR_IDENTIFIER = "%Y";
		final String GENRE_IDENTIFIER = "%G";
		final String COMPOSER_IDENTIFIER = "%O";
		final String COUNTER_IDENTIFIER = "%C";

		// current track metadata
		String trackNumber = createValidFileName(twoDigitsFormat.format(track
				.getTrackNumber()));
		String artist = track.getTrackArtist() != null ? createValidFileName(track
				.getTrackArtist())
				: "";
		String album = track.getTrackAlbum() != null ? createValidFileName(track
				.getTrackAlbum())
				: "";
		String title = track.getTrackTitle() != null ? createValidFileName(track
				.getTrackTitle())
				: "";
		// A year of 0 is treated as missing and substitutes an empty string.
		String year = track.getYear() == 0 ? ""
				: createValidFileName(Integer.toString(track.getYear()));
		String genre = track.getTrackGenre() == null ? ""
				: createValidFileName(track.getTrackGenre());
		String composer = track.getTrackComposer() != null ? createValidFileName(track
				.getTrackComposer())
				: "";
		String counterNumber = threeDigitsFormat.format(counter);

		// replace substitution patterns
		fileNameMatrix = fileNameMatrix.replaceAll(WINDOWS_FILE_SEPARATOR,
				FILE_SEPARATOR);
		fileNameMatrix = fileNameMatrix.replaceAll(UNIX_FILE_SEPARATOR,
				FILE_SEPARATOR);
		fileNameMatrix = fileNameMatrix.replaceAll(TRACKNUMBER_IDENTIFIER,
				trackNumber);
		// quoteReplacement keeps "$" or "\" in metadata from being read as group references by
		// replaceAll.
		fileNameMatrix = fileNameMatrix.replaceAll(ARTIST_IDENTIFIER, Matcher
				.quoteReplacement(artist));
		fileNameMatrix = fileNameMatrix.replaceAll(ALBUM_IDENTIFIER, Matcher
				.quoteReplacement(album));
		fileNameMatrix = fileNameMatrix.replaceAll(TITLE_IDENTIFIER, Matcher
				.quoteReplacement(title));
		fileNameMatrix = fileNameMatrix.replaceAll(YEAR_IDENTIFIER, year);
		fileNameMatrix = fileNameMatrix.replaceAll(GENRE_IDENTIFIER, Matcher
				.quoteReplacement(genre));
		fileNameMatrix = fileNameMatrix.replaceAll(COMPOSER_IDENTIFIER, Matcher
				.quoteReplacement(composer));
		fileNameMatrix = fileNameMatrix.replaceAll(COUNTER_IDENTIFIER,
				counterNumber);

		// replace all reserved chars
		fileNameMatrix = createValidFileName(fileNameMatrix);

		// split path works with special chars
		String[] pathTokenizer = fileNameMatrix.split(FILE_SEPARATOR);

		// delete empty path names
		for (String currentToken : pathTokenizer) {
			// Empty or blank parts, such as a missing artist, are dropped, so "%A/%L" with no
			// artist yields only the album folder.
			if (currentToken.trim().length() != 0) {
				filePath.add(currentToken.trim());
			}
		}

		// create the filename insertion all path information
		for (int i = 0; i < filePath.size() - 1; i++) {
			fileName
					.append(filePath.get(i) + fileSeparator);
		}
		fileName.append(filePath.get(filePath.size() - 1));

		return fileName.toString();
	}

	/**
	 * Helper to avoid thread races: waits until the window is visible.
	 * 
	 * @param progressWindow
	 *            the window to watch
	 */
	private void waitForVisibleWindow(JDialog progressWindow) {
		// Polls every 100 ms until the progress dialog, shown by its own thread, is visible; an
		// interrupt is printed and polling goes on.
		while (progressWindow.isVisible() == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
