/*
 * Drives a second JakPod window through jobs that change data: adding a music folder to the local
 * library, copying it to the iPod, deleting tracks, filling in album art, editing properties and
 * making playlists. The window, the iPod tree of pane 1 and the database path are created once in
 * start and shared by all tests. Tracks are looked up by title in the right box's iPod, so a test
 * sees what earlier tests changed. Results are checked in the model, the database text and the
 * files under mnt/IPOD.
 */
package com.daldalin.bitterfeld.jakpod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldalin.bitterfeld.ipod.itunesdbdata.Playlist;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.jakpod.components.ui.TrackPropertiesDialog;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs that change the local library or an iPod, from JakPod's window.
 */
class LibraryJobsTest
{
	@TempDir
	static Path home;

	static JakPod jakPod;

	static JTree tree;

	static Path database;

	@BeforeAll
	static void start() throws Exception
	{
		// Band's two tracks on album First have artwork links 7 and 0, which the album art test
		// relies on; Mix holds DBIDs 3 then 1.
		jakPod = Gui.start(home, "track\t1\t:iPod_Control:Music:F00:AAAA.mp3\tOne\tBand\tFirst\t\t\t1\t0\t1000\t100\t7",
				"track\t2\t:iPod_Control:Music:F00:BBBB.mp3\tTwo\tBand\tFirst\t\t\t2\t0\t1000\t100\t0",
				"track\t3\t:iPod_Control:Music:F01:CCCC.mp3\tThree\tSolo\tAlone\t\t\t1\t0\t1000\t100\t0",
				"playlist\tIPOD\tfalse\t1\t2\t3", "playlist\tMix\tfalse\t3\t1");
		tree = Gui.tree(jakPod, 1);
		database = home.resolve("mnt/IPOD/iPod_Control/iTunes/iTunesDB.txt");
	}

	/**
	 * Read anew on each call, so it reflects added and deleted tracks.
	 */
	static List<Track> tracks()
	{
		return jakPod.getRightIPodDropDownBox().getSelectedIPod().getITunesDBManager().getTracks();
	}

	static Track track(String title)
	{
		// The first track with exactly that title; get throws when none matches, failing the test.
		return tracks().stream().filter(track -> track.getTrackTitle().equals(title)).findFirst().get();
	}

	@Test
	void addsFilesToTheLocalLibraryThenCopiesThemToTheIPod() throws Exception
	{
		Path music = home.resolve("music");
		Files.createDirectories(music.resolve("sub"));
		// Two copies of the test MP3, one in a subfolder with an upper-case extension; the text
		// file and the fake MP3 test what the scan skips.
		Files.copy(getClass().getResourceAsStream("/test.mp3"), music.resolve("a.mp3"));
		Files.copy(getClass().getResourceAsStream("/test.mp3"), music.resolve("sub/b.MP3"));
		Files.writeString(music.resolve("readme.txt"), "no audio");
		Files.writeString(music.resolve("sub/broken.mp3"), "no audio either");
		JTree libraryTree = Gui.tree(jakPod, 0);
		Gui.key(libraryTree, 0, KeyEvent.VK_F3);
		Gui.choose(music.toFile());
		// By the report, readme.txt is not counted, while broken.mp3 is found but unreadable: 3
		// found, 2 added.
		assertEquals("3 files found: 2 added, 1 not readable.", Gui.answer("OK"));
		String library = Gui.read(home.resolve("library/iPod_Control/iTunes/iTunesDB.txt"));
		// The library stores absolute file paths and the title and artist read from the files'
		// tags.
		assertTrue(library.contains("\t" + music.resolve("a.mp3") + "\tMp3 Title\tMp3 Artist\t"), library);
		assertTrue(library.contains("\t" + music.resolve("sub/b.MP3") + "\tMp3 Title\t"), library);

		// the local library as target is refused
		Gui.check(tree, "Band");
		// F5 copies to the other pane; with the library there it is refused, and Band is unchecked
		// again afterwards.
		Gui.key(tree, 0, KeyEvent.VK_F5);
		assertEquals("Choose another iPod, not the local library, in the other pane.", Gui.answer("OK"));
		Gui.check(tree, "Band");

		Gui.check(libraryTree, "Local library");
		// From the library pane the target is the iPod, and both added files are copied.
		Gui.key(libraryTree, 0, KeyEvent.VK_F5);
		assertEquals("2 tracks selected: 2 files copied, 0 errors.", Gui.answer("OK"));
		List<Track> copied = tracks().stream().filter(track -> track.getTrackTitle().equals("Mp3 Title"))
				.collect(Collectors.toList());
		assertEquals(2, copied.size());
		for (Track track : copied)
		{
			// Each copy gets a colon location in a two-digit F folder, keeping its extension's
			// case.
			assertTrue(track.getTrackLocation().matches(":iPod_Control:Music:F\\d\\d:[0-9A-Z]+\\.(mp3|MP3)"));
			// Both copies come from one resource, so each file on the iPod must have a.mp3's size.
			assertEquals(Files.size(music.resolve("a.mp3")), Files.size(home.resolve("mnt/IPOD"
					+ track.getTrackLocation().replace(':', '/'))));
		}
		// Splitting on the title field gives one piece more than it occurs, so 2 lines carry it.
		assertEquals(2, Gui.read(database).split("\tMp3 Title\t").length - 1);
		// The copies join the master playlist at index 0.
		assertTrue(jakPod.getRightIPodDropDownBox().getSelectedIPod().getITunesDBManager().getPlaylists().get(0)
				.getTracks().containsAll(copied));
	}

