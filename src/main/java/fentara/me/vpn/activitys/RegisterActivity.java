/*
 * Collects a username, password, confirmation and email for a new account, checks them on the
 * device, and then starts GetRegisterUser with a session-check URL and a registration URL. If any
 * field is empty, a single toast lists every empty field, and a password mismatch, one per line. A
 * task that is still running survives recreation through getLastNonConfigurationInstance and is
 * linked to the new instance.
 */
package fentara.me.vpn.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.activities.BaseActivity;

import java.net.URLEncoder;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetRegisterUser;
import fentara.me.vpn.util.APiUrlHelper;

public class RegisterActivity extends BaseActivity {

    SharedPreferences mSettings;
    EditText username;
    EditText password;
    EditText confirmPassword;
    EditText email;
    public ImageView ivLoading;
    public TextView tvLoginStatus;
    /**
     * A new task replaces this one on every register click, because an AsyncTask can run only
     * once.
     */
    GetRegisterUser atGetRegisterUser = new GetRegisterUser();
    public MyAsync asyncTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);

        // Links a task carried over from the previous instance to this one.
        asyncTask = (MyAsync)getLastNonConfigurationInstance();
        if(asyncTask!=null) {
            asyncTask.link(this);
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }

        username = (EditText)findViewById(R.id.etRegisterUsername);
        password = (EditText)findViewById(R.id.etRegisterPassword);
        confirmPassword = (EditText)findViewById(R.id.etRegisterConfirmPassword);
        email = (EditText)findViewById(R.id.etRegisterEmail);

        ivLoading = (ImageView) findViewById(R.id.ivLoading);
        tvLoginStatus = (TextView) findViewById(R.id.tvLoginStatus);

        mSettings = getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);

    }

    /**
     * Switches to the sign-in screen and finishes this one.
     */
    public void clickHaveAcc(View view) {

        Intent intent = new Intent(this, SignIn.class);
        startActivity(intent);
        finish();

    }

    public void clickRegister(View view) {

        ConnectivityManager connMgr =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            /*
            Converting Login and Password
            to lowercase and encoding password
            to simple url
            */
            String login = username.getText().toString().toLowerCase();
            // URL-encoding keeps characters such as '/' or '&' from breaking the URL path; for
            // example "a b/c" becomes "a+b%2Fc". The login is lowercased first, so "Bob" and "bob"
            // are the same account.
            String password = URLEncoder.encode(this.password.getText().toString());

            // The emptiness test uses the encoded password, which is empty only when the typed
            // password is empty.
            if((!username.getText().toString().equals(""))&&
                    (!password.equals("")) &&
                    (!confirmPassword.getText().toString().equals("")) &&
                    (!email.getText().toString().equals(""))) {

                // Compares the raw texts as typed, not the encoded password.
                if(this.password.getText().toString().equals(confirmPassword.getText().toString())) {
                    // The password must match the pattern stored in the "regular" string resource.
                    if(this.password.getText().toString().matches(getResources().getString(R.string.regular))) {

                        String url = APiUrlHelper.getInstance(this).getUrl()+"/input/registeruser/email/" + email.getText().toString() + "/ip/203.0.113.30.1/password/" + password + "/username/" +login + ".json";

                        String urlVerify = APiUrlHelper.getInstance(this).getUrl()+"/query/checksession/username/" +login+ "/password/" + password + ".json";
                        // Stores the lowercased username and the raw, unencoded password.
                        SharedPreferences.Editor editor = mSettings.edit();

                        editor.putString("username", username.getText().toString().toLowerCase());
                        editor.putString("password", this.password.getText().toString());
                        editor.apply();

                        atGetRegisterUser = new GetRegisterUser();
                        asyncTask = atGetRegisterUser;
                        atGetRegisterUser.link(this);
                        // The parameters are passed in the order check URL, login, encoded
                        // password, registration URL.
                        atGetRegisterUser.execute(urlVerify, login,password, url);

                    } else {
                        Toast.makeText(this, "mPassword should be 7 Characters in Length, contain UpperCase and Numbers", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Joins one line per problem with "\n", so that a single toast reports everything
                // found.
                String message = "";
                if(username.getText().toString().equals("")) {
                    message +="Username is empty";
                }
                if(this.password.getText().toString().equals("")) {
                    if(!message.equals("")) {
                        message +="\n";
                    }
                    message +="Password is empty";
                }
                if(confirmPassword.getText().toString().equals("")) {
                    if(!message.equals("")) {
                        message +="\n";
                    }
                    message +="Confirm Password field is empty";
                }

                // This branch is reached only when some field is empty, so a user who leaves the
                // email empty and types two different passwords sees both of those messages.
                if((!confirmPassword.getText().toString().equals(""))&&
                   (!this.password.getText().toString().equals(""))&&
                   (!this.password.getText().toString().equals(confirmPassword.getText().toString()))) {
                    if(!message.equals("")) {
                        message +="\n";
                    }
                    message +="Passwords do not match";
                }

                if(email.getText().toString().equals("")) {
                    if(!message.equals("")) {
                        message +="\n";
                    }
                    message +="Email field is empty";
                }
                Toast.makeText(this, message ,Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Troubles connecting to internet", Toast.LENGTH_SHORT).show();
        }
    }
}
