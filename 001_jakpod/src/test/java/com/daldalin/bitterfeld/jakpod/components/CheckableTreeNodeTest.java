/*
 * Tests CheckableTreeNode's checking on a tree built in the constructor: a root, an album and two
 * title leaves, each holding a ModelDataSet of an empty Track. JUnit creates a new instance per
 * test, so each test gets a fresh tree.
 */
package com.daldalin.bitterfeld.jakpod.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;

import java.util.List;

import org.junit.jupiter.api.Test;

class CheckableTreeNodeTest
{
	private final CheckableTreeNode root = new CheckableTreeNode("root", CheckableTreeNode.NODETYPE_ROOT, null);
	private final CheckableTreeNode album = new CheckableTreeNode("album", CheckableTreeNode.NODETYPE_ALBUM, null);
	private final ModelDataSet first = new ModelDataSet(new Track());
	private final ModelDataSet second = new ModelDataSet(new Track());
	private final CheckableTreeNode firstTitle = new CheckableTreeNode(first, CheckableTreeNode.NODETYPE_TITLE, null);
	private final CheckableTreeNode secondTitle = new CheckableTreeNode(second, CheckableTreeNode.NODETYPE_TITLE, null);

	CheckableTreeNodeTest()
	{
		root.add(album);
		album.add(firstTitle);
		album.add(secondTitle);
	}

	@Test
	void parentsFollowTheirChildrenAsCheckedPartlyCheckedOrUnchecked()
	{
		// With true as the second argument, the change also reaches the node's data set and
		// children. refreshParents then marks the album checked and partly checked, since one of
		// two children is.
		firstTitle.setSelected(true, true);
		firstTitle.refreshParents();
		assertTrue(first.isSelected() && album.isSelected() && album.isPartlySelected() && root.isPartlySelected());

		secondTitle.setSelected(true, true);
		secondTitle.refreshParents();
		assertTrue(album.isSelected() && !album.isPartlySelected() && root.isSelected() && !root.isPartlySelected());

		// Unchecking the root with true goes down to every node and data set.
		root.setSelected(false, true);
		assertFalse(album.isSelected() || firstTitle.isSelected() || second.isSelected());

		// a parent none of whose children is checked ends unchecked
		album.setSelected(true, false);
		// The album was checked with false, so its children weren't; refreshing from a child
		// resets it from their state.
		firstTitle.refreshParents();
		assertFalse(album.isSelected() || root.isSelected());
	}

	@Test
	void givesTheDataSetsBelowANodeOrTheLeafsOwn()
	{
		// Leaves at any depth are collected in child order.
		assertEquals(List.of(first, second), root.getAllChildrenRecursive());
		assertEquals(List.of(second), secondTitle.getAllChildrenRecursive());
	}
}
