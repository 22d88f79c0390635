package com.daldalin.bitterfeld.jakpod.components;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Playlist;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.components.ui.ContextMenu;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The tree model of one iPod: below the root the artists, their albums and the albums' titles,
 * then a Playlists node with one node per playlist and its tracks as playlist elements.
 */
public class ITunesDBDataModel extends DefaultTreeModel {
    private static final long serialVersionUID = -1962387102516584915L;

    private final IPod iPod;

    private final JakPod jakPod;

    private final ContextMenu contextMenu;

    private final ArrayList<ModelDataSet> modelData = new ArrayList<ModelDataSet>();

    /**
     * Creates the model of an iPod.
     * 
     * @param iPod the iPod
     * @param jakPod the application
     */
    public ITunesDBDataModel(IPod iPod, JakPod jakPod) {
        super(null);
        this.iPod = iPod;
        this.jakPod = jakPod;
        this.contextMenu = new ContextMenu(iPod, jakPod, this);
        refreshModel();
    }

    /**
     * Rebuilds the tree from the iPod's current tracks and playlists; all nodes end unchecked.
     */
    public void refreshModel() {
        modelData.clear();
        Map<Track, ModelDataSet> dataSets = new IdentityHashMap<Track, ModelDataSet>();
        CheckableTreeNode root = new CheckableTreeNode(iPod.toString(), CheckableTreeNode.NODETYPE_ROOT, contextMenu);
        Map<String, Map<String, ArrayList<Track>>> artists = new TreeMap<String, Map<String, ArrayList<Track>>>(
                String.CASE_INSENSITIVE_ORDER);
        for (Track track : iPod.getITunesDBManager().getTracks()) {
            artists.computeIfAbsent(name(track.getTrackArtist(), "UNKNOWN_ARTIST"),
                    artist -> new TreeMap<String, ArrayList<Track>>(String.CASE_INSENSITIVE_ORDER))
                    .computeIfAbsent(name(track.getTrackAlbum(), "UNKNOWN_ALBUM"), album -> new ArrayList<Track>())
                    .add(track);
        }
        artists.forEach((artist, albums) -> {
            CheckableTreeNode artistNode = add(root, artist, CheckableTreeNode.NODETYPE_ARTIST);
            albums.forEach((album, tracks) -> {
                CheckableTreeNode albumNode = add(artistNode, album, CheckableTreeNode.NODETYPE_ALBUM);
                tracks.sort(Comparator.comparingInt(Track::getTrackNumber));
                for (Track track : tracks) {
                    ModelDataSet dataSet = new ModelDataSet(track);
                    dataSets.put(track, dataSet);
                    modelData.add(dataSet);
                    add(albumNode, dataSet, CheckableTreeNode.NODETYPE_TITLE);
                }
            });
        });
        CheckableTreeNode playlistsNode = add(root, jakPod.getResources().getString("PLAYLISTS"),
                CheckableTreeNode.NODETYPE_PLAYLISTS);
        for (Playlist playlist : iPod.getITunesDBManager().getPlaylists()) {
            CheckableTreeNode playlistNode = add(playlistsNode, new PlaylistWrapper(playlist),
                    CheckableTreeNode.NODETYPE_PLAYLIST);
            for (Track track : playlist.getTracks()) {
                add(playlistNode, dataSets.get(track), CheckableTreeNode.NODETYPE_PLAYLISTELEMENT)
                        .setPlaylistRelated(true);
            }
        }
        setRoot(root);
    }

    private String name(String name, String fallbackKey) {
        return name == null || name.trim().length() == 0 ? jakPod.getResources().getString(fallbackKey) : name;
    }

    private CheckableTreeNode add(CheckableTreeNode parent, Object userObject, int nodeType) {
        CheckableTreeNode node = new CheckableTreeNode(userObject, nodeType, contextMenu);
        parent.add(node);
        return node;
    }

    /**
     * @return one checked node per checked track, title nodes before playlist elements
     */
    public ArrayList<CheckableTreeNode> getSelectedTrackNodes() {
        ArrayList<CheckableTreeNode> selectedNodes = new ArrayList<CheckableTreeNode>();
        Set<Track> tracks = new HashSet<Track>();
        for (CheckableTreeNode node : nodes()) {
            if (node.getUserObject() instanceof ModelDataSet && node.isSelected()
                    && tracks.add(((ModelDataSet) node.getUserObject()).getTrack())) {
                selectedNodes.add(node);
            }
        }
        return selectedNodes;
    }

    /**
     * @return the fully checked playlist nodes
     */
    public ArrayList<CheckableTreeNode> getSelectedPlaylistNodes() {
        ArrayList<CheckableTreeNode> selectedNodes = new ArrayList<CheckableTreeNode>();
        for (CheckableTreeNode node : nodes()) {
            if (node.getNodeType() == CheckableTreeNode.NODETYPE_PLAYLIST && node.isSelected()
                    && !node.isPartlySelected()) {
                selectedNodes.add(node);
            }
        }
        return selectedNodes;
    }

    /**
     * @return the size in bytes of the checked tracks' files
     */
    public long getSelectedTrackNodesTotalLength() {
        long length = 0;
        for (CheckableTreeNode node : getSelectedTrackNodes()) {
            length += ((ModelDataSet) node.getUserObject()).getTrack().getTrackSize();
        }
        return length;
    }

    /**
     * Estimates the bytes the artwork of the nodes' tracks takes as image files: three bytes a
     * pixel of each distinct image.
     * 
     * @param nodes track nodes
     * @return the estimated size in bytes
     */
    public long getSelectedTreeNodesArtworkLength(ArrayList<CheckableTreeNode> nodes) {
        long length = 0;
        Set<Integer> links = new HashSet<Integer>();
        for (CheckableTreeNode node : nodes) {
            Track track = ((ModelDataSet) node.getUserObject()).getTrack();
            BufferedImage image = links.add(track.getMhiiLink())
                    ? iPod.getArtworkDBManager().getBiggestImageForTrack(track) : null;
            length += image == null ? 0 : 3L * image.getWidth() * image.getHeight();
        }
        return length;
    }

    /**
     * @return the iPod of this model
     */
    public IPod getIPod() {
        return iPod;
    }

    /**
     * @return the data sets of the tracks, in the order of the title nodes
     */
    public ArrayList<ModelDataSet> getModelData() {
        return modelData;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<CheckableTreeNode> nodes() {
        ArrayList<CheckableTreeNode> nodes = new ArrayList<CheckableTreeNode>();
        Enumeration<TreeNode> enumeration = ((CheckableTreeNode) getRoot()).preorderEnumeration();
        while (enumeration.hasMoreElements()) {
            nodes.add((CheckableTreeNode) enumeration.nextElement());
        }
        return nodes;
    }
}
