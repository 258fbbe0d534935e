/*
 * A fragment that shows the support layout and opens the support link from its button in whatever
 * app handles that address.
 */
package fentara.me.vpn.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fentara.me.vpn.R;

/**
 * How to reach support, and a button that opens the provider's support page.
 */
public class SupportActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.support_layout, container, false);
        rootView.findViewById(R.id.btnSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getString needs the fragment to be attached, which holds while its view can be
                // clicked.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.supportLink))));
            }
        });
        return rootView;
    }
}
