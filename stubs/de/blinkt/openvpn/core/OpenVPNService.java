/*
 * Stand-in for the OpenVPN for Android library's OpenVPNService. No tunnel is made here (there
 * is no VPN device): started with a profile it reports CONNECTING, then CONNECTED; stopVPN
 * reports EXITING, then NOPROCESS. States are reported on the main thread.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class OpenVPNService extends Service implements OpenVPNManagement {

    private static OpenVPNService running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    private VpnProfile profile;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        profile = ProfileManager.getConnectedProfile();
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        running = this;
        report("CONNECTING", VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        report("CONNECTED", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    /** The running connection, or null when there is none. */
    public OpenVPNManagement getManagement() {
        return profile == null ? null : this;
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        if (profile == null) {
            return false;
        }
        report("EXITING", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        end();
        return true;
    }

    /** Makes the running connection drop, as a lost network would, without a stop. */
    public static void dropConnection() {
        if (running != null && running.profile != null) {
            running.end();
        }
    }

    private void end() {
        profile = null;
        running = null;
        report("NOPROCESS", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
    }

    private void report(final String state, final VpnStatus.ConnectionStatus level) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VpnStatus.updateStateString(state, "", 0, level);
            }
        });
    }
}
