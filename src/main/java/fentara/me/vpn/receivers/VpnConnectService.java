/*
 * A started service that listens to VpnStatus for its whole lifetime. It does four things: it
 * stops on request, it starts a connection for the server it is given, it tracks user stops
 * against drops through connection states, and it asks the user or reconnects after a drop.
 * connect builds a VpnProfile from the per-user configuration file and the stored credentials.
 * tellUser clears lastServer, so later state changes are ignored until another "country" start
 * arrives.
 */
package fentara.me.vpn.receivers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;

import fentara.me.vpn.activitys.MyActivity;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.util.PreferenceManager;

/**
 * Connects to the server it is given (extra "country") with the user's downloaded configuration,
 * and watches the connection: when it drops without the user stopping it, it reconnects if
 * PreferenceManager.RECONNECT is on, and otherwise tells the user through the "reconnect" extra.
 * The extra "destroy_service" ends it.
 */
public class VpnConnectService extends Service implements VpnStatus.StateListener {

    /**
     * Null means there is nothing to reconnect. It is set by a "country" start and cleared by
     * "destroy_service" or tellUser.
     */
    Country lastServer;
    /**
     * True between EXITING and the next CONNECTING. A NOPROCESS in that window is a requested
     * stop, not a drop.
     */
    boolean stopping;

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with removeStateListener in onDestroy, so a destroyed instance no longer receives
        // states.
        VpnStatus.addStateListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is checked first, so an intent with both extras only stops the service.
        if (intent != null && intent.getStringExtra("destroy_service") != null) {
            lastServer = null;
            stopSelf();
        } else if (intent != null && intent.getParcelableExtra("country") != null) {
            lastServer = intent.getParcelableExtra("country");
            if (!connect(lastServer)) {
                tellUser();
            }
        }
        // The system will not restart the service with a null intent after killing it; the null
        // checks above still guard any null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void updateState(String state, String logMessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        // An example drop: CONNECTING clears stopping, then CONNECTED, then NOPROCESS with no
        // EXITING in between takes the reconnect branch.
        if (state.equals("CONNECTING")) {
            stopping = false;
        } else if (state.equals("CONNECTED") && lastServer != null) {
            // SelectCountry clears the selection when the connection drops; name the server again
            SelectCountry.position = lastServer.getNameCountry();
        } else if (state.equals("EXITING")) {
            stopping = true;
        } else if (state.equals("NOPROCESS") && !stopping && lastServer != null) {
            // If RECONNECT is off, the || short-circuits and connect is never tried. If it is on
            // but connect fails, the user is told.
            if (!PreferenceManager.getInstance(this).getBooleanFromSettings(PreferenceManager.RECONNECT)
                    || !connect(lastServer)) {
                tellUser();
            }
        }
    }

    /** Hands the server and the user's configuration to the VPN; false without a configuration. */
    boolean connect(Country server) {
        SharedPreferences mSettings = getSharedPreferences("SavedInformation", MODE_PRIVATE);
        String username = mSettings.getString("username", "");
        // The file is filesDir/configuration/<username>.ovpn; with no stored username the name is
        // just ".ovpn".
        File config = new File(getFilesDir() + "/configuration/" + username + ".ovpn");
        StringBuilder text = new StringBuilder();
        // A missing file throws FileNotFoundException, which is an IOException, so connect returns
        // false. try-with-resources closes the reader on every path.
        try (Reader reader = new InputStreamReader(new FileInputStream(config), "UTF-8")) {
            char[] buffer = new char[4096];
            // read returns -1 at end of file; each chunk of up to 4096 chars is appended as read.
            for (int n; (n = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
            // The "ch" value is stored URL-encoded and is decoded here before it goes into the
            // profile.
            String password = URLDecoder.decode(mSettings.getString("ch", ""), "UTF-8");
            ProfileManager.startProfile(this, new VpnProfile(server.getNameCountry(), text.toString(),
                    server.getAddress(), server.getPort(), server.getProto(), username, password));
            return true;
        } catch (IOException e) {
            Log.e("VpnConnectService", "no configuration " + e);
            return false;
        }
    }

    private void tellUser() {
        // Cleared first, so a NOPROCESS arriving after this does not start a second notice or
        // reconnect.
        lastServer = null;
        // A service must add NEW_TASK to start an activity. SINGLE_TOP delivers the intent to a
        // testMain already on top through onNewIntent instead of creating another.
        Intent intent = new Intent(this, testMain.running ? testMain.class : MyActivity.class);
        intent.putExtra("reconnect", "reconnect");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
