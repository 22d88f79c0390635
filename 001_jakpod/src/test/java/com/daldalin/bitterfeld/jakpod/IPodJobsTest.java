/*
 * Drives one JakPod window through the jobs an iPod pane offers: copying to disk, export, shuffle,
 * checking, pane keys and maintenance keys. Each test presses keys, picks menu items and answers
 * dialogs through Gui, then checks the files written, the messages shown and the iPod's model. The
 * window, its iPod tree and the path of the iPod's text database are built once in start and
 * shared by every test. So a test that changes a track title, a property or the checks puts it
 * back, or leaves the tree unchecked.
 */
package com.daldalin.bitterfeld.jakpod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.components.ModelDataSet;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs on an iPod from JakPod's window: copy to the hard disk, export, shuffle, checking, the
 * pane keys and the maintenance keys.
 */
class IPodJobsTest
{
	/**
	 * Static, so JUnit makes this folder once for the class; the iPod under mnt/IPOD and the copy
	 * and export targets all live in it.
	 */
	@TempDir
	static Path home;

	static JakPod jakPod;

	/**
	 * Tree of pane 1, which shows the iPod named IPOD; pane 0 shows the local library.
	 */
	static JTree tree;

	/**
	 * The iPod's database as text; tests read it to see what a job saved.
	 */
	static Path database;

	@BeforeAll
	static void start() throws Exception
	{
		// Lines are tab separated: a track line includes DBID, location, title, artist, album,
		// genre, track number, year, length in milliseconds and, last, the artwork link; a
		// playlist line has its name, a flag and its DBIDs in order. Hells Bells and Mr. Big share
		// DBID 2, two albums share artwork 7, and the master playlist IPOD lists only 1, 2 and 4;
		// the maintenance test counts on all three.
		jakPod = Gui.start(home,
				"track\t1\t:iPod_Control:Music:F00:AAAA.mp3\tBack in Black\tAC/DC\tBack in Black\tRock\tYoung\t6\t1980\t255000\t100\t7",
				"track\t2\t:iPod_Control:Music:F00:BBBB.mp3\tHells Bells\tAC/DC\tBack in Black\tRock\t\t1\t1980\t312000\t100\t0",
				"track\t2\t:iPod_Control:Music:F01:CCCC.mp3\tMr. Big\tFree\tFire and Water\tRock\t\t3\t0\t200000\t100\t7",
				"track\t4\t:iPod_Control:Music:F01:DDDD.mp3\tSong\tNobody\tEmpty\t\t\t0\t0\t1000\t100\t0",
				"playlist\tIPOD\tfalse\t1\t2\t4", "playlist\tParty\tfalse\t1\t4\t1\t4\t1\t4\t1\t4\t1\t4\t1\t4");
		tree = Gui.tree(jakPod, 1);
		database = home.resolve("mnt/IPOD/iPod_Control/iTunes/iTunesDB.txt");
	}

	@Test
	void copiesCheckedTracksWithArtAndCheckedPlaylistsToHarddisk() throws Exception
	{
		// AC/DC brings Hells Bells and Back in Black, Party adds Song (DBID 4) and repeats Back in
		// Black six times, so 3 distinct tracks are copied.
		Gui.check(tree, "AC/DC");
		Gui.check(tree, "Party");
		// a track without title metadata
		Track song = track("Song");
		// The job reads the shared Track, so Song's file below becomes "00 -.mp3": track number 0
		// and an empty title.
		song.setTrackTitle(null);
		// F2 copies the checked items to the folder picked in the chooser that follows.
		Gui.key(tree, 0, KeyEvent.VK_F2);
		Path target = home.resolve("copied");
		Gui.choose(target.toFile());
		assertEquals("3 tracks selected: 3 files copied, 0 skipped, 0 errors.", Gui.answer("OK"));
		// Waits until the playlist file names DDDD.mp3 before restoring the title and listing
		// files; in that list the slash in AC/DC has become an underscore, and unchecked Mr. Big
		// is absent.
		Gui.waitFor(() -> Gui.read(target.resolve("Party.m3u")).contains("DDDD.mp3"));
		song.setTrackTitle("Song");
		// The default pattern names the track number; artwork is stored once, in the album folder.
		assertEquals(List.of("AC_DC/Back in Black/01 - Hells Bells.mp3", "AC_DC/Back in Black/06 - Back in Black.mp3",
				"AC_DC/Back in Black/AC_DC_-_Back_in_Black_-_30x20.jpg", "Nobody/Empty/00 -.mp3", "Party.m3u"),
				files(target));
		// A finished copy unchecks the whole tree, so the next F2 finds nothing checked.
		assertFalse(((CheckableTreeNode) tree.getModel().getRoot()).isSelected());

		// nothing checked now
		Gui.key(tree, 0, KeyEvent.VK_F2);
		assertEquals("No tracks or playlists of IPOD are checked.", Gui.answer("OK"));
		// the local library is refused
		Gui.check(Gui.tree(jakPod, 0), "Local library");
		Gui.key(Gui.tree(jakPod, 0), 0, KeyEvent.VK_F2);
		assertEquals("The files of the local library are on the hard disk already.", Gui.answer("OK"));
	}

