/*
 * Has no screen of its own. onCreate binds OpenVPNService with BIND_AUTO_CREATE, and the
 * connection callback does all the work and then ends the activity.
 */
package fentara.me.vpn.activitys;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Stops the running VPN: binds OpenVPNService, marks the profile disconnected, stops the VPN,
 * unbinds and finishes.
 */
public class HardDisconnectVPN extends Activity {

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OpenVPNService mService = ((OpenVPNService.LocalBinder) service).getService();
            // The profile is marked disconnected before the tunnel is told to stop, and this
            // happens even when there is no management interface.
            ProfileManager.setConntectedVpnProfileDisconnected(HardDisconnectVPN.this);
            // getManagement() may return null, so stopVPN is called only when a management
            // interface exists.
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
            }
            // Unbinds before finish so the binding this activity holds is released.
            unbindService(mConnection);
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, OpenVPNService.class), mConnection, BIND_AUTO_CREATE);
    }
}
