package fentara.me.vpn.fragments;

import android.support.v4.app.Fragment;

/**
 * A screen that tasks can link to (see MyAsync); nothing shows it yet.
 */
public class SliderFragment extends Fragment {
}
