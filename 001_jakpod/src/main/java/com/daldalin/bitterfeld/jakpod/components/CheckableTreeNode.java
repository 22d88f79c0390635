package com.daldalin.bitterfeld.jakpod.components;

import com.daldalin.bitterfeld.jakpod.components.ui.ContextMenu;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Special tree node that knows about a so called check status and can have children and knows about its parent.<br/>
 * <br/>
 * It can also access its parent and its children and check in the hierarchy and then set a new state for itself,
 * based on its parent(s) and/or children.
 */
public class CheckableTreeNode extends DefaultMutableTreeNode implements Comparable<Object> {
    private static final long serialVersionUID = 4867462844431477138L;

    private boolean selected;

    private boolean partlySelected;

    private boolean isPlaylistRelated;

    /**
     * Nodes count for the status bar unless switched off.
     */
    private boolean isStatusbarCounterRelevant = true;

    private int nodeType = NODETYPE_ROOT;

    private ContextMenu contextMenu;

    /**
     * Computed only in the constructor, from the identity of the user object; a later
     * setUserObject does not change it.
     */
    private int hash;

    public static final int NODETYPE_ROOT = 0;
    public static final int NODETYPE_ARTIST = 1;
    public static final int NODETYPE_ALBUM = 2;
    public static final int NODETYPE_TITLE = 3;
    public static final int NODETYPE_MUSIC = 4;
    public static final int NODETYPE_VIDEOS = 5;
    public static final int NODETYPE_TV_SHOWS = 6;
    public static final int NODETYPE_PLAYLISTS = 7;
    public static final int NODETYPE_AUDIOBOOKS = 8;
    public static final int NODETYPE_MUSIC_VIDEOS = 9;
    public static final int NODETYPE_RENTALS = 10;
    public static final int NODETYPE_PODCAST = 11;
    public static final int NODETYPE_ITUNES_U = 12;
    public static final int NODETYPE_PLAYLIST = 13;
    public static final int NODETYPE_PLAYLISTELEMENT = 14;
    public static final int NODETYPE_COMPILATIONS = 15;

    /**
     * Creates a checkable Tree Node
     * 
     * @param userObject the object to be associated with the tree node
     * @param nodeType the type of node to be created
     * @param contextMenu the context menu to be connected to the node
     */

    public CheckableTreeNode(Object userObject, int nodeType, ContextMenu contextMenu) {
        super(userObject);
        // The hash depends on object identity, not equals(); two nodes sharing one user object get
        // the same hash.
        calculateHash(userObject);
        this.nodeType = nodeType;
        this.contextMenu = contextMenu;
    }

    /**
     * Fetches the user object that is associated with the node.
     *
     * @return Object attached to the node
     */

    public Object getUserObject() {
        return super.getUserObject();
    }

    /**
     * Sets the node status to selected and implicitly updates all children to
     * selected if you want to
     * 
     * @param selected true for selected
     * @param recursive true if children should be updated too
     */
    @SuppressWarnings("unchecked")
    public void setSelected(boolean selected, boolean recursive) {
        // Set the selected status.
        this.selected = selected;

        // Mark user objects selected status too.
        if (this.getUserObject() instanceof ModelDataSet) {
            ((ModelDataSet) this.getUserObject()).setSelected(selected);
        }

        CheckableTreeNode node;

        // If no children are available there is no way we want
        // to recursively go through them.
        if (children != null && recursive) {
            // A recursive set gives every descendant the same state, so this node cannot be partly
            // selected; the children list stays null until the first child is added, so a leaf
            // keeps its partly flag.
            this.setPartlySelected(false);
            Enumeration enu = children.elements();
            while (enu.hasMoreElements()) {
                node = (CheckableTreeNode) enu.nextElement();
                if (node.getUserObject() instanceof ModelDataSet) {
                    ((ModelDataSet) node.getUserObject()).setSelected(selected);
                }
                // Each child marks its own user object again in this call.
                node.setSelected(selected, recursive);
            }
        }
    }

    /**
     * Gets all children recursively. Usually
     * called by nodes that are located on higher hierarchy
     * 
     * @return List of ModelDataSet instances attached to the child nodes
     */
    @SuppressWarnings("unchecked")
    public ArrayList<ModelDataSet> getAllChildrenRecursive() {
        ArrayList<ModelDataSet> allChildren = new ArrayList<ModelDataSet>();
        // A leaf returns a list with its own data set, while a node with children returns only its
        // descendants' data sets and never its own.
        if (children == null) {
            if (this.getUserObject() instanceof ModelDataSet) {
                allChildren.add((ModelDataSet) this.getUserObject());
            }
            return allChildren;
        }
        getAllChildrenRecursive(allChildren, this);
        return allChildren;
    }

    /**
     * Gets all children recursively. Usually
     * called by nodes that are located on higher hierarchy
     * 
     * @param modelDataSets list that is filled with all children nodes
     * @param node the node to be checked
     */
    @SuppressWarnings("unchecked")
    private void getAllChildrenRecursive(ArrayList<ModelDataSet> modelDataSets, CheckableTreeNode node) {

        if (node.children != null) {
            Enumeration enu = node.children.elements();
            while (enu.hasMoreElements()) {
                // The parameter is reused as the loop variable; the enumeration was taken from the
                // original node first, so iteration is not affected.
                node = (CheckableTreeNode) enu.nextElement();
                if (node.getUserObject() instanceof ModelDataSet) {
                    // Pre-order: a node's data set comes before those of its descendants.
                    modelDataSets.add((ModelDataSet) node.getUserObject());
                }
                getAllChildrenRecursive(modelDataSets, node);
            }
        }
    }

