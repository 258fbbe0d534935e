/*
 * Tests the screens outside the connect flow: drawer and television navigation, settings, support
 * and profile, the payments pager, and the buy flow through GetApprovedPayment. Each test signs in
 * through AppTestBase, switches screens with drawer selections or takeActionOnClick, and idles the
 * main looper before reading the shown fragment or title. The buy helper taps a plan and builds
 * whatever activity that tap started. processText then waits for the OK button that marks the end
 * of the server check. Server failures are made by pointing api_url at a "/none" path on the
 * replacement server, and paid checkouts by recording transactions on it.
 */
package fentara.me.vpn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import checkout.PayPalCheckout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fentara.me.vpn.AppTestBase;
import fentara.me.vpn.CountryList;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetApprovedPayment;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.SettingsActivity;
import fentara.me.vpn.fragments.SupportActivity;
import fentara.me.vpn.util.PreferenceManager;

public class OtherScreensTest extends AppTestBase {

    /**
     * Idles first so pending fragment transactions are committed; returns the first visible
     * fragment, or null if none is visible.
     */
    private Fragment shown(testMain main) {
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private String title(testMain main) {
        ShadowLooper.idleMainLooper();
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void theDrawerOpensSettingsSupportAndTheServerList() throws Exception {
        testMain main = signedInMain(true);

        // Index 2 opens settings. Selecting it a second time still adds a back stack entry, so the
        // count becomes 2. Selecting 1 later returns to the server list with a count of 1.
        main.drawer.setSelection(2, true);
        assertTrue(shown(main) instanceof SettingsActivity);
        assertEquals("Settings", title(main));
        main.drawer.setSelection(2, true);
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
        main.drawer.setSelection(6, true);
        assertTrue(shown(main) instanceof SupportActivity);
        assertEquals("Support", title(main));
        main.drawer.setSelection(1, true);
        assertEquals(main.country, shown(main));
        assertEquals(main.getString(R.string.app_name), title(main));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void onATelevisionTheButtonPanelNavigates() throws Exception {
        // Setting the television mode before sign-in makes testMain show the button panel instead
        // of relying on the drawer.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        testMain main = signedInMain(true);

        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.buttonPanel).getVisibility());
        main.findViewById(R.id.support).performClick();
        assertEquals("Support", title(main));
        main.findViewById(R.id.connection).performClick();
        assertEquals(main.country, shown(main));
    }

    @Test
    public void settingsAreStoredAndClearEmptiesRecentServers() throws Exception {
        testMain main = signedInMain(true);
        // Adds one recent server so the clear button has something to remove.
        main.addCountry(main.serversList.get(0));
        // Index 2 is the same settings screen the drawer opens.
        main.takeActionOnClick(2);
        ShadowLooper.idleMainLooper();

        ((CheckBox) main.findViewById(R.id.cbSound)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.cbReconnect)).setChecked(true);
        ((EditText) main.findViewById(R.id.etSoundFile)).setText("/sdcard/ding.mp3");
        // The values are asserted straight after the clicks with no save step, so the checkboxes
        // and text field write to Settings as they change.
        main.findViewById(R.id.btnClearRecent).performClick();

        PreferenceManager preferences = PreferenceManager.getInstance(app);
        assertTrue(preferences.getBooleanFromSettings(PreferenceManager.SOUND));
        assertTrue(preferences.getBooleanFromSettings(PreferenceManager.RECONNECT));
        assertEquals("/sdcard/ding.mp3", preferences.getStringFromSettings(PreferenceManager.SOUNDFILE));
        assertTrue(main.recentServersList.isEmpty());
        // The adapter is rebuilt without recent rows, so its count reflects the cleared list.
        assertEquals(8, main.country.adapter.getCount());
    }

