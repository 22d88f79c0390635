package com.daldalin.bitterfeld.jakpod.components.ui;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Playlist;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.actions.CreateNewPlaylistAction;
import com.daldalin.bitterfeld.jakpod.actions.ExportTracksToFileAction;
import com.daldalin.bitterfeld.jakpod.actions.ShufflePlaylistAction;
import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.components.ITunesDBDataModel;
import com.daldalin.bitterfeld.jakpod.components.ModelDataSet;
import com.daldalin.bitterfeld.jakpod.components.PlaylistWrapper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * ContextMenu is the context menu in the tree view.
 * This class also creates action listeners for the various
 * menu items (e.g. "Properties", "New Playlist")
 * 
 */
public class ContextMenu extends JPopupMenu
{
	private static final long				serialVersionUID		= -8255001737572267432L;

	private JMenuItem						propertiesMenuItem;
	private JMenuItem						newPlaylistMenuItem;
	private JMenuItem						exportToFileMenuItem;
	private JMenuItem						shufflePlaylistMenuItem;

	private JakPod							jakPod;
	private ITunesDBDataModel				iTunesDBDataModel;
	boolean									singleEditMode			= false;
	private CheckableTreeNode				clickedNode;

	/**
	 * Creates a new ContextMenu
	 * 
	 * @param ipod
	 *            the iPod model
	 * @param jakPod
	 *            the jakPod application
	 * @param iTunesDBDataModel
	 *            the iTunesDB
	 */
	public ContextMenu(IPod ipod, JakPod jakPod, ITunesDBDataModel iTunesDBDataModel)
	{
		// The menu items and their listeners are built once here; setClickedNode re-adds the same
		// instances on every click.
		this.jakPod = jakPod;
		this.iTunesDBDataModel = iTunesDBDataModel;
		propertiesMenuItem = new JMenuItem(jakPod.getResources().getString("PROPERTIES"));
		propertiesMenuItem.addActionListener(new PropertiesActionListener());

		newPlaylistMenuItem = new JMenuItem(jakPod.getResources().getString("NEW_PLAYLIST"));
		newPlaylistMenuItem.addActionListener(new NewPlaylistActionListener());

		exportToFileMenuItem = new JMenuItem(jakPod.getResources().getString("EXPORT"));
		exportToFileMenuItem.addActionListener(new ExportToFileActionListener());

		shufflePlaylistMenuItem = new JMenuItem(jakPod.getResources().getString("SHUFFLE_PLAYLIST"));
		shufflePlaylistMenuItem.addActionListener(new ShufflePlaylistActionListener());
	}

	/**
	 * @param clickedNode
	 *            the clicked node
	 */
	public void setClickedNode(CheckableTreeNode clickedNode)
	{
		// The item instances are reused, so clearing first keeps items from the previous click out
		// of the menu. A node type not listed below leaves the menu empty.
		this.removeAll();
		this.clickedNode = clickedNode;

		// choose the menu items by the type of the clicked node
		if (clickedNode.getNodeType() == CheckableTreeNode.NODETYPE_TITLE
				|| clickedNode.getNodeType() == CheckableTreeNode.NODETYPE_PLAYLISTELEMENT)
		{
			// Titles and playlist elements open the dialog for a single track.
			singleEditMode = true;
			this.add(propertiesMenuItem);
		}
		else if (clickedNode.getNodeType() == CheckableTreeNode.NODETYPE_PLAYLISTS
				|| clickedNode.getNodeType() == CheckableTreeNode.NODETYPE_ROOT)
		{
			this.add(newPlaylistMenuItem);
			this.add(exportToFileMenuItem);
		}
		
		else if (clickedNode.getNodeType() == CheckableTreeNode.NODETYPE_PLAYLIST)
		{
			this.add(exportToFileMenuItem);
			if (clickedNode.getNodeType() != CheckableTreeNode.NODETYPE_ROOT)
				this.add(shufflePlaylistMenuItem);
		}
		else
		{
			if (clickedNode.getNodeType() == CheckableTreeNode.NODETYPE_ALBUM
					|| clickedNode.getNodeType() == CheckableTreeNode.NODETYPE_ARTIST)
			{
				// Albums and artists open the dialog for all tracks found below the node together.
				singleEditMode = false;
				this.add(propertiesMenuItem);
				this.add(exportToFileMenuItem);
			}
		}
	}

