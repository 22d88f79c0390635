package com.daldalin.bitterfeld.jakpod.components;

import com.daldalin.bitterfeld.ipod.itunesdbdata.Playlist;

/**
 * A playlist as a tree node or list entry shows it: by its name.
 */
public class PlaylistWrapper {
    private final Playlist playlist;

    /**
     * @param playlist the playlist
     */
    public PlaylistWrapper(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @return the playlist
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @return true for a playlist the iPod fills by rules
     */
    public boolean isDynamic() {
        return playlist.isDynamic();
    }

    /**
     * @return the playlist's name
     */
    public String toString() {
        return playlist.getName();
    }
}
