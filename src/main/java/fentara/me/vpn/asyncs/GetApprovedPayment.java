/*
 * Checks a purchase with the server and shows the outcome on a processing screen. On a fresh start
 * it builds a GET URL from the intent's cookie, payment id, vpn id and username, and runs MyTask
 * to fetch and parse the JSON reply into a status text and an OK button. Confirming the dialog
 * behind that button starts Logout, which ends the server session with stored credentials and then
 * opens SignIn in a new task. Both tasks implement MyAsync, so a running task is unlinked,
 * retained across a configuration change and relinked in onCreate, with asyncTask holding the task
 * in flight.
 */
package fentara.me.vpn.asyncs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.R;
import fentara.me.vpn.activitys.MyActivity;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.util.APiUrlHelper;

public class GetApprovedPayment extends AppCompatActivity {
    private static final String TAG = "GetApprovedPayment";

    private String url;
    private String freeUrl;
    /**
     * Each prefix is a URL path segment that onCreate completes with the matching intent extra,
     * e.g. "/cookie_id/" plus "abc" gives "/cookie_id/abc".
     */
    String cookie = "/cookie_id/";
    String payment_id = "/txn_id/";
    String vpn_id = "/vpn_id/";
    String username = "/username/";

    TextView processView;
    MyTask mt;
    Logout logout;
    ProgressBar progressBar;
    Button okButton;

    ProgressDialog dialog;

    MyAsync asyncTask = null;
    String vpnId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = APiUrlHelper.getInstance(GetApprovedPayment.this).getUrl();
        url = url + "/input/verifytxn";
        freeUrl = APiUrlHelper.getInstance(GetApprovedPayment.this).getUrl();
        freeUrl = freeUrl + "/input/activatefreevpn";

