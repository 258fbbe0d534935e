/*
 * A logout task started from testMain. link(testMain) must be called before execute, because
 * onPreExecute uses the activity to show the dialog and build the URL. The background step parses
 * the session status. onPostExecute hides the dialog, warns unless the status is "logout", and
 * leaves for SignIn.
 */
package fentara.me.vpn.asyncs;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.util.APiUrlHelper;
import fentara.me.vpn.util.PreferenceManager;

/**
 * Ends the server session stored in "SavedInformation" and opens SignIn in a cleared task,
 * whatever the outcome; a failed request also shows "Logout Error".
 */
public class GetLogout extends AsyncTask<Void, Void, String> implements MyAsync {

    /**
     * Set only by link(testMain); every callback uses it.
     */
    testMain activity;
    String url;

    @Override
    protected void onPreExecute() {
        activity.showDialog();
        PreferenceManager preferences = PreferenceManager.getInstance(activity);
        // Built from the stored username and cookie, for example base +
        // "/query/logoutsession/username/bob/cookie_id/abc.json".
        url = APiUrlHelper.getInstance(activity).getUrl() + "/query/logoutsession/username/"
                + preferences.getStringFromMSettings("username") + "/cookie_id/"
                + preferences.getStringFromMSettings("cookie") + ".json";
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String json = new DefaultHttpClient().execute(new HttpGet(url), new BasicResponseHandler());
            // The "data" field holds JSON as a string, so it is parsed a second time to reach
            // "session".
            return new JSONObject(new JSONObject(json).getString("data")).getString("session");
        } catch (Exception e) {
            Log.e("TAG", "GetLogout DIB=" + e);
            // Returns "" rather than null, so onPostExecute can call equals and treat the failure
            // as a logout error.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String session) {
        activity.hideDialog();
        if (!session.equals("logout")) {
            Toast.makeText(activity, "Logout Error", Toast.LENGTH_SHORT).show();
        }
        // The clear-task and new-task flags empty the back stack, so Back cannot return to the
        // signed-in screens.
        activity.startActivity(new Intent(activity, SignIn.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finish();
    }

    @Override
    public void link(testMain main) {
        activity = main;
    }

    @Override
    public void unLink() {
        activity = null;
    }
}
