/*
 * Shows the login screen and, when a saved login exists and a network is up, checks the stored
 * session in the background before it opens the main screen. SignInSystem calls the session-check
 * URL. For a "valid" session it then clears the configuration folder, downloads and unzips the
 * user's configuration, fetches the server list and membership details, and packs them into a
 * CountryList. onPostExecute reads the session value and does one of three things: starts
 * testMain, sends the user to SignIn on "invalid", or shows the login button again. The task and
 * the activity point at each other through link/unLink and the asyncTask field, and onBackPressed
 * cancels a running check.
 */
package fentara.me.vpn.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.activities.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.CountryList;
import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SliderFragment;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.util.APiUrlHelper;

public class MyActivity extends BaseActivity {

    Animation animCircle;
    ImageView ivLoading;
    /**
     * Holds the "SavedInformation" preferences, where "username" and "ch" are the stored login. An
     * empty "ch" means there is no saved login, so no automatic check is started.
     */
    SharedPreferences mSettings;
    SignInSystem signIn;
    public Button ivLogin;

    TextView tvLoginStatus;
    /**
     * Filled from getLastNonConfigurationInstance in onCreate and set back to null at the end of
     * onPostExecute.
     */
    MyAsync asyncTask = null;
    /**
     * doInBackground fills these fields off the UI thread, and onPostExecute reads them afterwards
     * on the UI thread. session stays "" unless the check response sets it, and any later loading
     * failure resets it to "", so onPostExecute's three-way choice depends only on this field.
     */
    class SignInSystem extends AsyncTask<String, String, String> implements MyAsync {
        MyActivity activity;
        String session ="";
        String cookie_id="";
        /**
         * Maps each server key to the JSON text of that server's object, taken from the servers
         * response.
         */
        Map<String,String> map = new HashMap<String, String>();
        String data;
        String[] serversAll;
        String daysleft,membership;
        int status;
        ArrayList<Country>  serversList = new ArrayList<Country>();
        ArrayList<Country>  recentServersList1 = new ArrayList<Country>();
        /**
         * Copies each Country's five fields into parallel arrays so that index i of every array
         * describes the same server, then adds the membership values. With two servers every array
         * has length 2; an empty list gives empty arrays.
         */
        public CountryList packToParceble(String daysleft,String membership,int Status){

            String[] address = new String[serversList.size()];
            String[] linkflag = new String[serversList.size()];
            String[] namecountry = new String[serversList.size()];
            String[] port = new String[serversList.size()];
            String[] proto = new String[serversList.size()];
            for(int i=0; i<serversList.size();i++){
                address[i] = serversList.get(i).getAddress();linkflag[i] = serversList.get(i).getLinkFlag();
                namecountry[i] = serversList.get(i).getNameCountry();port[i] = serversList.get(i).getPort();
                proto[i] = serversList.get(i).getProto();
            }
            return new CountryList(address,linkflag,namecountry,port,proto,daysleft,membership,Status);
        }
        /**
         * Only this overload keeps a reference. The other link overloads are empty, so this task
         * ignores the other screens.
         */
        @Override
        public void link(MyActivity activity) {
            this.activity = activity;
        }
        @Override
        public void link(RegisterActivity activity) {

        }
        @Override
        public void link(SignIn activity) {

        }
        @Override
        public void link(BuyNowActivity activity) {

        }
        @Override
        public void link(PaymentsActivity activity) {

        }
        @Override
        public void link(ProfileActivity activity) {

        }

        @Override
        public void link(SelectCountry activity) {

        }

        @Override
        public void link(SliderFragment activity) {

        }

        @Override
        public String getAsynk() {
            return null;
        }

