package com.daldalin.bitterfeld.jakpod;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.components.IPodDropDownBox;
import com.daldalin.bitterfeld.jakpod.components.PlaylistDropDownBox;
import com.daldalin.bitterfeld.jakpod.utils.FileUtils;
import com.daldalin.bitterfeld.jakpod.utils.JakPodKeyListener;
import com.daldalin.bitterfeld.jakpod.utils.JakPodProperties;
import com.daldalin.bitterfeld.jakpod.utils.UpdateChecker;
import com.daldalin.bitterfeld.jakpod.utils.UpdateInformation;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

/**
 * JakPod's window: two panes, left and right, each with a box of the iPods (the local library
 * among them), a box of the chosen iPod's playlists and the chosen iPod's tree of check boxes.
 * The pane last used is the active one.
 */
public class JakPod extends JFrame
{
	private static final long			serialVersionUID		= -2893496717151547066L;

	/** The version of this program, compared with the one the update address publishes. */
	public static final String			VERSION					= "1.0";

	private JakPodProperties			jakPodProperties		= new JakPodProperties();
	private ResourceBundle				resources				= ResourceBundle
																		.getBundle("com.daldalin.bitterfeld.jakpod.JakPodResources");
	private IPod						localLibrary;
	private IPodDropDownBox[]			iPodDropDownBoxes		= new IPodDropDownBox[2];
	private PlaylistDropDownBox[]		playlistDropDownBoxes	= new PlaylistDropDownBox[2];
	private JTree[]						trees					= new JTree[2];
	private int							activeSide				= 0;
	private boolean						somethingUsefulWasDone	= false;

