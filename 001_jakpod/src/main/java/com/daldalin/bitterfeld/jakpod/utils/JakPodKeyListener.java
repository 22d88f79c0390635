/*
 * Turns key presses in the JakPod window into application commands, using one if-else chain tested
 * top to bottom so that only the first matching combination runs per key press. Most branches
 * either open an iPod drop-down, call a singleton action obtained through getInstance with the
 * JakPod, or call a manager of the active iPod, and then consume the event. The listener holds no
 * state of its own beyond the JakPod from construction. The active iPod, drop-down boxes and
 * playlist are read anew on every key press.
 */
package com.daldalin.bitterfeld.jakpod.utils;

import com.daldalin.bitterfeld.ipod.utils.HashUtils58;
import com.daldalin.bitterfeld.ipod.utils.HashUtils72;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.actions.AddFilesToLocalLibraryAction;
import com.daldalin.bitterfeld.jakpod.actions.AddMissingAlbumArtEntriesAction;
import com.daldalin.bitterfeld.jakpod.actions.CopyFilesToHarddiskAction;
import com.daldalin.bitterfeld.jakpod.actions.CopyFilesToIPodAction;
import com.daldalin.bitterfeld.jakpod.actions.DeleteSelectedFilesAction;
import com.daldalin.bitterfeld.jakpod.actions.SaveITunesDBAction;
import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.components.IPodDropDownBox;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class JakPodKeyListener extends KeyAdapter
{	
	/**
	 * Application window that every branch goes through to reach actions, drop-down boxes and the
	 * active iPod; set once in the constructor.
	 */
	private JakPod		jakPod;

	public JakPodKeyListener(JakPod jakPod)
	{
		this.jakPod = jakPod;
	}

	/**
	 * Only the key code and the Alt or Control flag are tested, and other held modifiers are not
	 * checked, so for example Shift+Ctrl+S still saves.
	 */
	@Override
	public void keyPressed(KeyEvent keyEvent)
	{
		// Alt+F1 and Alt+F2 focus the left or right iPod drop-down, open its list and make it the
		// active box, which later branches such as Ctrl+A read through getActiveIPodDropDownBox.
		if (keyEvent.getKeyCode() == KeyEvent.VK_F1 && keyEvent.isAltDown())
		{
			IPodDropDownBox leftIPodDropDownBox = jakPod.getLeftIPodDropDownBox();
			leftIPodDropDownBox.requestFocusInWindow();
			leftIPodDropDownBox.setPopupVisible(true);
			jakPod.setActiveIPodDropDownBox(leftIPodDropDownBox);
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_F2 && keyEvent.isAltDown())
		{
			IPodDropDownBox rightIPodDropDownBox = jakPod.getRightIPodDropDownBox();
			rightIPodDropDownBox.requestFocusInWindow();
			rightIPodDropDownBox.setPopupVisible(true);
			jakPod.setActiveIPodDropDownBox(rightIPodDropDownBox);
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_F2)
		{
			CopyFilesToHarddiskAction.getInstance(jakPod).copyFilesToHarddisk();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_F3)
		{
			AddFilesToLocalLibraryAction.getInstance(jakPod).addFilesToLocalLibrary();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_F5)
		{
			CopyFilesToIPodAction.getInstance(jakPod).copyFilesToIPod();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE || keyEvent.getKeyCode() == KeyEvent.VK_F8)
		{
			DeleteSelectedFilesAction.getInstance(jakPod).deleteSelectedFiles();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_W && keyEvent.isControlDown())
		{
			AddMissingAlbumArtEntriesAction.getInstance(jakPod).addMissingAlbumArtEntries();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_S && keyEvent.isControlDown())
		{
			SaveITunesDBAction.getInstance(jakPod).saveITunesDB();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_A && keyEvent.isControlDown())
		{
			// Ctrl+A toggles the whole tree of the active drop-down's selected model: a root that
			// is partly selected or unselected becomes selected, and only a fully selected root is
			// cleared; refreshView then repaints the new check states.
			CheckableTreeNode rootNode = (CheckableTreeNode) jakPod.getActiveIPodDropDownBox().getSelectedITunesDBDataModel()
					.getRoot();
			if (rootNode.isPartlySelected() || !rootNode.isSelected())
			{
				rootNode.setSelected(true, true);
			}
			else
			{
				rootNode.setSelected(false, true);
			}
			jakPod.refreshView();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_R && keyEvent.isControlDown())
		{
			jakPod.getActiveIPod().getIPodManager().addMissingEntriesToLibraryPlaylists();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_P && keyEvent.isControlDown())
		{
			// Shuffles the playlist currently selected in the active playlist drop-down by calling
			// the iTunesDB manager directly.
			jakPod.getActiveIPod().getITunesDBManager().shufflePlaylist(jakPod.getActivePlaylistDropdownBox().getSelectedPlaylist());
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_L && keyEvent.isControlDown())
		{
			// show the wait cursor
			jakPod.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// The wait cursor is set just before this call and reset right after it returns, both
			// within this handler.
			jakPod.getActiveIPod().getIPodManager().logTracksWithIdenticalDBID();
			keyEvent.consume();
			
			// Reset the cursor
			jakPod.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_D && keyEvent.isControlDown())
		{
			jakPod.getActiveIPod().getIPodManager().reorganizeDBIDs();
			keyEvent.consume();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_B && keyEvent.isControlDown())
		{
			// show the wait cursor
			jakPod.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			jakPod.getActiveIPod().getIPodManager().logAlbumsWithSameMhiiID();
			keyEvent.consume();
			
			// Reset the cursor
			jakPod.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_M && keyEvent.isControlDown())
		{
			// show the wait cursor
			jakPod.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			jakPod.getActiveIPod().getIPodManager().logAlbumsWithoutArtwork();
			keyEvent.consume();
			
			// Reset the cursor
			jakPod.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_Y && keyEvent.isControlDown())
		{
			// print the iTunesDB hashes of the active iPod
			String iTunesDBPath = jakPod.getActiveIPod().getITunesDBFolderName();
			String iTunesDBPathAndFilename = jakPod.getActiveIPod().getITunesDBFileName();
			String devicePath = jakPod.getActiveIPod().getDeviceFolderName();
			String fireWireGUID = jakPod.getActiveIPod().getIPodSysInfo().getFireWireGUID();
			
			// HashUtils72 is given the database folder, database file, device folder and GUID,
			// while HashUtils58 gets only the file and GUID; both hashes are printed as hex to
			// standard error.
			byte[] hash72 = HashUtils72.getITunesDBHash(iTunesDBPath, iTunesDBPathAndFilename, devicePath,
					fireWireGUID);
			byte[] hash58 = HashUtils58.getITunesDBHash(iTunesDBPathAndFilename, fireWireGUID);

			System.err.println("Hash58: " + com.daldalin.bitterfeld.ipod.utils.Utils.byteArrayToHexString(hash58));
			System.err.println("Hash72: " + com.daldalin.bitterfeld.ipod.utils.Utils.byteArrayToHexString(hash72));
		}
	}
}
