package com.daldalin.bitterfeld.jakpod.components.ui;

import com.daldalin.bitterfeld.jakpod.JakPod;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Shows the progress of an action over a number of items, with an Abort button. It is shown by
 * its own run() method, on the thread it is handed to.
 */
public class FileProcessingProgressDialog extends JDialog implements Runnable
{
	private static final long	serialVersionUID	= -6013604960925442186L;

	private JProgressBar		progressBar			= new JProgressBar();
	private JLabel				itemLabel			= new JLabel(" ");
	private volatile boolean	aborted				= false;

	/**
	 * @param jakPod
	 *            the application
	 * @param titleKey
	 *            the resource key of the title
	 */
	public FileProcessingProgressDialog(JakPod jakPod, String titleKey)
	{
		super(jakPod, jakPod.getResources().getString(titleKey));
		progressBar.setStringPainted(true);
		JButton abortButton = new JButton(jakPod.getResources().getString("ABORT"));
		abortButton.addActionListener(event -> aborted = true);
		add(itemLabel, BorderLayout.NORTH);
		add(progressBar, BorderLayout.CENTER);
		add(abortButton, BorderLayout.SOUTH);
		setSize(400, 120);
		setLocationRelativeTo(jakPod);
	}

	@Override
	public void run()
	{
		setVisible(true);
	}

	/**
	 * @param itemCount
	 *            the number of items
	 */
	public void setItemCount(int itemCount)
	{
		progressBar.setMaximum(itemCount);
	}

	/**
	 * @param itemNumber
	 *            the number of the item in work, counted from 1
	 */
	public void setCurrentItemNumber(int itemNumber)
	{
		progressBar.setValue(itemNumber);
		progressBar.setString(itemNumber + " / " + progressBar.getMaximum());
	}

	/**
	 * @param text
	 *            the name of the item in work
	 */
	public void setProgressItemText(String text)
	{
		itemLabel.setText(text);
	}

	/**
	 * @return true once Abort was pressed
	 */
	public boolean isAborted()
	{
		return aborted;
	}
}
