package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;

/**
 * Writes the databases of the active iPod under a progress window and refreshes the models.
 */
public class SaveITunesDBAction implements IJakPodAction {

	private static SaveITunesDBAction saveITunesDBAction = null;

	private JakPod jakPod;

	private SaveITunesDBAction(JakPod jakPod) {
		this.jakPod = jakPod;
	}

	/**
	 * This is a lazily created singleton. Later calls return the first instance and ignore their
	 * argument.
	 */
	public static SaveITunesDBAction getInstance(JakPod jakPod) {
		if (saveITunesDBAction == null) {
			saveITunesDBAction = new SaveITunesDBAction(jakPod);
		}
		return saveITunesDBAction;
	}

	/** Saves the iTunesDB of the active iPod. */
	public void saveITunesDB() {
		new Thread(new AsynchronousActionExecutor(this)).start();
	}

	/** Executes the command. */
	@Override
	public void execute() {
		new ShufflePlaylistAction(jakPod, null, null).refreshIPod(jakPod.getActiveIPod());
	}
}
