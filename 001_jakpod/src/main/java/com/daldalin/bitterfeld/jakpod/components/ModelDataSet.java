package com.daldalin.bitterfeld.jakpod.components;

import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;

/**
 * A track of a tree model and its checked flag. The title node and the playlist element nodes of
 * one track share its data set.
 */
public class ModelDataSet {
    private final Track track;

    private boolean selected;

    /**
     * @param track the track
     */
    public ModelDataSet(Track track) {
        this.track = track;
    }

    /**
     * @return the track
     */
    public Track getTrack() {
        return track;
    }

    /**
     * @param selected true when the track is checked
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return true when the track is checked
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @return the track's title, as the tree shows it
     */
    public String toString() {
        return track.getTrackTitle();
    }
}
