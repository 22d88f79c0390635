package com.daldalin.bitterfeld.jakpod.components;

import com.daldalin.bitterfeld.ipod.itunesdbdata.Playlist;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of the playlists of the iPod chosen in its pane.
 */
public class PlaylistDropDownBox extends JComboBox<PlaylistWrapper> {
    private static final long serialVersionUID = -3785416349219745082L;

    /**
     * Creates an empty box.
     */
    public PlaylistDropDownBox() {
        super(new PlaylistDropDownBoxModel());
    }

    /**
     * @return the box's model
     */
    public PlaylistDropDownBoxModel getModel() {
        return (PlaylistDropDownBoxModel) super.getModel();
    }

    /**
     * @return the chosen playlist, or null
     */
    public Playlist getSelectedPlaylist() {
        PlaylistWrapper wrapper = (PlaylistWrapper) getSelectedItem();
        return wrapper == null ? null : wrapper.getPlaylist();
    }

    /**
     * The playlists of a playlist box.
     */
    public static class PlaylistDropDownBoxModel extends DefaultComboBoxModel<PlaylistWrapper> {
        private static final long serialVersionUID = 4305969937716935217L;

        /**
         * Replaces the entries; the first playlist is chosen.
         * 
         * @param playlists the playlists
         */
        public void setPlaylists(List<Playlist> playlists) {
            removeAllElements();
            for (Playlist playlist : playlists) {
                addElement(new PlaylistWrapper(playlist));
            }
        }
    }
}
