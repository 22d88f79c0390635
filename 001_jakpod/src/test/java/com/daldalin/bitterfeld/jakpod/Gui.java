package com.daldalin.bitterfeld.jakpod;

import static org.junit.jupiter.api.Assertions.fail;

import com.daldalin.bitterfeld.jakpod.components.CheckableTreeNode;
import com.daldalin.bitterfeld.jakpod.utils.JakPodKeyListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Starts JakPod on a home folder with an iPod, and works its window as a user does: clicks,
 * keys, context menus, file choosers and message dialogs.
 */
final class Gui
{
	private Gui()
	{
	}

	/**
	 * Makes home/mnt/IPOD with a database of the given lines, music files for its locations and
	 * artwork 7.png, sets the settings, and starts JakPod: the local library left, IPOD right.
	 */
	static JakPod start(Path home, String... databaseLines) throws Exception
	{
		Path control = home.resolve("mnt/IPOD/iPod_Control");
		Files.createDirectories(control.resolve("iTunes"));
		Files.createDirectories(control.resolve("Device"));
		Files.write(control.resolve("iTunes/iTunesDB.txt"), List.of(databaseLines));
		Files.writeString(control.resolve("Device/SysInfo"), "FirewireGuid: 0x000A27001234ABCD\n");
		for (String line : databaseLines)
		{
			if (line.startsWith("track"))
			{
				Path music = control.getParent().resolve(line.split("\t")[2].substring(1).replace(':', '/'));
				Files.createDirectories(music.getParent());
				Files.writeString(music, line);
			}
		}
		Files.createDirectories(control.resolve("Artwork"));
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, 1), "png", control.resolve("Artwork/7.png")
				.toFile());
		Files.createDirectories(home.resolve(".jakpod"));
		Files.writeString(home.resolve(".jakpod/jakpod.properties"), "mountPoints=" + home.resolve("mnt")
				+ "\nlocalLibraryLocation=" + home.resolve("library") + "\n", StandardCharsets.ISO_8859_1);
		System.setProperty("user.home", home.toString());
		// Set up while no window shows: the X thread, holding the AWT lock, waits for this class when
		// the pointer crosses a window, and its set-up waits for that lock.
		Class.forName(MouseEvent.class.getName());
		JakPod[] jakPod = new JakPod[1];
		SwingUtilities.invokeAndWait(() -> {
			jakPod[0] = new JakPod();
			jakPod[0].setVisible(true);
		});
		return jakPod[0];
	}

	/** The tree of the left (0) or right (1) pane. */
	static JTree tree(JakPod jakPod, int side)
	{
		return find(jakPod.getContentPane(), JTree.class).get(side);
	}

	static <T> List<T> find(Component component, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(component))
		{
			found.add(type.cast(component));
		}
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** The first node, in tree order, whose text is the given one. */
	@SuppressWarnings("unchecked")
	static CheckableTreeNode node(JTree tree, String text)
	{
		Enumeration<TreeNode> nodes = ((CheckableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		while (nodes.hasMoreElements())
		{
			CheckableTreeNode node = (CheckableTreeNode) nodes.nextElement();
			if (node.toString().equals(text))
			{
				return node;
			}
		}
		throw new AssertionError("no node " + text);
	}

	/** Clicks the node's check box. */
	static void check(JTree tree, String text) throws Exception
	{
		press(tree, node(tree, text), InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
	}

	/** Opens the node's context menu and clicks the item. */
	static void menu(JTree tree, String text, String item) throws Exception
	{
		press(tree, node(tree, text), InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		JMenuItem menuItem = find(node(tree, text).getContextMenu(), JMenuItem.class).stream()
				.filter(candidate -> candidate.getText().equals(item)).findFirst().get();
		// later, as a dialog the item opens may block the event thread until it closes
		SwingUtilities.invokeLater(() -> {
			node(tree, text).getContextMenu().setVisible(false);
			menuItem.doClick();
		});
	}

	private static void press(JTree tree, CheckableTreeNode node, int modifiers, int button) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			TreePath path = new TreePath(node.getPath());
			tree.makeVisible(path);
			Rectangle bounds = tree.getPathBounds(path);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, modifiers, bounds.x + 3, bounds.y + 3,
					1, false, button));
		});
	}

	/** Presses a key on the component, with Ctrl or Alt as modifiers. */
	static void key(Component component, int modifiers, int keyCode) throws Exception
	{
		KeyEvent event = new KeyEvent(component, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
		// to JakPod's key listener of the component, as the component had the focus
		SwingUtilities.invokeAndWait(() -> Arrays.stream(component.getKeyListeners())
				.filter(listener -> listener instanceof JakPodKeyListener).forEach(listener -> listener.keyPressed(event)));
	}

	/**
	 * Waits for a message or question, types the input if it asks for one, clicks the button and
	 * gives the message.
	 */
	static String answer(String button, String... input) throws Exception
	{
		JOptionPane pane = waitForDialog(JOptionPane.class);
		String message = pane.getMessage().toString();
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField field : find(pane, JTextField.class))
			{
				field.setText(input[0]);
			}
			click(pane, button);
		});
		return message;
	}

	/** Waits for a file chooser and chooses the files. */
	static void choose(File... files) throws Exception
	{
		JFileChooser chooser = waitForDialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			if (chooser.isMultiSelectionEnabled())
			{
				chooser.setSelectedFiles(files);
			}
			else
			{
				chooser.setSelectedFile(files[0]);
			}
			chooser.approveSelection();
		});
	}

	/**
	 * Waits for a shown dialog that is or holds a component of the type, and gives that once every
	 * thread that shows a modal dialog waits in it: hidden before, the dialog would not end that wait.
	 */
	static <T> T waitForDialog(Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		waitFor(() -> {
			found.clear();
			for (Window window : Window.getWindows())
			{
				if (window instanceof JDialog && window.isShowing())
				{
					found.addAll(find(window, type));
				}
			}
			return !found.isEmpty() && Thread.getAllStackTraces().values().stream().allMatch(Gui::waitsInDialog);
		});
		return found.get(0);
	}

	/** Whether the stack, if its latest dialog call is Dialog.show, waits in that dialog already. */
	private static boolean waitsInDialog(StackTraceElement[] stack)
	{
		for (StackTraceElement frame : stack)
		{
			if (frame.getClassName().equals("java.awt.WaitDispatchSupport") && frame.getMethodName().equals("enter"))
			{
				return true;
			}
			if (frame.getClassName().equals("java.awt.Dialog") && frame.getMethodName().equals("show"))
			{
				return false;
			}
		}
		return true;
	}

	/** Clicks the button of the given text in the container. */
	static void click(Container container, String button)
	{
		find(container, AbstractButton.class).stream().filter(candidate -> candidate.getText().equals(button))
				.findFirst().get().doClick();
	}

	/** Waits until no dialog shows, as when the progress window of a rewrite is gone. */
	static void waitForNoDialog()
	{
		waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(window -> window instanceof JDialog
				&& window.isShowing()));
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("condition not met");
			}
			pause();
		}
	}

	static String read(Path file)
	{
		try
		{
			return Files.exists(file) ? Files.readString(file) : "";
		}
		catch (IOException e)
		{
			return "";
		}
	}

	private static void pause()
	{
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