        @Override
        public void unLink() {
            this.activity = null;
        }
        @Override
        protected void onPreExecute() {
            ivLogin = (Button) findViewById(R.id.ivLogin);
            ivLogin.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // Each progress string reaches tvLoginStatus through onProgressUpdate.
                publishProgress("Checking Username and Password");
                HttpClient httpClient = new DefaultHttpClient();
                BasicResponseHandler responseHandler = new BasicResponseHandler();
                HttpGet httpGetVerify = new HttpGet(params[0]);
                String responseLogin = httpClient.execute(httpGetVerify, responseHandler);

                // After cancel, AsyncTask runs onCancelled instead of onPostExecute, so returning
                // early here skips all navigation.
                if(isCancelled()){
                    return null;
                }

                // The response carries a "data" field that holds a JSON string, which is parsed a
                // second time. A network or parse error is only logged and leaves session at "".
                data = new JSONObject(responseLogin).getString("data");
                JSONObject Obj = new JSONObject(data);
                session = Obj.getString("session");
                cookie_id = Obj.getString("cookie_id");


            } catch (Exception e) {

                Log.e("TAG", "MyActivity DIB checking U+P=" + e.getStackTrace() + " " + e);
            }
            // Only "valid" goes on to loading. "invalid" or "" skip straight to the return.
            if(session.equals("valid")) {
                publishProgress("Username and Password ok.");
                String url = APiUrlHelper.getInstance(MyActivity.this).getUrl();
                String urlServers = url+String.format(getString(R.string.servers_link),getString(R.string.brandVariant), mSettings.getString("username", ""), mSettings.getString("ch", ""));
                String urlDays = url+String.format(getString(R.string.membership_link),mSettings.getString("username", ""), mSettings.getString("ch", ""),cookie_id);
                String completeUrlDays = urlDays+cookie_id+".json";
                try{
                    File destinationFolder = new File(activity.getFilesDir() + "/configuration");
                    File fileVpn = new File(activity.getFilesDir()+"/configuration/"+activity.mSettings.getString("username", "")+".ovpn");
                    // With a saved "ch", every file in the configuration folder is deleted first.
                    // fileVpn lives in that folder, so the configuration is downloaded again on
                    // each successful check.
                    if(!activity.mSettings.getString("ch", "").equals("") && destinationFolder.isDirectory()){
                        String[] entries = destinationFolder.list();
                        for (String s: entries){
                            File currentFile = new File(destinationFolder, s);
                            currentFile.delete();
                        }
                    }
                    if(!fileVpn.exists() && !fileVpn.isFile()){
                        publishProgress("Downloading Configuration..");
                        downloadingFiles();
                    }
                    if(isCancelled()){
                        return null;
                    }
                    try{
                        publishProgress("Downloading servers list...");
                        HttpClient getServersClient = new DefaultHttpClient();
                        BasicResponseHandler responseServers = new BasicResponseHandler();
                        HttpGet verifyservers = new HttpGet(urlServers);
                        String getServers = getServersClient.execute(verifyservers,responseServers);
                        if(isCancelled()){
                            return null;
                        }
                        // The servers response has a "data" object keyed by server. Each key goes
                        // into serversAll and each value's string form goes into map.
                        JSONObject jsonServers = new JSONObject(getServers);
                        JSONObject jsondata = jsonServers.getJSONObject("data");
                        serversAll = new String[jsondata.length()];
                        @SuppressWarnings("unchecked")
                        Iterator<String> iter = jsondata.keys();
                        int iterator=0;
                        while(iter.hasNext()){
                            String key = iter.next();
                            serversAll[iterator] = key;
                            String value = jsondata.get(key).toString();
                            map.put(key,value);
                            iterator++;
                        }
                        // Sorting the keys fixes the list order, because JSON object key order is
                        // not fixed. For example, keys "us1", "status", "de2" sort to "de2",
                        // "status", "us1"; "status" and empty keys are skipped, so the list is
                        // de2, us1.
                        Arrays.sort(serversAll);
                        for(int i = 0; i < serversAll.length;i++){
                            if(!serversAll[i].equals("status") && !serversAll[i].equals("")) {
                                JSONObject obj = new JSONObject(map.get(serversAll[i]));
                                // If any of country, address, port or proto is missing, the
                                // exception goes to the catch below, which clears session, and the
                                // main screen is not opened.
                                Country country = new Country(serversAll[i],obj.getString("country"),
                                        obj.getString("address"),obj.getString("port"),obj.getString("proto"));
                                serversList.add(country);
                            }
                        }
                        // getting days left and membership type
                        HttpClient retrieveDate = new DefaultHttpClient();
                        BasicResponseHandler responseDate = new BasicResponseHandler();
                        HttpGet myDate = new HttpGet(completeUrlDays);
                        String membershipResult = retrieveDate.execute(myDate, responseDate);
                        if(isCancelled()){
                            return null;
                        }
                        // The membership response has the same nested "data" shape as the check
                        // response. status is read as an int.
                        data = new JSONObject(membershipResult).getString("data");
                        JSONObject objDate = new JSONObject(data);
                        daysleft = objDate.getString("daysleft");
                        membership = objDate.getString("membership");
                        status = objDate.getInt("status");
                    } catch (Exception e) {
                        // Without the server list and membership the main screen is not opened.
                        session = "";
                        Log.e("TAG", "MyActivity DIB getting Servers list=" + e.getStackTrace() + " " + e);
                    }
                } catch (Exception e) {
                    session = "";
                    Log.e("TAG", "MyActivity DIB all loading=" + e.getStackTrace() + " " + e);
                }
            }

