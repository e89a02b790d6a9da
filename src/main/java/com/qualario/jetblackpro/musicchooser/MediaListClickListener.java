/*
 * Callbacks a media list uses to report item clicks and expansions.
 */
package com.qualario.jetblackpro.musicchooser;

import android.content.Intent;

public interface MediaListClickListener {
    void onItemClicked(Intent intent, boolean force);
    void onItemExpanded(Intent intent);
}
