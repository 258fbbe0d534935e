package fentara.me.vpn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fentara.me.vpn.AppTestBase;
import fentara.me.vpn.CountryList;
import fentara.me.vpn.R;

public class SignInJobsTest extends AppTestBase {

    @Test
    public void savedCredentialsOpenTheMainScreenWithServersAndMembership() throws Exception {
        register("alice", "Secret12");
        api("/input/activatefreevpn/cookie_id/" + cookie("alice", "Secret12") + "/username/alice/vpn_id/119.json");
        prefs().edit().putString("username", "alice").putString("ch", "Secret12").commit();

        Robolectric.buildActivity(MyActivity.class).setup();

        Intent intent = waitForStarted(testMain.class);
        CountryList list = intent.getParcelableExtra("CountryList");
        assertEquals(6, list.asNameCountry.length);
        assertEquals("30 days", list.daysleft);
        assertEquals(1, list.status);
        assertEquals("no", intent.getStringExtra("newuser"));
    }

    @Test
    public void changedPasswordSendsToSignIn() throws Exception {
        register("alice", "Secret12");
        prefs().edit().putString("username", "alice").putString("ch", "Other123").commit();

        Robolectric.buildActivity(MyActivity.class).setup();

        waitForStarted(SignIn.class);
        assertEquals("Your Password is changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableSessionCheckIsToldAndLoginShowsAgain() throws Exception {
        prefs().edit().putString("api_url", server.baseUrl() + "/none")
                .putString("username", "alice").putString("ch", "Secret12").commit();

        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();

        waitFor(() -> activity.ivLogin.getVisibility() == View.VISIBLE);
        assertEquals("Trouble reaching the server, please try again", ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.ivLoading).getAnimation());
    }

    @Test
    public void loginWithoutSavedPasswordOpensSignIn() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        activity.clickLogin(null);
        assertEquals(SignIn.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkIsToldAndNothingStarts() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        activity.clickLogin(null);
        assertEquals("Trouble accessing the internet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private SignIn signIn(String user, String password) {
        SignIn activity = Robolectric.buildActivity(SignIn.class).setup().get();
        ((EditText) activity.findViewById(R.id.etUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.clickSignIn(null);
        return activity;
    }

    @Test
    public void signInOpensTheMainScreenAndKeepsTheCredentials() throws Exception {
        register("bob", "Pass+word1");
        signIn("Bob", "Pass word1");

        Intent intent = waitForStarted(testMain.class);
        assertEquals(6, ((CountryList) intent.getParcelableExtra("CountryList")).asPort.length);
        assertEquals("Pass+word1", prefs().getString("ch", ""));
        assertTrue(new java.io.File(app.getFilesDir(), "configuration/bob.ovpn").exists());
    }

    @Test
    public void blankFieldsAreToldWithoutARequest() {
        SignIn activity = signIn(" ", "");
        assertEquals("Username field is blank\nPassword field is blank", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.btnSignIn.isEnabled());
    }

    @Test
    public void wrongPasswordIsShownAndTheButtonWorksAgain() throws Exception {
        register("bob", "Secret12");
        SignIn activity = signIn("bob", "Wrong123");
        waitFor(() -> activity.btnSignIn.isEnabled());
        assertEquals("Wrong username or password", activity.tvLoginStatus.getText().toString());
    }

    @Test
    public void cancelForgotPasswordAndRegisterLeadOn() {
        SignIn activity = Robolectric.buildActivity(SignIn.class).setup().get();
        activity.clickRegister(null);
        assertEquals(app.getString(R.string.registerLink), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.clickForgotPassword(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.forgotPasswordlink), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.clickCancel(null);
        assertEquals(MyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private RegisterActivity register(String user, String password, String confirm) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etRegisterUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.etRegisterPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etRegisterConfirmPassword)).setText(confirm);
        ((EditText) activity.findViewById(R.id.etRegisterEmail)).setText("carol@mail.example");
        activity.clickRegister(null);
        return activity;
    }

    @Test
    public void registeringANewAccountOpensTheMainScreen() throws Exception {
        register("Carol", "Secret12", "Secret12");

        assertEquals("yes", waitForStarted(testMain.class).getStringExtra("newuser"));
        assertEquals("valid", new org.json.JSONObject(api("/query/checksession/username/carol/password/Secret12.json"))
                .getJSONObject("data").getString("session"));
    }

    @Test
    public void registerRulesAreToldWithoutARequest() {
        register("", "", "");
        assertEquals("Username is empty\nPassword is empty\nConfirm Password field is empty",
                ShadowToast.getTextOfLatestToast());
        register("carol", "Secret12", "Secret13");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        register("carol", "secret12", "secret12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("mPassword should be 7 Characters"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aTakenUsernameShowsTheServersReason() throws Exception {
        register("carol", "Secret12");
        RegisterActivity activity = register("carol", "Other123", "Other123");
        waitFor(() -> activity.asyncTask == null);
        assertEquals("Username already exists", activity.tvLoginStatus.getText().toString());
        activity.clickHaveAcc(null);
        assertEquals(SignIn.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutStopsTheVpnEndsTheSessionAndShowsSignIn() throws Exception {
        testMain main = signedInMain(true);
        String cookie = prefs().getString("cookie", "");

        main.takeActionOnClick(7);

        assertEquals(HardDisconnectVPN.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startedServices().stream().anyMatch(i -> i.hasExtra("destroy_service")));
        assertEquals("", prefs().getString("ch", "x"));
        waitForStarted(SignIn.class);
        assertEquals("unknown", new org.json.JSONObject(api("/query/logoutsession/username/alice/cookie_id/"
                + cookie + ".json")).getJSONObject("data").getString("session"));
        assertNotNull(main);
    }
}
