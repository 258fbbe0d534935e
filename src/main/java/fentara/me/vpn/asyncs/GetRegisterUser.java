package fentara.me.vpn.asyncs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.RegisterActivity;
import fentara.me.vpn.activitys.testMain;

/**
 * Registers a new account. Parameters: the check-session URL, username, encoded password and
 * the register URL. A made account is signed in and opens testMain as a new user; a refusal
 * shows the server's reason.
 */
public class GetRegisterUser extends AsyncTask<String, String, String> implements MyAsync {

    /**
     * Set by link(RegisterActivity) before execute; the pre and post steps write to its views.
     */
    RegisterActivity activity;
    /**
     * Stays at this default when the request fails before the server's message is read.
     */
    String message = "Registration failed, please try again";
    /**
     * Empty defaults let onPostExecute compare session safely when no response arrives; cookie_id
     * and password are written to preferences only on success.
     */
    String session = "", cookie_id = "", password = "";

    @Override
    protected void onPreExecute() {
        activity.ivLoading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.circle_anim));
        activity.tvLoginStatus.setText("Creating account...");
    }

    @Override
    protected String doInBackground(String... params) {
        // Kept in a field so onPostExecute can store it as "ch" once the session is valid.
        password = params[2];
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The register URL is called first, and the check-session URL only after status "1".
            // This order matters because a session can exist only for an account that was created.
            JSONObject obj = new JSONObject(new JSONObject(httpClient.execute(new HttpGet(params[3]),
                    new BasicResponseHandler())).getString("data"));
            message = obj.getString("message");
            if (obj.getString("status").equals("1")) {
                obj = new JSONObject(new JSONObject(httpClient.execute(new HttpGet(params[0]),
                        new BasicResponseHandler())).getString("data"));
                session = obj.getString("session");
                // optString gives "" when the response has no cookie_id, instead of throwing.
                cookie_id = obj.optString("cookie_id");
            }
        } catch (Exception e) {
            Log.e("TAG", "GetRegisterUser DIB=" + e);
        }
        // The result travels in the message, session and cookie_id fields, not in the return
        // value.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        activity.ivLoading.clearAnimation();
        // Clears the screen's reference so it knows no task is running.
        activity.asyncTask = null;
        // Only a "valid" session counts as success; a failed request leaves session "" and shows
        // the message.
        if (session.equals("valid")) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE).edit();
            editor.putString("ch", password);
            editor.putString("cookie", cookie_id);
            editor.apply();
            activity.startActivity(new Intent(activity, testMain.class).putExtra("newuser", "yes"));
            activity.finish();
        } else {
            activity.tvLoginStatus.setText(message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void link(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void unLink() {
        activity = null;
    }
}
