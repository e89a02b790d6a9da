// Stand-in for Play services' UiSettings: the map's user-interface switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMyLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