            return null;
        }

        /**
         * Downloads the user's key archive to filesDir/<username>.zip, then extracts each entry
         * into filesDir/configuration. Errors during the download are swallowed silently; errors
         * during extraction are logged.
         */
        public void downloadingFiles(){
            HttpURLConnection myConnection = null;
            InputStream in = null;
            OutputStream output = null;
            File zipFile=null;
            try {
                // The URL is built from the API base, the saved username and the cookie_id set by
                // the check response, so this must run after that response is parsed.
                myConnection = (HttpURLConnection) new URL(APiUrlHelper.getInstance(MyActivity.this).getUrl() + "/query/getuserkeyswl/username/"+activity.mSettings.getString("username", "")+"/cookie_id/"+cookie_id+".json").openConnection();
                myConnection.setRequestMethod("GET");
                myConnection.setDoOutput(true);
                myConnection.connect();
                myConnection.getContentLength();
                in = myConnection.getInputStream();
                try {
                    File filesDir=activity.getFilesDir();
                    zipFile = new File(filesDir,activity.mSettings.getString("username", "")+".zip");
                    output= new FileOutputStream(zipFile);
                    // Copies the response body to the zip file in 4096-byte chunks.
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        // allow canceling

                        if (isCancelled()) {
                            in.close();
                        }
                        output.write(data, 0, count);
                    }
                } catch (Exception e){

                }finally {
                    try {
                        if (output != null)
                            output.close();
                        if (in != null)
                            in.close();
                    } catch (IOException ignored) {
                    }

                    if (myConnection != null)
                        myConnection.disconnect();
                }
            } catch(Exception e){
            } finally{
                try {
                    if (output != null)
                        output.close();
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                }

                if(myConnection != null)
                    myConnection.disconnect();
            }
            try  {
                // If the connection failed before zipFile was created, zipFile is null, and
                // opening it throws into the catch below, where the error is only logged.
                FileInputStream fins = new FileInputStream(zipFile);
                ZipInputStream zipi = new ZipInputStream(fins);
                File destinationFolder=new File(activity.getFilesDir() + "/configuration");
                // mkdir creates just the last folder level; filesDir already exists.
                if( !destinationFolder.exists() ) {
                    destinationFolder.mkdir();
                }
                FileOutputStream fout;
                for (ZipEntry ze; (ze = zipi.getNextEntry()) != null; ) {
                    Log.v("Decompress", "Unzipping " + ze.getName());
                    File outFile = new File(destinationFolder, ze.getName());
                    // Skips any entry whose canonical path would land outside the configuration
                    // folder, such as "../x.ovpn", so extraction writes only inside that folder.
                    if (!outFile.getCanonicalPath().startsWith(destinationFolder.getCanonicalPath() + File.separator)) {
                        zipi.closeEntry();
                        continue;
                    }
                    fout = new FileOutputStream(outFile);
                    // Copies the current entry one byte at a time until read returns -1 at the end
                    // of that entry.
                    for (int c = zipi.read(); c != -1; c = zipi.read()) {
                        fout.write(c);
                    }

                    zipi.closeEntry();
                    fout.close();
                }
                zipi.close();
            } catch(Exception e)  {
                Log.e("Decompress", "unzip", e);
            }
        }

        @Override
        public void link(testMain main) {
        }

        /**
         * Runs on the UI thread and shows the latest status message under the spinner.
         */
        @Override
        protected void onProgressUpdate(String... params) {
            super.onProgressUpdate(params);
            tvLoginStatus.setText(params[0]);
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d("MyLog", "result = " + result);
            // Saves the cookie and copies "ch" into the "password" key before it opens the main
            // screen.
            if(session.equals("valid")) {
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("cookie", cookie_id);
                editor.putString("username", mSettings.getString("username",""));
                editor.putString("password", mSettings.getString("ch",""));
                editor.apply();
                // session is still "valid" only if every loading step succeeded, so daysleft,
                // membership and status have been set here.
                CountryList countryList = packToParceble(daysleft, membership, status);
                tvLoginStatus.setText("");
                Intent intent = new Intent(MyActivity.this, testMain.class);

                intent.putExtra("username", mSettings.getString("username", ""));
                intent.putExtra("password", mSettings.getString("password", ""));
                // This put uses the same key as the line above and replaces it, so testMain
                // receives the "ch" value as "password".
                intent.putExtra("password", mSettings.getString("ch", ""));
                intent.putExtra("CountryList", countryList);
                intent.putExtra("newuser", "no");
                MyActivity.this.startActivity(intent);
                // Finishing removes the login screen from the back stack.
                MyActivity.this.finish();
            } else if(session.equals("invalid")) {
                Toast.makeText(MyActivity.this, "Your Password is changed", Toast.LENGTH_SHORT).show();
                ivLoading.clearAnimation();

                Intent intent = new Intent(MyActivity.this, SignIn.class);

                MyActivity.this.startActivity(intent);
                MyActivity.this.finish();
            } else {
                // A failed or unreadable check: the login button is shown again to retry.
                Toast.makeText(MyActivity.this, "Trouble reaching the server, please try again", Toast.LENGTH_SHORT).show();
                ivLoading.clearAnimation();
                tvLoginStatus.setText("");
                ivLogin.setVisibility(View.VISIBLE);
            }
            // Drops the reference so that onCreate after a restart does not link a finished task.
            asyncTask = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
        ivLogin = (Button) findViewById(R.id.ivLogin);

        mSettings = getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
        ivLoading = (ImageView) findViewById(R.id.ivLoading);
        animCircle = AnimationUtils.loadAnimation(this, R.anim.circle_anim);
        tvLoginStatus = (TextView) findViewById(R.id.tvLoginStatus);

        // A restored task is linked to this instance and the spinner is restarted. The code below
        // can still start a new check on top of it when a saved "ch" exists.
        asyncTask = (MyAsync)getLastNonConfigurationInstance();
        if(asyncTask!=null) {
            asyncTask.link(this);
            ivLoading.startAnimation(animCircle);
        }
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                // A "reconnect" extra shows an alert. Both of its buttons only dismiss it.
                if(extras.getString("reconnect") != null){
                    new AlertDialog.Builder(this)
                        .setTitle("Failed to connect")
                        .setMessage("SafeTunnel has trouble reconnecting to the server. Please make sure your network connection is active and try again.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                }
            }
            ConnectivityManager cm =
                    (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network means no connection, and only the toast is shown.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if(isConnected){
                // The automatic check runs only when a saved "ch" exists; otherwise the screen
                // waits for clickLogin.
                if (!mSettings.getString("ch", "").equals("")) {
                    ivLoading.startAnimation(animCircle);
                    String checkUrl = APiUrlHelper.getInstance(this).getUrl() + "/query/checksession/username/" + mSettings.getString("username", "") + "/password/" + mSettings.getString("ch", "") + ".json";
                    signIn = new SignInSystem();
                    asyncTask = signIn;
                    signIn.link(this);

                    signIn.execute(checkUrl);

                }
            } else {
                Toast.makeText(this, "Trouble accessing the internet", Toast.LENGTH_SHORT).show();
            }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    /**
     * With no saved "ch" this opens SignIn and finishes. Otherwise it starts the same session
     * check as onCreate, with a fresh task because an AsyncTask can run only once.
     */
    public void clickLogin(View view) {

        ConnectivityManager connMgr =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()) {

            if (mSettings.getString("ch", "").equals("")) {

                Intent intent = new Intent(this, SignIn.class);

                startActivity(intent);
                finish();

            } else {
                ivLoading.startAnimation(animCircle);
                String checkUrl = APiUrlHelper.getInstance(this).getUrl() + "/query/checksession/username/" + mSettings.getString("username", "") + "/password/" + mSettings.getString("ch", "") + ".json";
                signIn = new SignInSystem();
                asyncTask = signIn;
                signIn.link(this);

                signIn.execute(checkUrl);

            }
        } else {
            Toast.makeText(this, "Trouble accessing the internet", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(signIn!=null){
            signIn.cancel(true);
        }
    }
}
