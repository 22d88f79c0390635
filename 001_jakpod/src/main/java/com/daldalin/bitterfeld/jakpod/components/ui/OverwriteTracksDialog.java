package com.daldalin.bitterfeld.jakpod.components.ui;

import com.daldalin.bitterfeld.jakpod.JakPod;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Asks whether an existing file is overwritten: yes, yes to all, no or no to all.
 */
public class OverwriteTracksDialog
{
	private Object	returnValue;

	/**
	 * Shows the question and waits for the answer.
	 * 
	 * @param jakPod
	 *            the application
	 * @param message
	 *            the question
	 * @param dialogType
	 *            what is overwritten; names the title's resource key OVERWRITE_&lt;type&gt;_TITLE
	 */
	public OverwriteTracksDialog(JakPod jakPod, String message, String dialogType)
	{
		ResourceBundle resources = jakPod.getResources();
		Object[] options = { resources.getString("OVERWRITE_BUTTON_YES_TEXT"),
				resources.getString("OVERWRITE_BUTTON_YESALL_TEXT"), resources.getString("OVERWRITE_BUTTON_NO_TEXT"),
				resources.getString("OVERWRITE_BUTTON_NOALL_TEXT") };
		int answer = JOptionPane.showOptionDialog(jakPod, message,
				resources.getString("OVERWRITE_" + dialogType + "_TITLE"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// Closing the dialog counts as no.
		returnValue = options[answer < 0 ? 2 : answer];
	}

	/**
	 * @return the text of the chosen answer, never null
	 */
	public Object getReturnValue()
	{
		return returnValue;
	}
}