	/**
	 * PropertiesActionListener is the action listener for the
	 * "Properties" menu item.
	 * 
	 */
	class PropertiesActionListener extends AbstractAction
	{
		private static final long	serialVersionUID	= 5207131837681447612L;

		public void actionPerformed(ActionEvent e)
		{
			// In single edit mode this list stays empty. The dialog is then driven by the iterator
			// over the whole model instead.
			ArrayList<ModelDataSet> trackList = new ArrayList<ModelDataSet>();
			ListIterator<ModelDataSet> trackListIterator = trackList.listIterator();

			if (singleEditMode)
			{
				ModelDataSet selectedModelDataSet = (ModelDataSet) clickedNode.getUserObject();
				
				ArrayList<ModelDataSet> modelDatas = iTunesDBDataModel.getModelData();
				// The iterator starts at the clicked track, so that track must be in the model
				// data. Otherwise indexOf gives -1 and listIterator throws
				// IndexOutOfBoundsException.
				trackListIterator = modelDatas.listIterator(modelDatas.indexOf(selectedModelDataSet));
			}
			else
			{
				trackList = clickedNode.getAllChildrenRecursive();
				trackListIterator = trackList.listIterator();
			}

			// create the properties dialog box
			new TrackPropertiesDialog(jakPod, trackListIterator, singleEditMode, trackList);
		}
	}

	/**
	 * NewPlaylistActionListener is the action listener for the
	 * "New Playlist" menu item.
	 * 
	 */
	class NewPlaylistActionListener extends AbstractAction
	{
		private static final long	serialVersionUID	= -2439124005621105192L;

		public void actionPerformed(ActionEvent e)
		{
			// Acts on the iPod that is active when the item is clicked.
			CreateNewPlaylistAction.getInstance(jakPod).createNewPlaylist(jakPod.getActiveIPod());
		}
	}

	/**
	 * ExportToFileActionListener is the action listener for the
	 * "Export" menu item.
	 * 
	 */
	class ExportToFileActionListener extends AbstractAction
	{
		private static final long	serialVersionUID	= -4009660234656212525L;

		public void actionPerformed(ActionEvent e)
		{
			// Exports every track below the clicked node, using the node's display text as the
			// name.
			ArrayList<ModelDataSet> trackList = clickedNode.getAllChildrenRecursive();
			String clickedNodeName = clickedNode.toString();

			ExportTracksToFileAction exportTracksToFileAction = new ExportTracksToFileAction(jakPod, trackList,
					clickedNodeName);
			exportTracksToFileAction.exportTracksToFile();
		}
	}

	/**
	 * ShufflePlaylistActionListener is the action listener for the
	 * "Shuffle Playlist" menu item.
	 * 
	 */
	class ShufflePlaylistActionListener extends AbstractAction
	{
		private static final long	serialVersionUID	= 4806411817431901203L;

		public void actionPerformed(ActionEvent e)
		{
			// Only non-dynamic playlists are shuffled. For any other node the click does nothing.
			if (clickedNode.getUserObject() instanceof PlaylistWrapper
					&& !((PlaylistWrapper) clickedNode.getUserObject()).isDynamic())
			{
				Playlist playlist = ((PlaylistWrapper) clickedNode.getUserObject()).getPlaylist();
				ShufflePlaylistAction shufflePlaylistAction = new ShufflePlaylistAction(jakPod, iTunesDBDataModel,
						playlist);
				shufflePlaylistAction.shufflePlaylist();
			}
		}
	}
}
