/*
 * Stand-in for the OpenVPN for Android library's BaseActivity (the library is not served by
 * any registry). Only what this app calls: it is the AppCompat activity every screen extends.
 */
package de.blinkt.openvpn.activities;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
