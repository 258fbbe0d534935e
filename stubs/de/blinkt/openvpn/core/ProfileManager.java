/*
 * Stand-in for the OpenVPN for Android library's ProfileManager: keeps the profile to connect
 * and starts the stand-in OpenVPNService with it.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public class ProfileManager {

    private static VpnProfile connectedProfile;

    public static void startProfile(Context context, VpnProfile profile) {
        connectedProfile = profile;
        context.startService(new Intent(context, OpenVPNService.class));
    }

    public static VpnProfile getConnectedProfile() {
        return connectedProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
