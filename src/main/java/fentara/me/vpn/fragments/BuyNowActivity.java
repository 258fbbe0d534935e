/*
 * Lists plans from three parallel string-array resources and starts a purchase when a row is
 * tapped. buy() first builds one GetApprovedPayment intent with the stored cookie, username and
 * plan id. Plan 119 opens it directly. Other plans open it only after PayPalCheckout.pay returns a
 * transaction, which is attached as payment_id.
 */
package fentara.me.vpn.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import checkout.PayPalCheckout;

import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetApprovedPayment;
import fentara.me.vpn.util.PreferenceManager;

/**
 * The plans on offer. The free plan (vpn id 119) is activated at once; a paid plan goes through
 * the PayPal checkout, and a completed payment is verified by GetApprovedPayment.
 */
public class BuyNowActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.buy_now_layout, container, false);
        // ids, names and prices are indexed together, so the three resource arrays must have the
        // same length and order.
        final String[] ids = getResources().getStringArray(R.array.plan_ids);
        final String[] names = getResources().getStringArray(R.array.plan_names);
        final String[] prices = getResources().getStringArray(R.array.plan_prices);
        String[] rows = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // For example, name "Basic" and price "5" give the row "Basic  $5".
            rows[i] = names[i] + "  $" + prices[i];
        }
        ListView lvPlans = (ListView) rootView.findViewById(R.id.lvPlans);
        lvPlans.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        lvPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no headers, so the row position indexes the plan arrays directly.
                buy(ids[position], prices[position]);
            }
        });
        return rootView;
    }

    void buy(String vpnId, String price) {
        PreferenceManager preferences = PreferenceManager.getInstance(getActivity());
        // Built once with the fields that both the free and paid paths send.
        Intent intent = new Intent(getActivity(), GetApprovedPayment.class)
                .putExtra("cookie", preferences.getStringFromMSettings("cookie"))
                .putExtra("username", preferences.getStringFromMSettings("username"))
                .putExtra("vpn_id", vpnId);
        // Plan 119 starts GetApprovedPayment at once with no payment_id.
        if (vpnId.equals("119")) {
            startActivity(intent);
            return;
        }
        // The checkout result is used as soon as pay returns; null means no transaction.
        String transaction = PayPalCheckout.pay(vpnId, price);
        if (transaction == null) {
            // Nothing is started when there is no transaction.
            Toast.makeText(getActivity(), "The payment was not completed", Toast.LENGTH_LONG).show();
        } else {
            // The transaction id is sent as payment_id with the rest of the intent.
            startActivity(intent.putExtra("payment_id", transaction));
        }
    }
}
