/*
 * Hosts the song-picking fragment in the activity_music_chooser layout; the activity keeps no
 * models or views of its own, so both init hooks are empty.
 */
package com.qualario.jetblackpro.musicchooser;

import android.os.Bundle;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;

public class MusicChooserActivity extends BaseActionBarActivity {
	@Override
	protected void initModels() {
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.activity_music_chooser);

		// A recreated activity already gets its fragment back from the saved state, so a new one
		// is added only on first creation.
		if (pSavedInstanceState == null) {
			switchContent(MusicChooserFragment.newInstance());
		}
	}

}
