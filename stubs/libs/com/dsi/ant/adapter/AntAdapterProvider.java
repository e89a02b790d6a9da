// Stand-in for the ANT radio SDK class AntAdapterProvider.
package com.dsi.ant.adapter;

import java.util.ArrayList;
import java.util.Collections;

/** The adapters of the ANT radio service: the stand-in radio has one. */
public class AntAdapterProvider {

    public ArrayList<AdapterInfo> getAdaptersInfo() {
        // Always one adapter, not a list queried from the radio service.
        return new ArrayList<>(Collections.singletonList(new AdapterInfo()));
    }
}