        setContentView(R.layout.payment_processing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.ic_actionbar_logo);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_dark_up));
        actionBar.setDisplayShowCustomEnabled(true);

        Intent i = getIntent();

        cookie += i.getStringExtra("cookie");
        payment_id += i.getStringExtra("payment_id");
        vpn_id += i.getStringExtra("vpn_id");
        username += i.getStringExtra("username");
        vpnId = i.getStringExtra("vpn_id");

        // The paid URL becomes base + "/input/verifytxn/cookie_id/…/txn_id/…/vpn_id/….json"; the
        // free URL puts the username segment where the txn_id segment goes.
        url += cookie + payment_id + vpn_id + ".json";
        freeUrl += cookie + username + vpn_id + ".json";

        // vpn id 119 is the free plan, which is activated instead of verified
        if(vpnId!=null && vpnId.equals("119")) {
            url = freeUrl;
        }

        processView = (TextView) findViewById(R.id.processView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        okButton = (Button) findViewById(R.id.okButton);


        // Holds the task retained by the previous instance across a configuration change, or null
        // on a fresh start; relinking it points its callbacks at this instance's views.
        asyncTask = (MyAsync) getLastCustomNonConfigurationInstance();

        if(asyncTask!=null) {
            // A task still in flight keeps the spinner visible and the button hidden, while the
            // last saved status text is restored.
            asyncTask.link(this);
            progressBar.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            processView.setText(savedInstanceState.getString("processView"));
        }
        else if (savedInstanceState!=null) {
            // No retained task means the earlier check had already finished, so only its saved
            // text and the OK button are shown.
            processView.setText(savedInstanceState.getString("processView"));
            progressBar.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GetApprovedPayment.this);
                builder.setTitle("VPN Secure")
                        .setMessage("Allow 5 minutes before connecting, we need to create and activate your account" +
                                " in our systems. Please login to the application again.")
                        .setIcon(R.drawable.icon)
                        .setCancelable(false)
                        .setNegativeButton("Ok - I know i need to wait 5 minutes!",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Logout takes over asyncTask, so a rotation during logout
                                        // retains and relinks it in place of MyTask.
                                        logout = new Logout();
                                        asyncTask = logout;
                                        logout.link(GetApprovedPayment.this);
                                        logout.execute();

                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Only a fresh start launches the check; after recreation the retained task or the saved
        // text stands in for it.
        if(savedInstanceState == null) {

            mt = new MyTask();
            asyncTask = mt;
            mt.link(this);
            mt.execute(url);
        }

        // A retained logout, linked above, gets its progress dialog rebuilt, because the old
        // dialog belonged to the destroyed instance.
        if(asyncTask instanceof Logout) {
            showDialog();
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The status text is saved so a recreated instance can show it again in either onCreate
        // branch.
        outState.putString("processView",processView.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The task is detached before being handed over, so it never writes to this dying
        // instance's views; the next onCreate links it again.
        if(asyncTask!=null) {
            asyncTask.unLink();

            return asyncTask;
        }
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fetches the URL given to execute on a worker thread, then turns the JSON reply into a status
     * message, a hidden progress bar and a visible OK button on the linked activity.
     */
    class MyTask extends AsyncTask<String, Integer, String>  implements MyAsync {

        String response = null;
        GetApprovedPayment activity;


        /**
         * Starts at -1 so that the first update moves it to 0 and shows status[0]; a paid success
         * then reaches status[3] on its fourth update.
         */
        int cnt = -1;
        String[] status = { "Verifying payment..", "Retrieving response from server.. ","Response retrieved!", "Successful payment via PayPal",
                "Failed attempt to pay via PayPal", "Successful! You activated free 30 days" };
        /**
         * Prefix for the free-plan refusal text: onPostExecute appends the server's "freevpn"
         * value, or replaces the whole text when the reply can't be read.
         */
        String error = "Failed. Because Your account is ";

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The first calls step through status[0], [1] and [2]; the values 3 and 4 (payment
            // verified or failed), 9 and 10 (free plan activated, or refused or unreadable reply)
            // then set their own text.
            cnt++;
            activity.processView.setText(status[cnt]);
            if(values[0]==3 || values[0]==4){
                activity.processView.setText(status[values[0]]);
            }
            if(values[0]==10){
                activity.processView.setText(error);
            }
            if(values[0]==9) {
                activity.processView.setText("Successfully activated Free account, please click the button");
            }
        }

        @Override
        public void link(GetApprovedPayment activity) {
            this.activity = activity;
        }

        @Override
        public void unLink() {
            this.activity = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            publishProgress(cnt);

        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(params[0]);
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            // Called from the worker thread; the text change itself runs on the main thread in
            // onProgressUpdate.
            publishProgress(cnt);
            try {
                // BasicResponseHandler returns the body as a string and throws for an error
                // status; any IOException leaves response null.
                response = httpClient.execute(httpGet, responseHandler);


            } catch (IOException e) {
                e.printStackTrace();
                Log.v(TAG, "error");
            }
            try {
                // The worker waits two more seconds before returning, so the result appears at
                // least that long after the request ends.
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            publishProgress(cnt);
            try {
                // The reply is {"data": …} where data is read as text and parsed a second time;
                // its "status" field decides the outcome.
                JSONObject jsonObject = new JSONObject(s);
                String data = jsonObject.getString("data");

                JSONObject jsonObject1 = new JSONObject(data);

                String status = jsonObject1.getString("status");
                if(vpnId!=null && vpnId.equals("119")) {
                    activity.progressBar.setVisibility(View.INVISIBLE);

                    // Status "1" sends update 9 (success text); any other value appends the
                    // server's freevpn text to error and sends update 10.
                    if(status.equals("1")) {

                        publishProgress(9);

                    } else {
                        error += jsonObject1.getString("freevpn");
                        publishProgress(10);
                    }
                    activity.okButton.setVisibility(View.VISIBLE);
                } else {
                    // Any other plan is a paid verification: status "1" means success and
                    // anything else means a failed payment.
                    Log.v(TAG, data + "\nstatus="+status);
                    if ("1".equals(status)) {
                        //create account in 5min
                        activity.progressBar.setVisibility(View.INVISIBLE);
                        publishProgress(3);

                        activity.okButton.setVisibility(View.VISIBLE);
                    } else {
                        activity.progressBar.setVisibility(View.INVISIBLE);
                        publishProgress(4);

                        activity.okButton.setVisibility(View.VISIBLE);
                        //incorrect payment
                    }
                }
                // With asyncTask cleared, a later rotation retains nothing, so onCreate takes the
                // saved-text branch.
                activity.asyncTask = null;

            } catch (Exception e) {
                // A failed request (s is null) or an unreadable reply ends the check as failed.
                e.printStackTrace();
                error = "Failed to read the server's response";
                activity.progressBar.setVisibility(View.INVISIBLE);
                publishProgress(10);
                activity.okButton.setVisibility(View.VISIBLE);
                activity.asyncTask = null;
            }


        }
    }

    /**
     * Builds a new non-cancelable spinner each time and replaces the field; Logout calls it before
     * its request and onCreate calls it again for a retained Logout.
     */
    public void showDialog(){
        dialog = new ProgressDialog(this);
        dialog.setMessage("Logout from service...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Dismisses only a dialog still on screen, then drops the reference; showDialog must have run
     * first.
     */
    public void hideDialog(){
        if(dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Lets onRetainCustomNonConfigurationInstance and onCreate detach and reattach either task
     * without knowing which one it is.
     */
    public interface MyAsync {
        public void link(GetApprovedPayment activity);
        public void unLink();
    }

    /**
     * Ends the server session for the saved username and cookie, then sends the user to SignIn
     * whether or not that worked.
     */
    class Logout extends AsyncTask<String, Integer, String>  implements MyAsync {

        GetApprovedPayment activity;
        SharedPreferences mSettings;
        String session = "";
        @Override
        public void link(GetApprovedPayment activity) {
            this.activity = activity;
        }

        @Override
        public void unLink() {
            this.activity = null;
        }

        @Override
        protected void onPreExecute() {
            // Preferences are read here on the main thread before doInBackground builds the URL
            // from them; a missing value becomes an empty string in the path.
            mSettings = activity.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
            activity.showDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = APiUrlHelper.getInstance(GetApprovedPayment.this).getUrl();
            url += "/query/logoutsession/";
            url += "username/" + mSettings.getString("username","") + "/cookie_id/" + mSettings.getString("cookie","");
            url += ".json";
            try {
                HttpClient cl = new DefaultHttpClient();

                BasicResponseHandler responseHandler = new BasicResponseHandler();
                HttpGet get = new HttpGet(url);
                String json = cl.execute(get, responseHandler);

                // The reply nests like MyTask's: data holds JSON text whose "session" field must
                // read "logout" for success.
                JSONObject jsonObject = new JSONObject(json);
                session = jsonObject.getString("data");
                json = session;
                jsonObject = new JSONObject(json);
                session = jsonObject.getString("session");

            } catch (Exception ex) {
                // session stays empty and is reported as a logout error
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // On success the "exit" flag is stored; otherwise a toast shows and this screen
            // finishes. In both cases SignIn starts with NEW_TASK and CLEAR_TASK, which clear the
            // current task first.
            if (session.equals("logout")) {



                Intent login = new Intent(activity,MyActivity.class);

                SharedPreferences.Editor editor = mSettings.edit();
                editor.putBoolean("exit", true);
                editor.apply();
                activity.hideDialog();
            } else {
                Toast.makeText(activity,"Logout Error", Toast.LENGTH_SHORT).show();
                activity.hideDialog();
                activity.finish();
            }
            activity.startActivity(new Intent(GetApprovedPayment.this,SignIn.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));


        }
    }
}