	/**
	 * Creates the window with the local library in the left pane and the first iPod found, if
	 * any, in the right one.
	 */
	public JakPod()
	{
		super("JakPod " + VERSION);
		List<IPod> iPods = findIPods();
		JakPodKeyListener keyListener = new JakPodKeyListener(this);
		JPanel panes = new JPanel(new GridLayout(1, 2, 5, 0));
		panes.add(createPane(0, iPods, keyListener));
		panes.add(createPane(1, iPods, keyListener));
		iPodDropDownBoxes[1].setSelectedIndex(iPods.size() > 1 ? 1 : 0);
		add(panes);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				jakPodProperties.store();
				System.exit(0);
			}
		});
		setSize(900, 600);
	}

	/**
	 * Starts JakPod and checks for a newer version.
	 * 
	 * @param args
	 *            not used
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() -> {
			JakPod jakPod = new JakPod();
			jakPod.setVisible(true);
			new Thread(jakPod::checkForUpdate).start();
		});
	}

	/**
	 * Tells of a newer version, if the update address publishes one. A failed check is only
	 * logged by the update checker.
	 */
	private void checkForUpdate()
	{
		UpdateInformation updateInformation = new UpdateChecker().isUpdateAvailable(VERSION);
		if (updateInformation != null)
		{
			JOptionPane.showMessageDialog(this, MessageFormat.format(resources.getString("MB_UPDATE_AVAILABLE_MESSAGE"),
					updateInformation.getVersionDisplayName(), updateInformation.getUpdateURI()), resources
					.getString("MB_UPDATE_AVAILABLE_TITLE"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * The local library, then each folder holding iPod_Control directly under a mount point.
	 */
	private List<IPod> findIPods()
	{
		List<IPod> iPods = new ArrayList<IPod>();
		localLibrary = new IPod(FileUtils.replaceTildeWithUserHome(jakPodProperties.getProperty(
				"localLibraryLocation", "~/.jakpod/library")), true);
		iPods.add(localLibrary);
		for (String mountPoint : jakPodProperties.getProperty("mountPoints", "/media,/Volumes,/mnt").split(","))
		{
			File[] folders = new File(mountPoint.trim()).listFiles();
			if (folders != null)
			{
				Arrays.sort(folders);
				for (File folder : folders)
				{
					if (new File(folder, "iPod_Control").isDirectory())
					{
						iPods.add(new IPod(folder.getPath(), false));
					}
				}
			}
		}
		return iPods;
	}

	private JPanel createPane(int side, List<IPod> iPods, JakPodKeyListener keyListener)
	{
		IPodDropDownBox iPodDropDownBox = new IPodDropDownBox(this, iPods);
		PlaylistDropDownBox playlistDropDownBox = new PlaylistDropDownBox();
		JTree tree = new JTree(iPodDropDownBox.getSelectedITunesDBDataModel());
		iPodDropDownBoxes[side] = iPodDropDownBox;
		playlistDropDownBoxes[side] = playlistDropDownBox;
		trees[side] = tree;

		// A partly checked node shows a grey check.
		JCheckBox checkBox = new JCheckBox();
		tree.setCellRenderer((currentTree, value, selected, expanded, leaf, row, hasFocus) -> {
			CheckableTreeNode node = (CheckableTreeNode) value;
			checkBox.setText(node.toString());
			checkBox.setSelected(node.isSelected());
			checkBox.setEnabled(!node.isPartlySelected());
			return checkBox;
		});
		tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent event)
			{
				setActiveIPodDropDownBox(iPodDropDownBox);
				TreePath path = tree.getPathForLocation(event.getX(), event.getY());
				if (path == null)
				{
					return;
				}
				CheckableTreeNode node = (CheckableTreeNode) path.getLastPathComponent();
				Rectangle bounds = tree.getPathBounds(path);
				if (SwingUtilities.isRightMouseButton(event))
				{
					node.getContextMenu().setClickedNode(node);
					node.getContextMenu().show(tree, event.getX(), event.getY());
				}
				else if (event.getX() < bounds.x + bounds.height)
				{
					// the box is as wide as the row is high
					node.setSelected(!node.isSelected() || node.isPartlySelected(), true);
					node.refreshParents();
					tree.repaint();
				}
			}
		});
		// opening one of the pane's boxes makes the pane the active one
		PopupMenuListener activator = new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event)
			{
				setActiveIPodDropDownBox(iPodDropDownBox);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
			{
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent event)
			{
			}
		};
		iPodDropDownBox.addActionListener(event -> showSelectedIPod(side));
		iPodDropDownBox.addPopupMenuListener(activator);
		playlistDropDownBox.addPopupMenuListener(activator);
		iPodDropDownBox.addKeyListener(keyListener);
		playlistDropDownBox.addKeyListener(keyListener);
		tree.addKeyListener(keyListener);
		showSelectedIPod(side);

		JPanel boxes = new JPanel(new GridLayout(1, 2));
		boxes.add(iPodDropDownBox);
		boxes.add(playlistDropDownBox);
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(boxes, BorderLayout.NORTH);
		pane.add(new JScrollPane(tree), BorderLayout.CENTER);
		return pane;
	}

	/**
	 * Shows the model of the iPod chosen in a pane and loads its playlists.
	 */
	private void showSelectedIPod(int side)
	{
		trees[side].setModel(iPodDropDownBoxes[side].getSelectedITunesDBDataModel());
		playlistDropDownBoxes[side].getModel().setPlaylists(
				iPodDropDownBoxes[side].getSelectedIPod().getITunesDBManager().getPlaylists());
	}

	/**
	 * @return the settings
	 */
	public JakPodProperties getJakPodProperties()
	{
		return jakPodProperties;
	}

	/**
	 * @return the texts
	 */
	public ResourceBundle getResources()
	{
		return resources;
	}

	/**
	 * @return the local library
	 */
	public IPod getLocalLibrary()
	{
		return localLibrary;
	}

	/**
	 * @return the iPod box of the active pane
	 */
	public IPodDropDownBox getActiveIPodDropDownBox()
	{
		return iPodDropDownBoxes[activeSide];
	}

	/**
	 * @return the iPod box of the inactive pane
	 */
	public IPodDropDownBox getInactiveIPodDropDownBox()
	{
		return iPodDropDownBoxes[1 - activeSide];
	}

	/**
	 * @return the iPod box of the left pane
	 */
	public IPodDropDownBox getLeftIPodDropDownBox()
	{
		return iPodDropDownBoxes[0];
	}

	/**
	 * @return the iPod box of the right pane
	 */
	public IPodDropDownBox getRightIPodDropDownBox()
	{
		return iPodDropDownBoxes[1];
	}

	/**
	 * Makes the pane of the box the active one.
	 * 
	 * @param iPodDropDownBox
	 *            the left or right iPod box
	 */
	public void setActiveIPodDropDownBox(IPodDropDownBox iPodDropDownBox)
	{
		activeSide = iPodDropDownBox == iPodDropDownBoxes[1] ? 1 : 0;
	}

	/**
	 * @return the playlist box of the active pane
	 */
	public PlaylistDropDownBox getActivePlaylistDropdownBox()
	{
		return playlistDropDownBoxes[activeSide];
	}

	/**
	 * @return the playlist box of the inactive pane
	 */
	public PlaylistDropDownBox getInactivePlaylistDropdownBox()
	{
		return playlistDropDownBoxes[1 - activeSide];
	}

	/**
	 * @return the iPod chosen in the active pane
	 */
	public IPod getActiveIPod()
	{
		return getActiveIPodDropDownBox().getSelectedIPod();
	}

	/**
	 * @param somethingUsefulWasDone
	 *            true once an action changed or copied something
	 */
	public void setSomethingUsefulWasDone(boolean somethingUsefulWasDone)
	{
		this.somethingUsefulWasDone = somethingUsefulWasDone;
	}

	/**
	 * Repaints both trees, so they show the nodes' current check states.
	 */
	public void refreshView()
	{
		trees[0].repaint();
		trees[1].repaint();
	}
}
