/*
 * Sign-in screen that checks the username and password fields, builds three request URLs from the
 * API base address and string-resource templates, and runs a background SignInSystem task linked
 * back to this activity. The running task is kept in asyncTask so that onCreate can relink it
 * after a configuration change and restart the loading animation. Cancel stops that task and
 * returns to MyActivity, while the forgot-password and register buttons open links in a browser.
 * An inner task can fetch a JSON reply and show its "password" text in a dialog.
 */
package fentara.me.vpn.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.activities.BaseActivity;

import java.net.URLEncoder;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.SignInSystem;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SliderFragment;
import fentara.me.vpn.util.APiUrlHelper;

public class SignIn extends BaseActivity {


    EditText username;
    EditText password;
    public ImageView ivLoading;
    public Button ivLogin;
    Animation animCircle;
    public Button btnSignIn;
    public Button btnCancel;
    public TextView tvLoginStatus;
    /**
     * The task started by the latest sign-in tap; it stays null until then, which is why
     * clickCancel checks it before cancelling.
     */
    SignInSystem signIn;


    /**
     * Holds whichever task is linked to this activity: onCreate restores it from the
     * non-configuration instance, clickSignIn sets it, and ForgotPassword clears it when done.
     */
    public MyAsync asyncTask = null;
    SharedPreferences mSettings;
    /**
     * Set in clickSignIn just before the URLs are built: the username lowercased and trimmed, the
     * password URL-encoded.
     */
    String mUsername;
    String mPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        // The toolbar is still registered as the action bar but hidden; the null check covers
        // layouts without that view.
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        username = (EditText) findViewById(R.id.etUsername);
        password = (EditText) findViewById(R.id.etPassword);
        ivLoading = (ImageView) findViewById(R.id.ivLoading);
        ivLogin = (Button) findViewById(R.id.ivLogin);
        animCircle = AnimationUtils.loadAnimation(this, R.anim.circle_anim);
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        tvLoginStatus = (TextView) findViewById(R.id.tvLoginStatus);

        // Reattach a sign-in task that survived a configuration change
        asyncTask = (MyAsync) getLastNonConfigurationInstance();
        if (asyncTask != null) {
            asyncTask.link(this);
            ivLoading.startAnimation(animCircle);
        }