    @Test
    public void supportAndProfileShowTheUsersValues() throws Exception {
        testMain main = signedInMain(true);
        main.takeActionOnClick(6);
        ShadowLooper.idleMainLooper();
        // The started intent's data must be the supportLink string, matching SupportActivity's
        // ACTION_VIEW intent.
        main.findViewById(R.id.btnSupport).performClick();
        assertEquals(main.getString(R.string.supportLink), shadowOf(app).getNextStartedActivity().getDataString());

        // Index 3 is the profile. Its values come from the free plan activated by
        // signedInMain(true).
        main.takeActionOnClick(3);
        ShadowLooper.idleMainLooper();
        assertEquals("alice", ((TextView) main.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("Free 30 days", ((TextView) main.findViewById(R.id.tvMembership)).getText().toString());
        assertEquals("30 days", ((TextView) main.findViewById(R.id.tvDaysLeft)).getText().toString());
    }

    private ViewPager payments(testMain main) {
        // Index 5 is payments. Its load runs as asyncTask, and null marks it done.
        main.takeActionOnClick(5);
        PaymentsActivity payments = (PaymentsActivity) shown(main);
        waitFor(() -> payments.asyncTask == null);
        return (ViewPager) main.findViewById(R.id.pager);
    }

    @Test
    public void paymentsArePagedWithTheIndicatorSet() throws Exception {
        testMain main = signedInMain(true);
        ViewPager pager = payments(main);
        // A member has exactly one payment, from the free plan activation, so the pager has one
        // page.
        assertEquals(1, pager.getAdapter().getCount());
        // The indicator radius is 10 dp, so it is compared in pixels through the display density.
        assertEquals(10 * main.getResources().getDisplayMetrics().density,
                ((CirclePageIndicator) main.findViewById(R.id.indicator)).getRadius(), 0.01);
    }

    @Test
    public void noPaymentsOrAFailedLoadGiveAnEmptyPager() throws Exception {
        testMain main = signedInMain(false);
        assertEquals(0, payments(main).getAdapter().getCount());
        // Requests under "/none" fail, so reopening payments after leaving the screen shows the
        // failed load as an empty pager.
        prefs().edit().putString("api_url", server.baseUrl() + "/none").commit();
        main.takeActionOnClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, payments(main).getAdapter().getCount());
    }

    /** Taps a plan on the buy screen and opens the payment screen it starts, if any. */
    private ActivityController<GetApprovedPayment> buy(testMain main, int plan) {
        // Idles so the previous screen change has settled before the buy screen opens.
        ShadowLooper.idleMainLooper();
        main.takeActionOnClick(4);
        ListView plans = (ListView) shown(main).getView().findViewById(R.id.lvPlans);
        plans.performItemClick(plans.getAdapter().getView(plan, null, plans), plan, plan);
        // Null when the tap started no activity, as for a paid plan whose checkout did not
        // complete.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(GetApprovedPayment.class, intent).setup();
    }

    private String processText(ActivityController<GetApprovedPayment> payment) {
        TextView processView = (TextView) payment.get().findViewById(R.id.processView);
        // The OK button appears only when the check ends, so the text read after it is the final
        // result.
        waitFor(() -> payment.get().findViewById(R.id.okButton).getVisibility() == android.view.View.VISIBLE);
        return processView.getText().toString();
    }

    @Test
    public void theFreePlanActivatesOnceAndTheNextSignInHasServers() throws Exception {
        testMain main = signedInMain(false);
        // Plan 0 is the free plan; the first activation succeeds.
        assertEquals("Successfully activated Free account, please click the button", processText(buy(main, 0)));
        // Returns to the server list so the next buy opens a fresh buy screen.
        main.takeActionOnClick(1);
        ActivityController<GetApprovedPayment> again = buy(main, 0);
        assertEquals("Failed. Because Your account is already used the free trial", processText(again));

        // OK and then the dialog's negative button end in the sign-in screen, which the test
        // builds itself to sign in again.
        again.get().findViewById(R.id.okButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForStarted(SignIn.class);
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        ((EditText) signIn.findViewById(R.id.etUsername)).setText("alice");
        ((EditText) signIn.findViewById(R.id.etPassword)).setText("Secret12");
        signIn.clickSignIn(null);
        // The sign-in hands over the server list; status 1 with six servers shows the free plan
        // now grants servers.
        CountryList list = waitForStarted(testMain.class).getParcelableExtra("CountryList");
        assertEquals(1, list.status);
        assertEquals(6, list.asNameCountry.length);
    }

    @Test
    public void aPaidPlanIsVerifiedOnlyForARecordedTransaction() throws Exception {
        testMain main = signedInMain(false);
        // With no paid transaction set, no payment screen starts and a toast explains why.
        assertEquals(null, buy(main, 1));
        assertEquals("The payment was not completed", ShadowToast.getTextOfLatestToast());

        // The replacement server records TX1 for vpn_id "120" and the checkout stub reports TX1 as
        // paid, so verification succeeds and the intent carries that vpn_id.
        server.recordTransaction("TX1", "120");
        PayPalCheckout.setPaidTransaction("TX1");
        main.takeActionOnClick(1);
        ActivityController<GetApprovedPayment> paid = buy(main, 1);
        assertEquals("120", paid.getIntent().getStringExtra("vpn_id"));
        assertEquals("Successful payment via PayPal", processText(paid));

        // TX2 was never recorded on the server, so verification fails.
        PayPalCheckout.setPaidTransaction("TX2");
        main.takeActionOnClick(1);
        assertEquals("Failed attempt to pay via PayPal", processText(buy(main, 1)));

        PayPalCheckout.setPaidTransaction("TX3");
        // The "/none" prefix makes the verifying request itself fail, giving the read-failure
        // text.
        prefs().edit().putString("api_url", server.baseUrl() + "/none").commit();
        main.takeActionOnClick(1);
        assertEquals("Failed to read the server's response", processText(buy(main, 1)));
    }

    @Test
    public void turningThePaymentScreenDuringACheckKeepsTheCheck() throws Exception {
        testMain main = signedInMain(false);
        ActivityController<GetApprovedPayment> payment = buy(main, 0);
        // Recreating the activity during the check must still deliver the result to the new
        // instance and leave no progress dialog as the latest dialog.
        payment.recreate();
        assertEquals("Successfully activated Free account, please click the button", processText(payment));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
