// Stand-in for Play services' Marker: a marker kept in its map's marker list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;
    private String mTitle;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mMapMarkers = mapMarkers;
        mTitle = options.getTitle();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * No snippet is ever set on the markers.
     */
    public String getSnippet() {
        return null;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