	@Test
	void deletesCheckedTracksAfterAYes() throws Exception
	{
		Gui.key(tree, 0, KeyEvent.VK_DELETE);
		assertEquals("No tracks are checked.", Gui.answer("OK"));
		Gui.check(tree, "Three");
		// F8 asks the same question as Delete; No keeps the track.
		Gui.key(tree, 0, KeyEvent.VK_F8);
		assertEquals("Delete 1 tracks from IPOD?", Gui.answer("No"));
		assertTrue(tracks().contains(track("Three")));
		Gui.key(tree, 0, KeyEvent.VK_DELETE);
		Gui.answer("Yes");
		// Waits until the saved database no longer names Three.
		Gui.waitFor(() -> !Gui.read(database).contains("Three"));
		Gui.waitForNoDialog();
		// The track's file goes with it, and Mix, which held 3 then 1, keeps only DBID 1.
		assertFalse(Files.exists(home.resolve("mnt/IPOD/iPod_Control/Music/F01/CCCC.mp3")));
		assertEquals(List.of(1L), jakPod.getRightIPodDropDownBox().getSelectedIPod().getITunesDBManager()
				.getPlaylists().get(1).getTracks().stream().map(Track::getDBID).collect(Collectors.toList()));
	}

	@Test
	void addsMissingAlbumArtEntriesFromTheSameAlbum() throws Exception
	{
		// Clicked twice, Band ends unchecked, and Ctrl+W still fills in the link.
		Gui.check(tree, "Band");
		Gui.check(tree, "Band");
		Gui.key(tree, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_W);
		assertEquals("1 album art entries added.", Gui.answer("OK"));
		// Two, on the same album as One, takes One's artwork link 7, and its saved line ends with
		// it.
		assertEquals(7, track("Two").getMhiiLink());
		assertTrue(Gui.read(database).lines().anyMatch(line -> line.contains("\tTwo\t") && line.endsWith("\t7")));
	}

	@Test
	void editsOneTrackWithNextAndManyTracksAtOnce() throws Exception
	{
		Gui.menu(tree, "One", "Properties");
		JDialog dialog = Gui.waitForDialog(TrackPropertiesDialog.class);
		// Found in order; by the assertions, index 0 is the title, 4 the composer, 5 the year and
		// 6 the track number.
		List<JTextField> fields = Gui.find(dialog, JTextField.class);
		// Swing components are read and changed on the event thread, hence invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("One", fields.get(0).getText());
			fields.get(0).setText("Uno");
			// Next keeps the title typed for One, found later as Uno, and loads Two.
			Gui.click(dialog, "Next");
			assertEquals("Two", fields.get(0).getText());
			fields.get(5).setText("1999");
			// A track number that doesn't parse is not taken, so Two keeps 2.
			fields.get(6).setText("not a number");
			Gui.click(dialog, "OK");
		});
		assertEquals(List.of(1999, 2), List.of(track("Two").getYear(), track("Two").getTrackNumber()));
		assertEquals("Band", track("Uno").getTrackArtist());

		// Properties on the album edits both its tracks; only the composer is typed, and Two keeps
		// the year set before.
		Gui.menu(tree, "First", "Properties");
		JDialog manyDialog = Gui.waitForDialog(TrackPropertiesDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			Gui.find(manyDialog, JTextField.class).get(4).setText("Composer");
			Gui.click(manyDialog, "OK");
		});
		assertEquals(List.of("Composer", "Composer"), List.of(track("Uno").getTrackComposer(), track("Two")
				.getTrackComposer()));
		assertEquals(1999, track("Two").getYear());
	}

	@Test
	void createsAPlaylistOfTheCheckedTracksAndSavesIt() throws Exception
	{
		// First's tracks, DBIDs 1 and 2, fill the new playlist.
		Gui.check(tree, "First");
		Gui.menu(tree, "IPOD", "New Playlist");
		// A name of one space is refused.
		Gui.answer("OK", " ");
		assertEquals("A playlist needs a name.", Gui.answer("OK"));
		Gui.menu(tree, "IPOD", "New Playlist");
		Gui.answer("OK", "Fresh");
		// The box then counts IPOD, Mix and Fresh.
		Gui.waitFor(() -> jakPod.getActivePlaylistDropdownBox().getItemCount() == 3);
		Playlist fresh = jakPod.getActiveIPod().getITunesDBManager().getPlaylists().get(2);
		assertEquals("Fresh", fresh.getName());
		assertEquals(List.of(1L, 2L), fresh.getTracks().stream().map(Track::getDBID).collect(Collectors.toList()));
		// The playlist lives only in the model until Ctrl+S saves it as a line listing its DBIDs.
		assertFalse(Gui.read(database).contains("Fresh"));
		Gui.key(tree, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_S);
		Gui.waitFor(() -> Gui.read(database).contains("playlist\tFresh\tfalse\t1\t2\n"));
		Gui.waitForNoDialog();
	}
}
