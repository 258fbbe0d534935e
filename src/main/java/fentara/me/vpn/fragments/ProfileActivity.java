/*
 * Shows the stored username together with the membership and days left from the host testMain's
 * CountryList.
 */
package fentara.me.vpn.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fentara.me.vpn.CountryList;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.util.PreferenceManager;

/**
 * The signed-in user's name, membership and days left.
 */
public class ProfileActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_layout, container, false);
        ((TextView) rootView.findViewById(R.id.tvUsername))
                .setText(PreferenceManager.getInstance(getActivity()).getStringFromMSettings("username"));
        // The cast requires the fragment to be hosted by testMain; any other host throws
        // ClassCastException.
        CountryList countryList = ((testMain) getActivity()).countryList;
        // Without a CountryList, the membership and days-left views keep whatever text the layout
        // gives them.
        if (countryList != null) {
            ((TextView) rootView.findViewById(R.id.tvMembership)).setText(countryList.membership);
            ((TextView) rootView.findViewById(R.id.tvDaysLeft)).setText(countryList.daysleft);
        }
        return rootView;
    }
}
