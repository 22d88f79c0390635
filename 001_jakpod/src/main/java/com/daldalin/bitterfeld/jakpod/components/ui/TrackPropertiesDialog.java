package com.daldalin.bitterfeld.jakpod.components.ui;

import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.actions.ShufflePlaylistAction;
import com.daldalin.bitterfeld.jakpod.components.ModelDataSet;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the properties of tracks: of one track at a time, with previous and next, or of many
 * tracks at once, where a blank field leaves that field of every track as it was. The changes are
 * made in memory; saving the iTunesDB writes them.
 */
public class TrackPropertiesDialog extends JDialog
{
	private static final long		serialVersionUID	= -1440232914426007468L;

	private static final String[]	FIELD_KEYS			= { "TITLE", "ARTIST", "ALBUM", "GENRE", "COMPOSER", "YEAR",
			"TRACK_NUMBER"								};

	private JakPod					jakPod;
	private boolean					singleEditMode;
	private ArrayList<ModelDataSet>	tracks				= new ArrayList<ModelDataSet>();
	private int						index;
	private JTextField[]			fields				= new JTextField[FIELD_KEYS.length];
	private JButton					previousButton;
	private JButton					nextButton;

	/**
	 * Creates and shows the dialog.
	 * 
	 * @param jakPod
	 *            the application
	 * @param trackListIterator
	 *            in single edit mode an iterator over the model's tracks that starts at the
	 *            track to show; else an iterator over trackList
	 * @param singleEditMode
	 *            true to edit one track at a time
	 * @param trackList
	 *            the tracks edited at once when not in single edit mode
	 */
	public TrackPropertiesDialog(JakPod jakPod, ListIterator<ModelDataSet> trackListIterator, boolean singleEditMode,
			ArrayList<ModelDataSet> trackList)
	{
		super(jakPod, jakPod.getResources().getString("PROPERTIES"));
		this.jakPod = jakPod;
		this.singleEditMode = singleEditMode;
		// The iterator's list is read whole, so previous and next can move freely.
		index = trackListIterator.nextIndex();
		while (trackListIterator.hasPrevious())
		{
			trackListIterator.previous();
		}
		while (trackListIterator.hasNext())
		{
			tracks.add(trackListIterator.next());
		}

		JPanel fieldPanel = new JPanel(new GridLayout(0, 2, 5, 5));
		for (int i = 0; i < FIELD_KEYS.length; i++)
		{
			fields[i] = new JTextField(25);
			fieldPanel.add(new JLabel(jakPod.getResources().getString(FIELD_KEYS[i])));
			fieldPanel.add(fields[i]);
		}
		JPanel buttonPanel = new JPanel();
		previousButton = new JButton(jakPod.getResources().getString("PREVIOUS"));
		previousButton.addActionListener(event -> move(-1));
		nextButton = new JButton(jakPod.getResources().getString("NEXT"));
		nextButton.addActionListener(event -> move(1));
		if (singleEditMode)
		{
			buttonPanel.add(previousButton);
			buttonPanel.add(nextButton);
		}
		JButton okButton = new JButton(jakPod.getResources().getString("OK"));
		okButton.addActionListener(event -> {
			apply();
			new ShufflePlaylistAction(jakPod, null, null).refreshModels(jakPod.getActiveIPod());
			jakPod.setSomethingUsefulWasDone(true);
			dispose();
		});
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton(jakPod.getResources().getString("CANCEL"));
		cancelButton.addActionListener(event -> dispose());
		buttonPanel.add(cancelButton);
		add(fieldPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		showTrack();
		pack();
		setLocationRelativeTo(jakPod);
		setVisible(true);
	}

	/**
	 * Applies the fields to the shown track and shows the one before or after it.
	 */
	private void move(int step)
	{
		apply();
		index += step;
		showTrack();
	}

	private void showTrack()
	{
		if (singleEditMode)
		{
			Track track = tracks.get(index).getTrack();
			Object[] values = { track.getTrackTitle(), track.getTrackArtist(), track.getTrackAlbum(),
					track.getTrackGenre(), track.getTrackComposer(), track.getYear(), track.getTrackNumber() };
			for (int i = 0; i < values.length; i++)
			{
				fields[i].setText(values[i] == null || values[i].equals(0) ? "" : values[i].toString());
			}
		}
		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index < tracks.size() - 1);
	}

	private void apply()
	{
		List<ModelDataSet> targets = singleEditMode ? tracks.subList(index, index + 1) : tracks;
		for (ModelDataSet modelDataSet : targets)
		{
			Track track = modelDataSet.getTrack();
			track.setTrackTitle(value(0, track.getTrackTitle()));
			track.setTrackArtist(value(1, track.getTrackArtist()));
			track.setTrackAlbum(value(2, track.getTrackAlbum()));
			track.setTrackGenre(value(3, track.getTrackGenre()));
			track.setTrackComposer(value(4, track.getTrackComposer()));
			track.setYear(number(5, track.getYear()));
			track.setTrackNumber(number(6, track.getTrackNumber()));
		}
	}

	/**
	 * @return the field's text; in many-track mode a blank field gives the old value
	 */
	private String value(int field, String oldValue)
	{
		String text = fields[field].getText();
		return singleEditMode || text.trim().length() > 0 ? text : oldValue;
	}

	/**
	 * @return the field's number; a field that holds none gives the old value
	 */
	private int number(int field, int oldValue)
	{
		try
		{
			return Integer.parseInt(value(field, Integer.toString(oldValue)).trim());
		}
		catch (NumberFormatException e)
		{
			return oldValue;
		}
	}
}
