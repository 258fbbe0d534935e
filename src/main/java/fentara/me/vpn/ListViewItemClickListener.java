package fentara.me.vpn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fentara.me.vpn.activitys.HardDisconnectVPN;
import fentara.me.vpn.adapters.ListAdapter;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.receivers.VpnConnectService;

/**
 * Taps on the server list: a server row connects to that server and joins the recent servers;
 * the row of the connected server disconnects. Header rows do nothing.
 */
public class ListViewItemClickListener implements AdapterView.OnItemClickListener {

    private static View selectedView;

    private final ListAdapter adapter;
    private final Activity activity;
    private final ListView listView;

    public ListViewItemClickListener(ListAdapter adapter, Activity activity, ListView listView) {
        this.adapter = adapter;
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        if (!(item instanceof Country)) {
            return;
        }
        Country country = (Country) item;
        if (SelectCountry.check && country.getNameCountry().equals(SelectCountry.position)) {
            activity.startActivity(new Intent(activity, HardDisconnectVPN.class));
            return;
        }
        // the adapter draws the row of SelectCountry.position selected
        SelectCountry.position = country.getNameCountry();
        selectedView = view;
        ((SelectCountry.RecentCoutryManager) activity).addCountry(country);
        listView.invalidateViews();
        activity.startService(new Intent(activity, VpnConnectService.class).putExtra("country", country));
    }

    /** Returns the selected row to white. */
    public static void setViewWhite() {
        if (selectedView != null) {
            selectedView.setBackgroundColor(selectedView.getResources().getColor(R.color.white));
            selectedView = null;
        }
    }
}
