package fentara.me.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import de.blinkt.openvpn.core.VpnStatus;
import fentara.me.vpn.activitys.MyActivity;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.fragments.SelectCountry;
import providerapi.ProviderApiServer;

/**
 * Runs each test against the provider API replacement started in-process, with the app's
 * api_url setting pointed at it, and plays the host's part: started activities and services
 * are taken from Robolectric and run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ProviderApiServer server;
    protected Application app;
    protected ActivityController<testMain> mainController;
    protected Intent mainIntent;
    protected final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startServer() {
        server = ProviderApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("api_url", server.baseUrl()).commit();
        ReflectionHelpers.<ArrayList<?>>getStaticField(VpnStatus.class, "listeners").clear();
        SelectCountry.position = "";
        SelectCountry.check = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the app to start an activity of the given class, skipping others. */
    protected Intent waitForStarted(Class<? extends Activity> activity) {
        final Intent[] found = {null};
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activity.getName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected ArrayList<Intent> startedServices() {
        ArrayList<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /** Delivers every started service intent to one instance per service, as the system does. */
    protected void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GET straight to the replacement server, for a test's own setup. */
    protected String api(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    protected String cookie(String user, String password) throws Exception {
        return new JSONObject(api("/query/checksession/username/" + user + "/password/" + password + ".json"))
                .getJSONObject("data").getString("cookie_id");
    }

    protected void register(String user, String password) throws Exception {
        api("/input/registeruser/email/" + user + "@mail.example/ip/1/password/" + password + "/username/" + user + ".json");
    }

    /**
     * Registers "alice" (with the free plan when member), lets MyActivity sign her in with the
     * saved credentials, and opens testMain with what the sign-in hands over.
     */
    protected testMain signedInMain(boolean member) throws Exception {
        register("alice", "Secret12");
        if (member) {
            api("/input/activatefreevpn/cookie_id/" + cookie("alice", "Secret12") + "/username/alice/vpn_id/119.json");
        }
        prefs().edit().putString("username", "alice").putString("ch", "Secret12").commit();
        Robolectric.buildActivity(MyActivity.class).setup();
        mainIntent = waitForStarted(testMain.class);
        return openMain();
    }

    /** Opens testMain with the sign-in's intent and waits for the public address. */
    protected testMain openMain() {
        mainController = Robolectric.buildActivity(testMain.class, mainIntent).setup();
        SelectCountry country = selectCountry(mainController.get());
        waitFor(() -> country.tvIPAddress.getText().length() > 0);
        return mainController.get();
    }

    protected SelectCountry selectCountry(testMain main) {
        return (SelectCountry) main.getSupportFragmentManager().findFragmentByTag("country");
    }
}