    /**
     * Rechecks the state of the node's parent(s) based on their children and refreshes them.
     */
    public void refreshParents() {
        CheckableTreeNode currentNode = null;
        CheckableTreeNode parentNode = null;
        CheckableTreeNode currentChild = null;
        TreeNode[] parentNodes = null;
        Enumeration<TreeNode> children = null;
        boolean allSelected = true;
        boolean noneSelected = true;

        // Get my parent to check other nodes on the same level.
        parentNode = (CheckableTreeNode) this.getParent();

        // Also get all the parent nodes, so we don't have to ask
        // for our direct parent parent to get his parent.
        // We then can assign them one by one the new status
        // in our for loop.
        if (parentNode != null) {
            // getPath() lists the root first and the direct parent last, so walking from the end
            // updates each ancestor after the level below it.
            parentNodes = parentNode.getPath();

            // Go through all parents, begin with the direct parent up to the root
            for (int i = parentNodes.length - 1; i > -1; i--) {
                // Reset the state of all selected
                allSelected = true;

                // Reset none selected state
                noneSelected = true;

                // Mark current parent node
                currentNode = (CheckableTreeNode) parentNodes[i];

                // Get its children, so we can loop through its state
                children = currentNode.children();

                // Loop round all children and check their state
                while (children.hasMoreElements()) {
                    currentChild = (CheckableTreeNode) children.nextElement();

                    // The "all selected" variable will be checked against the selected status and the partly selected
                    // status of all children. If we meet one child that is not selected "correctly" we'll reset the
                    // "all selected" flag.
                    if (!(currentChild.isSelected()) || currentChild.isPartlySelected()) {
                        allSelected = false;
                    }

                    // The "none selected" variable wholly depends on the question if there is even one child that is
                    // either selected or partly selected. If we meet even one we'll mark as not "none selected".
                    if (currentChild.isSelected() || currentChild.isPartlySelected()) {
                        noneSelected = false;
                    }
                }

                // If not all children are fully selected, we have
                // to set us to partly checked.
                if (!(allSelected)) {
                    // A partly selected node is still marked selected.
                    currentNode.setSelected(true, false);
                    currentNode.setPartlySelected(true);
                }

                // If all selected, set the new state
                if (allSelected) {
                    currentNode.setSelected(true, false);
                    currentNode.setPartlySelected(false);
                }
                // Checked last, so it overrides the two cases above. Children {selected,
                // unselected} give selected and partly; {unselected, unselected} end unselected. A
                // node with no children has both flags true and ends unselected.
                if (noneSelected) {
                    currentNode.setSelected(false, false);
                    currentNode.setPartlySelected(false);
                }
            }
        }
    }

    /**
     * Sets the new "partly selected" state of the node
     * 
     * @param partlySelected true if some children are selected
     */
    public void setPartlySelected(boolean partlySelected) {
        this.partlySelected = partlySelected;
    }

    /**
     * Gets the "selected" state of the node
     * 
     * @return boolean True if node is selected
     */
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Gets the "partly selected" state of the node
     * 
     * @return boolean True if some of the node's children are marked selected
     */
    public boolean isPartlySelected() {
        return this.partlySelected;
    }

    /**
     * Tells if the node is used as source element for a title that is used in playlists
     * 
     * @return boolean True if node is playlist related
     */
    public boolean isPlaylistRelated() {
        return this.isPlaylistRelated;
    }

    /**
     * Sets the information if the node should be used for calulating the number of selected titles
     * 
     * @param isStatusbarCounterRelevant true if the node is relevant
     */
    public void setStatusbarCounterRelevant(boolean isStatusbarCounterRelevant) {
        this.isStatusbarCounterRelevant = isStatusbarCounterRelevant;
    }

    /**
     * Gets the information if the node should be used for calulating the number of selected titles
     * 
     * @return boolean True if the node is relevant
     */
    public boolean isStatusbarCounterRelevant() {
        return this.isStatusbarCounterRelevant;
    }

    /**
     * Sets the information if the node is used as source element for a title that is used in playlists.
     * 
     * @param isPlaylistRelated true if the node is relevant
     */
    public void setPlaylistRelated(boolean isPlaylistRelated) {
        this.isPlaylistRelated = isPlaylistRelated;
    }

    /**
     * Gets the node type
     * 
     * @return int the nodetype to be returned
     */
    public int getNodeType() {
        return this.nodeType;
    }

    /**
     * Gets the context menu that is attached to the node
     * 
     * @return ContextMenu
     */
    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    /**
     * Gets the node's hash code. This will be used for comparison purposes.
     * 
     * @return int the node's hash code
     */
    public int getHash() {
        return this.hash;
    }

    /**
     * Calculates the identity hash code of the user object.
     * 
     * @param object the node's user object
     */
    private void calculateHash(Object object) {
        // Identity hash codes of distinct objects can coincide, and compareTo then treats those
        // nodes as equal.
        this.hash = System.identityHashCode(object);
    }

    /**
     * Compares two objects in a identity way.
     * 
     * @param object the object to be compared to
     * @return int similarity rate as integer. 0 = equal, -1 not equal.
     */
    public int compareTo(Object object) {
        // The argument must be a CheckableTreeNode, otherwise the cast throws ClassCastException;
        // equality means the user objects have the same identity hash.
        CheckableTreeNode checkableTreeNode = (CheckableTreeNode) object;
        if (this.hash == checkableTreeNode.getHash()) {
            return 0;
        }

        return -1;
    }
}
