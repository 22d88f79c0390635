package com.daldalin.bitterfeld.jakpod.actions;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.ipod.itunesdbdata.Playlist;
import com.daldalin.bitterfeld.jakpod.JakPod;
import com.daldalin.bitterfeld.jakpod.components.IPodDropDownBox;
import com.daldalin.bitterfeld.jakpod.components.ITunesDBDataModel;
import com.daldalin.bitterfeld.jakpod.components.PlaylistDropDownBox;
import com.daldalin.bitterfeld.jakpod.components.ui.ProgressWindow;
import com.daldalin.bitterfeld.jakpod.utils.AsynchronousActionExecutor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * The shuffle play list action
 * 
 * This action will shuffle a playlist.
 * Afterwards the database is regenerated.
 */

public class ShufflePlaylistAction extends AbstractAction implements IJakPodAction {

    private static final long serialVersionUID = -2573049072907917034L;
    private Playlist playlist;
    private ITunesDBDataModel iTunesDBDataModel;
    private JakPod jakPod;

    /**
     * Constructor to create a shuffle playlist action.
     * 
     * @param jakpod  jakPod object to be able to display errors message with a specific reference
     * @param iTunesDBDataModel the current data model to analyze playlists, iPods etc.
     * @param playlist the playlist to be shuffled
     * 
     */
    public ShufflePlaylistAction(JakPod jakpod, ITunesDBDataModel iTunesDBDataModel, Playlist playlist) {
        super();
        this.playlist = playlist;
        this.iTunesDBDataModel = iTunesDBDataModel;
        this.jakPod = jakpod;
    }

    /**
     * Calls the actual shuffle method.
     * 
     * @param e The source of the event
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */

    public void actionPerformed(ActionEvent e) {
        shufflePlaylist();
    }

    /**
     * Makes sure a shuffle playlist will be done in its own thread
     */
    public void shufflePlaylist() {
        // The shuffle runs on a separate thread so the caller returns at once.
        Thread executorThread = new Thread(new AsynchronousActionExecutor(this));
        executorThread.start();
    }

    /**
     * The shuffle action
     * 
     * @see com.daldalin.bitterfeld.jakpod.actions.IJakPodAction#execute
     */
    public void execute() {
        // Without a playlist or a data model nothing is changed and the done flag stays as it was.
        if (playlist != null && iTunesDBDataModel != null) {
            // Shuffle the selected play list
            IPod iPod = iTunesDBDataModel.getIPod();
            iPod.getITunesDBManager().shufflePlaylist(playlist);
            refreshIPod(iPod);
            jakPod.setSomethingUsefulWasDone(true);
        }
    }

    /**
     * Rewrites the databases of the iPod while showing a progress window and
     * refreshes the models afterwards.
     * 
     * @param iPod
     *            the iPod to be refreshed
     */
    public void refreshIPod(IPod iPod) {
        // open progress window
        ProgressWindow progressWindow = new ProgressWindow(jakPod, jakPod.getResources().getString("REBUILDING_ITUNES_DB"),
                true);
        // The progress window runs on its own thread; the wait below makes sure it is shown before
        // the database rewrite starts.
        Thread progressThread = new Thread(progressWindow);
        progressThread.start();

        // Polls every 100 ms with no timeout, so it returns only once the window is visible.
        waitForVisibleWindow(progressWindow);

        try {
            // regenerate the itunesdb from in memory data
            iPod.getIPodManager().writeDatabases(false);

            jakPod.setSomethingUsefulWasDone(true);

            // refresh all models
            refreshModels(iPod);
        } finally {
            // Disposed only after the models are refreshed, so the window stays up for the whole
            // rebuild, and also when the rewrite or the refresh fails.
            progressWindow.dispose();
        }
    }

    /**
     * Refreshes the models of the given iPod in both dropdown boxes (active
     * and inactive) and reloads the playlists of every playlist dropdown box
     * whose iPod dropdown box has the given iPod selected.
     * 
     * @param iPod
     *            the iPod to be updated
     */
    public void refreshModels(IPod iPod) {
        IPodDropDownBox activeIPodDropDownBox = jakPod.getActiveIPodDropDownBox();
        IPodDropDownBox inactiveIPodDropDownBox = jakPod.getInactiveIPodDropDownBox();
        PlaylistDropDownBox activePlaylistDropDownBox = jakPod.getActivePlaylistDropdownBox();
        PlaylistDropDownBox inactivePlaylistDropDownBox = jakPod.getInactivePlaylistDropdownBox();

        // Both iPod dropdown boxes keep their own model for the same iPod, so each is refreshed.
        activeIPodDropDownBox.getModelForIPod(iPod).refreshModel();

        inactiveIPodDropDownBox.getModelForIPod(iPod).refreshModel();

        // Reference comparison: a playlist box is reloaded only while its iPod box shows this
        // exact iPod object; boxes showing another iPod keep their lists.
        if (activeIPodDropDownBox.getSelectedIPod() == iPod) {
            activePlaylistDropDownBox.getModel().setPlaylists(activeIPodDropDownBox.getSelectedIPod().getITunesDBManager().getPlaylists());
            activePlaylistDropDownBox.repaint();
            activePlaylistDropDownBox.firePopupMenuWillBecomeInvisible();
        }

        if (inactiveIPodDropDownBox.getSelectedIPod() == iPod) {
            inactivePlaylistDropDownBox.getModel().setPlaylists(
                    inactiveIPodDropDownBox.getSelectedIPod().getITunesDBManager().getPlaylists());
            inactivePlaylistDropDownBox.repaint();
            inactivePlaylistDropDownBox.firePopupMenuWillBecomeInvisible();
        }
    }

    /**
     * Waits until the given dialog is visible.
     * 
     * @param dialog the dialog where progress is shown
     */
    static void waitForVisibleWindow(JDialog dialog) {
        while (!dialog.isVisible()) {
            try {
                // An interrupt is only logged and the waiting loop continues.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
