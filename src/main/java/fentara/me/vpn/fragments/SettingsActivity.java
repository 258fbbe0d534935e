/*
 * Binds two checkboxes, a text field and a button to PreferenceManager. One shared checkbox
 * listener finds its key in the view's tag. Saved values are loaded into each control before its
 * listener is attached.
 */
package fentara.me.vpn.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import fentara.me.vpn.R;
import fentara.me.vpn.util.PreferenceManager;

/**
 * The app's settings: sound on connect and disconnect, the sound file, automatic reconnect, and
 * clearing the recent servers. Each setting is stored as it changes.
 */
public class SettingsActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_layout, container, false);
        // Final so the listeners below can use it.
        final PreferenceManager preferences = PreferenceManager.getInstance(getActivity());

        // A single listener serves both checkboxes, and each checkbox's tag names the key it
        // writes.
        CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.storeBooleanToSettings((String) button.getTag(), isChecked);
            }
        };
        CheckBox cbSound = (CheckBox) rootView.findViewById(R.id.cbSound);
        // The tag must be set before any change can fire, because the listener casts it to the key
        // String.
        cbSound.setTag(PreferenceManager.SOUND);
        // The saved value is set before the listener is attached, so restoring it does not write
        // it back.
        cbSound.setChecked(preferences.getBooleanFromSettings(PreferenceManager.SOUND));
        cbSound.setOnCheckedChangeListener(onChecked);
        CheckBox cbReconnect = (CheckBox) rootView.findViewById(R.id.cbReconnect);
        cbReconnect.setTag(PreferenceManager.RECONNECT);
        cbReconnect.setChecked(preferences.getBooleanFromSettings(PreferenceManager.RECONNECT));
        cbReconnect.setOnCheckedChangeListener(onChecked);

        EditText etSoundFile = (EditText) rootView.findViewById(R.id.etSoundFile);
        // Loaded before the watcher is added, so setting the text does not trigger a save.
        etSoundFile.setText(preferences.getStringFromSettings(PreferenceManager.SOUNDFILE));
        etSoundFile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved on every edit with surrounding spaces removed, so " a.mp3 " is stored as
                // "a.mp3".
                preferences.storeStringToSettings(PreferenceManager.SOUNDFILE, s.toString().trim());
            }
        });

        // The cast requires the host activity to implement SelectCountry.RecentCoutryManager.
        rootView.findViewById(R.id.btnClearRecent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectCountry.RecentCoutryManager) getActivity()).clearRecentCountries();
            }
        });
        return rootView;
    }
}
