/*
 * Loads a payment history for PaymentsActivity in the background and shows it in a ViewPager.
 * doInBackground fetches the URL passed to execute, unwraps the "data" object, sizes four parallel
 * arrays from its keys and fills one slot per payment; onPostExecute copies the arrays to the
 * activity, sets the pager adapter and styles the page indicator. The activity is attached through
 * link(PaymentsActivity) and detached through unLink; the other link overloads have empty bodies.
 * Cancelling hides the dialog, pops the back stack and shows a toast instead of updating the
 * pager.
 */
package fentara.me.vpn.asyncs;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.Iterator;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.MyActivity;
import fentara.me.vpn.activitys.RegisterActivity;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.adapters.viewAdapter;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SliderFragment;

public  class GetPayments extends AsyncTask<String, Void, Void> implements MyAsync {

    PaymentsActivity activity;

    int status;
    String[] title, payment_type, date, amount;
    String email = "", username = "";
    Animation animCircle;

    @Override
    public String getAsynk() {
        return "";
    }

    @Override
    public void link(PaymentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void unLink() {
        activity = null;
    }

    @Override
    protected void onPreExecute() {
        activity.showDialog();

    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Cancellation is checked before and after the request, so a cancelled task skips the
            // network call or the parsing; onCancelled then runs in place of onPostExecute.
            if(this.isCancelled())
                return null;
            DefaultHttpClient cl = new DefaultHttpClient();

            BasicResponseHandler responseHandler = new BasicResponseHandler();
            HttpGet get = new HttpGet(params[0]);
            String json = cl.execute(get, responseHandler);
            if(this.isCancelled())
                return null;
            JSONObject jsonObject = new JSONObject(json);
            json = jsonObject.getString("data");
            jsonObject = new JSONObject(json);
            status = jsonObject.getInt("status");

            int cnt = 0;

            Iterator<String> iterator = jsonObject.keys();

            // every key except "status" is one payment
            while (iterator.hasNext()) {
                iterator.next();
                cnt++;
            }
            // One key is taken to be "status": keys status, p1 and p2 give a count of 3, so 2
            // slots.
            cnt--;
            title = new String[cnt];
            payment_type = new String[cnt];
            date = new String[cnt];
            amount = new String[cnt];
            // The counter is reused as the write index and advances only for payment keys, so
            // entries fill slots in the order keys() returns them.
            cnt=0;

            iterator =  jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals("status")) {

                } else {

                    JSONObject jsonObject1 = jsonObject.getJSONObject(key);

                    title[cnt] = jsonObject1.getString("title");
                    payment_type[cnt] = jsonObject1.getString("payment_type");
                    date[cnt] = jsonObject1.getString("date");
                    amount[cnt] = jsonObject1.getString("amount");
                    cnt++;
                }
            }
        } catch (Exception ex) {
            // A failure after the arrays are made leaves the rest of their slots null, and
            // onPostExecute still runs with them.
            Log.e("TAG","GetPayments DIB=" + ex.getStackTrace() + " "+ ex);

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void res) {
        activity.hideDialog();

        activity.title = title;
        activity.payment_type = payment_type;
        activity.date = date;
        activity.amount = amount;

        ViewPager pager = (ViewPager) activity.getActivity().findViewById(R.id.pager);
        // The adapter gets the arrays as they stand, so it shows whatever doInBackground managed
        // to read.
        pager.setAdapter(new viewAdapter(activity.getActivity(), title, payment_type, date, amount));

        // The indicator is set up only when at least the first payment was read in full; a failed
        // load leaves title unset.
        if(title != null && title.length > 0 && title[0] != null && payment_type[0]!= null && date[0]!= null && amount[0]!= null)
        {
            CirclePageIndicator circlePageIndicator = (CirclePageIndicator) activity.getActivity().findViewById(R.id.indicator);
            circlePageIndicator.setViewPager(pager);
            // Radius and stroke width are given in dp and scaled by the screen density, e.g. a
            // radius of 10 at density 2.0 becomes 20 pixels.
            final float density = activity.getResources().getDisplayMetrics().density;
            circlePageIndicator.setBackgroundColor(activity.getResources().getColor(R.color.white));
            circlePageIndicator.setRadius(10 * density);
            circlePageIndicator.setPageColor(activity.getResources().getColor(R.color.white));
            circlePageIndicator.setFillColor(activity.getResources().getColor(R.color.selectedDefault));
            circlePageIndicator.setStrokeColor(activity.getResources().getColor(R.color.selectedDefault));
            circlePageIndicator.setStrokeWidth(1 * density);
        }
        // Clearing asyncTask tells the activity that no load is in progress any more.
        activity.asyncTask = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.activity.hideDialog();
        activity.getFragmentManager().popBackStack();
        Toast.makeText(this.activity.getActivity(), "Canceled", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void link(MyActivity activity) {
    }

    @Override
    public void link(SignIn in) {
    }

    @Override
    public void link(testMain main) {
    }

    @Override
    public void link(RegisterActivity activity) {
    }

    @Override
    public void link(BuyNowActivity activity) {
    }

    @Override
    public void link(ProfileActivity activity) {
    }

    @Override
    public void link(SliderFragment fragment) {
    }

    @Override
    public void link(SelectCountry country) {
    }
}
