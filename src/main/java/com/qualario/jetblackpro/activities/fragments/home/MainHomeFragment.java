package com.qualario.jetblackpro.activities.fragments.home;

import com.qualario.jetblackpro.activities.fragments.MainSessionFragment;

/**
 * The home tab's training session list.
 */
public class MainHomeFragment extends MainSessionFragment {
}