	@Test
	void namesCopiesByThePatternAndAsksBeforeOverwriting() throws Exception
	{
		// Going by the expected names, %G gives the genre, %Y the year, %C a three-digit running
		// count in copy order and %T the title, while %O gives Young for Back in Black and nothing
		// for Hells Bells, which leaves two spaces.
		jakPod.getJakPodProperties().setProperty("fileNameSubstitutionPattern", "%G/%Y/%C %O %T");
		Path target = home.resolve("patterned");
		// The first run copies into an empty folder and gets no question. The second finds both
		// files there and answers No to all, so both are skipped. A null first element means no
		// answer before the report.
		String[][] runs = { { null, "2 tracks selected: 2 files copied, 0 skipped, 0 errors." },
				{ "No to all", "2 tracks selected: 0 files copied, 2 skipped, 0 errors." } };
		for (String[] run : runs)
		{
			// Checked again each run because the copy unchecks the tree.
			Gui.check(tree, "AC/DC");
			Gui.key(tree, 0, KeyEvent.VK_F2);
			Gui.choose(target.toFile());
			if (run[0] != null)
			{
				Gui.answer(run[0]);
			}
			assertEquals(run[1], Gui.answer("OK"));
			// Waits until the copy has cleared the tree, so the next run's click checks AC/DC
			// rather than toggling it off.
			Gui.waitFor(() -> !((CheckableTreeNode) tree.getModel().getRoot()).isSelected());
		}
		// Removed so the other tests get the default pattern again.
		jakPod.getJakPodProperties().remove("fileNameSubstitutionPattern");
		assertEquals(List.of("Rock/1980/001  Hells Bells.mp3", "Rock/1980/002 Young Back in Black.mp3",
				"Rock/1980/AC_DC_-_Back_in_Black_-_30x20.jpg"), files(target));
	}

