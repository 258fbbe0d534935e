/*
 * A sign-in task that runs in stages: it checks the session, stores the credentials, and unzips
 * the user's configuration into files/configuration. It then builds sorted parallel server arrays
 * and reads the membership. Progress text goes to the SignIn screen through publishProgress. A
 * non-null CountryList means every stage succeeded, and onPostExecute then passes it to testMain.
 * A null result means some stage failed, and the status line tells the user why.
 */
package fentara.me.vpn.asyncs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.CountryList;
import fentara.me.vpn.MyAsync;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.util.APiUrlHelper;

/**
 * Signs in from the SignIn screen. Parameters: the check-session URL, username, encoded
 * password, servers URL and membership URL (to which cookie_id + ".json" is appended). A valid
 * session stores the credentials, downloads the user's configuration, the servers and the
 * membership, and opens testMain.
 */
public class SignInSystem extends AsyncTask<String, String, CountryList> implements MyAsync {

    SignIn activity;
    /**
     * Kept in a field so onPostExecute can tell a rejected login ("invalid") from a request that
     * failed ("").
     */
    String session = "";

    @Override
    protected void onPreExecute() {
        activity.tvLoginStatus.setText("");
    }

    @Override
    protected CountryList doInBackground(String... params) {
        try {
            publishProgress("Checking Username and Password");
            HttpClient httpClient = new DefaultHttpClient();
            JSONObject obj = new JSONObject(new JSONObject(httpClient.execute(new HttpGet(params[0]),
                    new BasicResponseHandler())).getString("data"));
            session = obj.getString("session");
            // Cancellation is checked only here, after the first request.
            if (!session.equals("valid") || isCancelled()) {
                return null;
            }
            // The credentials are saved before the downloads start. If a later step throws, they
            // stay stored even though sign-in reports failure.
            String cookie_id = obj.getString("cookie_id");
            SharedPreferences.Editor editor = activity.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE).edit();
            editor.putString("username", params[1]);
            editor.putString("ch", params[2]);
            editor.putString("cookie", cookie_id);
            editor.apply();

            publishProgress("Downloading Configuration..");
            File folder = new File(activity.getFilesDir(), "configuration");
            // Creates the folder if it is missing; an existing folder is kept, and files in it are
            // overwritten by entries with the same name.
            folder.mkdirs();
            // The configuration is fetched as a zip stream from the user's key endpoint, with the
            // username and cookie in the path.
            InputStream in = new URL(APiUrlHelper.getInstance(activity).getUrl() + "/query/getuserkeyswl/username/"
                    + params[1] + "/cookie_id/" + cookie_id + ".json").openStream();
            ZipInputStream zip = new ZipInputStream(in);
            // getNextEntry positions the stream at each entry in turn and returns null after the
            // last one.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File outFile = new File(folder, entry.getName());
                // An entry whose canonical path does not lie under the folder, such as "../x", is
                // skipped and not written.
                if (!outFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    continue;
                }
                FileOutputStream out = new FileOutputStream(outFile);
                byte[] buffer = new byte[4096];
                // Copies 4096 bytes at a time until read returns -1 at the end of the current
                // entry.
                for (int n; (n = zip.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
            }
            zip.close();

            publishProgress("Downloading servers list...");
            JSONObject servers = new JSONObject(httpClient.execute(new HttpGet(params[3]),
                    new BasicResponseHandler())).getJSONObject("data");
            // Each key of "data" except "status" and the empty key names one server.
            ArrayList<String> names = new ArrayList<>();
            for (Iterator<String> keys = servers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("status") && !key.equals("")) {
                    names.add(key);
                }
            }
            String[] sorted = names.toArray(new String[0]);
            // Sorting fixes the display order. For keys "status", "Germany" and "Canada", sorted
            // is [Canada, Germany], and index 0 of every array then describes Canada.
            Arrays.sort(sorted);
            int n = sorted.length;
            // Four arrays parallel to sorted, which itself becomes asNameCountry.
            String[] address = new String[n], flag = new String[n], port = new String[n], proto = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject server = servers.getJSONObject(sorted[i]);
                address[i] = server.getString("address");
                // The server's "country" field becomes the link flag that ServersListAdapter turns
                // into a drawable name.
                flag[i] = server.getString("country");
                port[i] = server.getString("port");
                proto[i] = server.getString("proto");
            }
            // The membership URL is params[4] followed by the cookie and ".json".
            JSONObject membership = new JSONObject(new JSONObject(httpClient.execute(new HttpGet(params[4]
                    + cookie_id + ".json"), new BasicResponseHandler())).getString("data"));
            return new CountryList(address, flag, sorted, port, proto, membership.getString("daysleft"),
                    membership.getString("membership"), membership.getInt("status"));
        } catch (Exception e) {
            Log.e("TAG", "SignInSystem DIB=" + e);
            // Any failure, whether network, JSON or file, ends the whole sign-in with null.
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Runs on the UI thread with each stage text passed to publishProgress.
        activity.tvLoginStatus.setText(values[0]);
    }

    @Override
    protected void onPostExecute(CountryList countryList) {
        activity.ivLoading.clearAnimation();
        // Clears the screen's reference so it knows no task is running.
        activity.asyncTask = null;
        if (countryList != null) {
            Intent intent = new Intent(activity, testMain.class);
            SharedPreferences mSettings = activity.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
            // Read back from the values stored during doInBackground, with "" as the default.
            intent.putExtra("username", mSettings.getString("username", ""));
            intent.putExtra("password", mSettings.getString("ch", ""));
            intent.putExtra("CountryList", countryList);
            intent.putExtra("newuser", "no");
            activity.startActivity(intent);
            activity.finish();
        } else {
            // Only "invalid" means wrong credentials. "" after a failed first request, or "valid"
            // after a later stage failed, gets the generic message.
            activity.tvLoginStatus.setText(session.equals("invalid") ? "Wrong username or password"
                    : "Sign in failed, please try again");
            // Re-enables the button so the user can try again.
            activity.btnSignIn.setEnabled(true);
        }
    }

    @Override
    public void link(SignIn activity) {
        this.activity = activity;
    }

    @Override
    public void unLink() {
        activity = null;
    }
}
