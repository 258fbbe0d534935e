/*
 * Tests the connect and disconnect flow through the server list. The connect helper signs in a
 * member, taps the first server row, runs the started services and waits for the button and
 * address lookup to settle. Later tests reuse it and then simulate a disconnect, a dropped
 * connection, or the back key. State is checked through SelectCountry's static check and position
 * fields, the recent list, colours and the shadowed media player and services.
 */
package fentara.me.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.blinkt.openvpn.core.OpenVPNService;
import fentara.me.vpn.activitys.HardDisconnectVPN;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.util.PreferenceManager;

public class VpnConnectionTest extends AppTestBase {

    testMain main;
    SelectCountry country;

    /** Signs in, taps "Germany 1" and lets the services connect. */
    private void connect() throws Exception {
        // true activates the free plan first, so the account has servers to connect to.
        main = signedInMain(true);
        country = selectCountry(main);
        tapGermany();
        // Delivers the service starts queued by the tap, which lets VpnConnectService and then
        // OpenVPNService run.
        runServices();
        awaitButton("Connected");
        // the address is looked up again two seconds after the connect
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A null asyncTask means the repeated address lookup has finished, so later assertions do
        // not race it.
        waitFor(() -> country.asyncTask == null);
    }

    private void tapGermany() {
        // The list has two rows, then the recent servers, then one more row before the servers.
        // With no recent servers this gives row 3; after one connect it gives row 4, the row
        // checked in the disconnect test.
        int row = 2 + main.recentServersList.size() + 1;
        country.journalListView.performItemClick(country.adapter.getView(row, null, country.journalListView), row, row);
    }

    private void awaitButton(String text) {
        waitFor(() -> {
            // Each poll advances the main looper clock by one second, so delayed posts such as
            // state updates get to run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return country.btnSlider.getText().toString().equals(text);
        });
    }

    @Test
    public void tappingAServerConnectsAndPlaysTheConnectSound() throws Exception {
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // The 200 ms duration lets the shadow player reach completion. The create listener
        // collects every player so the last one can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PreferenceManager.getInstance(app).storeBooleanToSettings(PreferenceManager.SOUND, true);

        connect();

        assertTrue(SelectCountry.check);
        assertEquals("Germany 1", SelectCountry.position);
        assertEquals("Germany 1", main.recentServersList.get(0).getNameCountry());
        assertEquals(app.getResources().getColor(R.color.state_connected),
                ((ColorDrawable) country.btnSlider.getBackground()).getColor());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void tappingTheConnectedServerDisconnects() throws Exception {
        connect();
        // Binding to OpenVPNService returns the running instance's binder, so HardDisconnectVPN
        // can reach it to stop the tunnel.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                services.get(OpenVPNService.class).get().onBind(null));

        tapGermany();
        // Tapping the already connected server starts HardDisconnectVPN instead of reconnecting.
        Intent disconnect = shadowOf(app).getNextStartedActivity();
        assertEquals(HardDisconnectVPN.class.getName(), disconnect.getComponent().getClassName());
        Robolectric.buildActivity(HardDisconnectVPN.class, disconnect).setup();
        awaitButton("Disconnected");

        assertFalse(SelectCountry.check);
        assertEquals("", SelectCountry.position);
        assertEquals(app.getResources().getColor(R.color.white), ((ColorDrawable) country.adapter
                .getView(4, null, country.journalListView).getBackground()).getColor());
        // A null management interface shows the tunnel process was stopped.
        assertNull(((OpenVPNService) services.get(OpenVPNService.class).get()).getManagement());
    }

    @Test
    public void aDroppedConnectionReconnectsWhenReconnectIsOn() throws Exception {
        PreferenceManager.getInstance(app).storeBooleanToSettings(PreferenceManager.RECONNECT, true);
        connect();

        // Simulates a drop without a user stop. VpnConnectService sees NOPROCESS without EXITING
        // and, with RECONNECT on, starts the profile again; runServices then runs it.
        OpenVPNService.dropConnection();
        ShadowLooper.idleMainLooper();
        assertFalse(SelectCountry.check);
        runServices();
        waitFor(() -> SelectCountry.check);

        // A reconnect shows no alert dialog, and the server counts as connected again, because
        // tapping it opens the disconnect screen.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        tapGermany();
        assertEquals(HardDisconnectVPN.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDroppedConnectionIsToldWhenReconnectIsOff() throws Exception {
        connect();

        OpenVPNService.dropConnection();
        ShadowLooper.idleMainLooper();
        // With RECONNECT off, tellUser starts testMain with the "reconnect" extra; newIntent
        // delivers it as SINGLE_TOP would, and testMain answers with the failure dialog.
        Intent intent = waitForStarted(testMain.class);
        mainController.newIntent(intent);

        assertEquals("Failed to connect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void backWhileConnectedKeepsTheApp() throws Exception {
        connect();
        // A true return shows testMain consumed back itself rather than finishing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
    }
}