        mSettings = getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);

    }


    protected void onStop() {
        super.onStop();

    }


    /**
     * Cancels the sign-in task with interruption allowed, if one was started, then opens
     * MyActivity and finishes this screen so Back does not return here.
     */
    public void clickCancel(View v) {
        if (signIn != null) {
            signIn.cancel(true);

        }
        startActivity(new Intent(this, MyActivity.class));
        finish();


    }

    /**
     * Without a connected network only a toast is shown and no task starts.
     */
    public void clickSignIn(View v) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            Log.d("MyLog", "start ");
            // Hides the keyboard of the focused view; when nothing has focus the keyboard is left
            // alone.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }



            // The username is checked after trimming but the password is not, so a password of
            // spaces passes. If both are blank, one toast shows "Username field is blank", a
            // newline, then "Password field is blank".
            if (username.getText().toString().trim().equals("") || password.getText().toString().equals("")) {

                String result = "";
                if (username.getText().toString().trim().equals("")) {

                    result += "Username field is blank";
                }

                if (password.getText().toString().equals("")) {

                    if (!result.equals("")) {
                        result += "\n";
                    }
                    result += "Password field is blank";
                }
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                return;
            }
            ivLoading.startAnimation(animCircle);
            // Example: " Alice " becomes "alice", and a password "a b&c" is encoded as "a+b%26c"
            // before it goes into the URL paths.
            mUsername = username.getText().toString().toLowerCase().trim();
            mPassword = URLEncoder.encode(password.getText().toString());

            // With those values the query ends in
            // "/query/checksession/username/alice/password/a+b%26c.json" after the API base URL.
            String query = APiUrlHelper.getInstance(this).getUrl() + "/query/checksession/username/" + mUsername + "/password/" + mPassword + ".json";

            String apiUrl = APiUrlHelper.getInstance(this).getUrl();
            // The servers template is filled with brandVariant, username and password in that
            // order; the membership template below takes username then password.
            String linkServers = String.format( apiUrl + getString(R.string.servers_link), getString(R.string.brandVariant), mUsername, mPassword);

            String urlM = String.format( apiUrl + getString(R.string.membership_link), mUsername, mPassword);

            // The same task goes into both fields so Cancel and relinking reach it, and it is
            // linked before execute so its callbacks have the activity. Arguments are passed in
            // the order query, username, password, servers URL, membership URL.
            signIn = new SignInSystem();
            asyncTask = signIn;
            signIn.link(this);
            signIn.execute(query, mUsername, mPassword, linkServers, urlM);


            // Disabled so a second tap cannot start another task while this one runs.
            btnSignIn.setEnabled(false);
        } else {
            Toast.makeText(this, "Trouble accessing the internet", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The dialog cannot be dismissed by Back; only Reset Password opens the forgotPasswordlink
     * page, and Cancel just closes it.
     */
    public void clickForgotPassword(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name).setMessage("Are you sure you want to reset your password?").setIcon(R.drawable.icon).setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }}).setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.forgotPasswordlink))));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }





    public void clickRegister(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.registerLink))));
    }



    /**
     * Takes a URL as params[0], sends a GET on a background thread, reads "data" from the reply as
     * nested JSON and keeps its "password" field as the message to show.
     */
    class ForgotPassword  extends AsyncTask<String, String, String> implements MyAsync {

        SignIn activity;
        public void link(SignIn a) {
            activity = a;
        }
        public void unLink() {
            activity = null;
        }
        String data;
        String session;
        /**
         * Starts empty so onPostExecute still has a string when the request or parsing fails.
         */
        String password = "";

        @Override
        protected void onPreExecute() {
            // As an inner class it drives the outer activity's spinner directly.
            ivLoading.startAnimation(animCircle);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
                ResponseHandler<String> resHandler = new BasicResponseHandler();
                HttpGet httpGet = new HttpGet(params[0]);
                // BasicResponseHandler throws for status codes of 300 and above, which lands in
                // the catch below.
                String response = defaultHttpClient.execute(httpGet, resHandler);
                JSONObject jsonObject = new JSONObject(response);

                // getString gives the value's text even when "data" is a nested object, and that
                // text is parsed again.
                data = jsonObject.getString("data");
                JSONObject jsonObject2 = new JSONObject(data);
                password =  jsonObject2.getString("password");

            } catch (Exception e) {
                // Any failure leaves password empty, so the dialog then shows just ".".
                Log.e("TAG", "SignIn DIB forgotPassword=" + e.getStackTrace() + " " + e);
            }

            // The result travels in the password field, not the return value.
            return null;

        }
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(String args) {
            // Only the exact text "Reset Successful" picks the email message; any other text,
            // empty included, is shown with a period appended.
            if (password.equals("Reset Successful")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SignIn.this);
                builder.setTitle("VPN Secure").setMessage(password + ".\nWe just sent you an email with your temporary password!").setIcon(R.drawable.icon).setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(SignIn.this);
                builder.setTitle("VPN Secure").setMessage(password + ".").setIcon(R.drawable.icon).setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

            // Restores the button, stops the spinner and clears asyncTask so a later onCreate has
            // no finished task to relink.
            btnSignIn.setEnabled(true);
            ivLoading.clearAnimation();
            asyncTask = null;

        }

        /**
         * These MyAsync members do nothing here: getAsynk returns null, and only link(SignIn)
         * keeps a reference.
         */
        @Override
        public String getAsynk() {
            return null;
        }

        @Override
        public void link(MyActivity a) {

        }

        @Override
        public void link(SliderFragment a) {

        }

        @Override
        public void link(SelectCountry a) {

        }

        @Override
        public void link(BuyNowActivity a) {

        }

        @Override
        public void link(ProfileActivity a) {

        }
        @Override
        public void link(RegisterActivity a) {

        }


        @Override
        public void link(PaymentsActivity a) {

        }

        @Override
        public void link(testMain testMain) {

        }
    }





}
