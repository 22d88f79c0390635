package com.daldalin.bitterfeld.jakpod.components.ui;

import com.daldalin.bitterfeld.jakpod.JakPod;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * A message with a progress bar, shown by its own run() method on the thread it is handed to.
 */
public class ProgressWindow extends JDialog implements Runnable
{
	private static final long	serialVersionUID	= 3360315565513935339L;

	/**
	 * @param jakPod
	 *            the application
	 * @param message
	 *            the message
	 * @param indeterminate
	 *            true for a bar that shows work without an end
	 */
	public ProgressWindow(JakPod jakPod, String message, boolean indeterminate)
	{
		super(jakPod, "JakPod");
		JLabel messageLabel = new JLabel(message);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(indeterminate);
		add(messageLabel, BorderLayout.CENTER);
		add(progressBar, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(jakPod);
	}

	@Override
	public void run()
	{
		setVisible(true);
	}
}