	/**
	 * Paths of the regular files at any depth, relative to folder and sorted, so the assertions
	 * don't depend on walk order.
	 */
	static List<String> files(Path folder) throws Exception
	{
		return Files.walk(folder).filter(Files::isRegularFile).map(file -> folder.relativize(file).toString()).sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Returns the Track held by the node with that title; changing it changes what the jobs read.
	 */
	static Track track(String title)
	{
		return ((ModelDataSet) Gui.node(tree, title).getUserObject()).getTrack();
	}

	@Test
	void exportsTheTracksBelowANodeAsM3uCsvAndText() throws Exception
	{
		// The expected paths are the colon locations turned into file paths under mnt/IPOD.
		String music = home + "/mnt/IPOD/iPod_Control/Music/F00/";
		Track bells = track("Hells Bells");
		// A comma and quotes test the CSV quoting: the field is wrapped in quotes and each inner
		// quote is doubled.
		bells.setTrackTitle("Hells Bells, \"Live\"");
		Track song = track("Song");
		song.setTrackTitle(null);
		// Each row gives the node to export from, the target file, whose extension picks the
		// format, and the exact text. In m3u, #EXTINF carries seconds: 312000 ms gives 312. Hells
		// Bells, track 1, precedes track 6. Empty's only track has no title, so its text export is
		// one empty line.
		String[][] formats = {
				{ "Back in Black", "e.m3u", "#EXTM3U\n#EXTINF:312,AC/DC - Hells Bells, \"Live\"\n" + music + "BBBB.mp3\n"
						+ "#EXTINF:255,AC/DC - Back in Black\n" + music + "AAAA.mp3\n" },
				{ "Back in Black", "e.csv", "Artist, Album, TrackNumber, Title, Location\nAC/DC, Back in Black, 1, "
						+ "\"Hells Bells, \"\"Live\"\"\", " + music + "BBBB.mp3\nAC/DC, Back in Black, 6, Back in Black, " + music
						+ "AAAA.mp3\n" },
				{ "Back in Black", "e.txt", "Hells Bells, \"Live\"\nBack in Black\n" }, { "Empty", "n.txt", "\n" } };
		for (String[] format : formats)
		{
			Gui.menu(tree, format[0], "Export");
			Gui.choose(home.resolve(format[1]).toFile());
			// Waits for the exact content, so a half-written file keeps the loop waiting instead
			// of failing it.
			Gui.waitFor(() -> Gui.read(home.resolve(format[1])).equals(format[2]));
		}
		// Restores the shared titles for the other tests.
		bells.setTrackTitle("Hells Bells");
		song.setTrackTitle("Song");
	}

	@Test
	void shufflesAPlaylistFromTheMenuAndTheActiveBoxWithCtrlP() throws Exception
	{
		// A change in this text shows that the shuffle has been saved.
		String before = Gui.read(database);
		Gui.menu(tree, "Party", "Shuffle Playlist");
		Gui.waitFor(() -> !Gui.read(database).equals(before));
		Gui.waitForNoDialog();
		String party = Gui.read(database).lines().filter(line -> line.startsWith("playlist\tParty")).findFirst().get();
		// Split on tabs, the line is playlist, Party, the flag, then the 12 DBIDs at indexes 3 to
		// 14.
		List<String> ids = Arrays.asList(party.split("\t")).subList(3, 15);
		assertNotEquals(List.of("1", "4", "1", "4", "1", "4", "1", "4", "1", "4", "1", "4"), ids);
		// Six 1s among twelve show the shuffle only reorders the entries.
		assertEquals(6, Collections.frequency(ids, "1"));

		IPod iPod = jakPod.getActiveIPod();
		// Index 1 of the active playlist box is Party; index 0 is the master playlist.
		jakPod.getActivePlaylistDropdownBox().setSelectedIndex(1);
		// Copied so that the comparison keeps the old order even if the playlist's own list is
		// reordered in place.
		List<Track> order = new ArrayList<Track>(iPod.getITunesDBManager().getPlaylists().get(1).getTracks());
		Gui.key(tree, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_P);
		Gui.waitFor(() -> !order.equals(iPod.getITunesDBManager().getPlaylists().get(1).getTracks()));
	}

	@Test
	void checksNodesWithTheirChildrenAndParentsAndAllWithCtrlA() throws Exception
	{
		CheckableTreeNode root = (CheckableTreeNode) tree.getModel().getRoot();
		// One of AC/DC's two tracks checked leaves AC/DC and the root partly checked.
		Gui.check(tree, "Hells Bells");
		assertTrue(Gui.node(tree, "AC/DC").isPartlySelected() && root.isPartlySelected());
		Gui.check(tree, "Back in Black");
		assertTrue(Gui.node(tree, "AC/DC").isSelected() && !Gui.node(tree, "AC/DC").isPartlySelected());
		// Clicking a fully checked node unchecks it and its children, and the root follows.
		Gui.check(tree, "AC/DC");
		assertFalse(root.isSelected() || Gui.node(tree, "Hells Bells").isSelected());

		// Ctrl+A toggles: the first press checks the whole tree, the second clears it, so the test
		// ends with nothing checked.
		Gui.key(tree, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A);
		assertTrue(root.isSelected() && !root.isPartlySelected() && Gui.node(tree, "Song").isSelected());
		Gui.key(tree, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A);
		assertFalse(root.isSelected() || Gui.node(tree, "Song").isSelected());
	}

	@Test
	void choosesTheLeftOrRightBoxWithAltF1AndAltF2() throws Exception
	{
		// Alt+F1 makes the left box, holding the local library, active.
		Gui.key(tree, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_F1);
		assertSame(jakPod.getLeftIPodDropDownBox(), jakPod.getActiveIPodDropDownBox());
		assertTrue(jakPod.getActiveIPod().isLocal());
		// Alt+F2 leaves the iPod on the right active, which the other tests use as the active
		// iPod.
		Gui.key(tree, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_F2);
		assertSame(jakPod.getRightIPodDropDownBox(), jakPod.getActiveIPodDropDownBox());
		assertSame(jakPod.getLeftIPodDropDownBox(), jakPod.getInactiveIPodDropDownBox());
	}

	@Test
	void runsTheMaintenanceKeysOnTheActiveIPod() throws Exception
	{
		// Clicked twice, Song ends unchecked.
		Gui.check(tree, "Song");
		Gui.check(tree, "Song");
		IPod iPod = jakPod.getActiveIPod();
		// The keys report on System.err, so it is swapped for a buffer; the finally restores it
		// even when a key throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try
		{
			for (int key : new int[] { KeyEvent.VK_L, KeyEvent.VK_B, KeyEvent.VK_M, KeyEvent.VK_Y, KeyEvent.VK_R,
					KeyEvent.VK_D })
			{
				Gui.key(tree, InputEvent.CTRL_DOWN_MASK, key);
			}
		}
		finally
		{
			System.setErr(err);
		}
		// From start's data: duplicate DBID 2, artwork 7 shared by two albums, and Empty with
		// artwork link 0.
		assertEquals(List.of("Tracks with DBID 2: [Hells Bells, Mr. Big]",
				"Artwork 7 used by albums: [AC/DC - Back in Black, Free - Fire and Water]",
				"Album without artwork: Nobody - Empty"), log.toString().lines().limit(3).collect(Collectors.toList()));
		// Two hex hashes of 40 and 64 digits end the log; (?s) lets .* span the earlier lines.
		assertTrue(log.toString().matches("(?s).*Hash58: [0-9a-f]{40}\nHash72: [0-9a-f]{64}\n"));
		// The master playlist, which started with 1, 2 and 4, now holds all four tracks, and the
		// DBIDs are renumbered 1 to 4, so the duplicate 2 is gone.
		List<Track> master = iPod.getITunesDBManager().getPlaylists().get(0).getTracks();
		assertTrue(master.size() == 4 && master.containsAll(iPod.getITunesDBManager().getTracks()));
		assertEquals(List.of(1L, 2L, 3L, 4L), iPod.getITunesDBManager().getTracks().stream().map(Track::getDBID)
				.collect(Collectors.toList()));
	}
}
