/*
 * Binds Country items to server_row views. For each server it sets the name and a drawable flag,
 * and highlights the row whose name equals the shared SelectCountry.position.
 */
package fentara.me.vpn.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fentara.me.vpn.R;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.items.Country;

/**
 * One row a server: its flag and name. The row of the server named in SelectCountry.position is
 * shown selected.
 */
public class ServersListAdapter extends ArrayAdapter<Country> {

    public ServersListAdapter(Context context, ArrayList<Country> servers) {
        super(context, R.layout.server_row, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when ListView offers one and inflates a new one otherwise.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.server_row, parent, false);
        // The flag drawable is looked up by name from the lowercased link flag, so "DE" would find
        // drawable "de"; getIdentifier returns 0 when no drawable has that name.
        Country country = getItem(position);
        ((TextView) row.findViewById(R.id.tvServerName)).setText(country.getNameCountry());
        ((ImageView) row.findViewById(R.id.ivFlag)).setImageResource(getContext().getResources()
                .getIdentifier(country.getLinkFlag().toLowerCase(), "drawable", getContext().getPackageName()));
        // The background is set on every bind, so a recycled row does not keep the highlight of
        // the server it showed before.
        row.setBackgroundColor(getContext().getResources().getColor(
                country.getNameCountry().equals(SelectCountry.position) ? R.color.selectedDefault : R.color.white));
        return row;
    }
}
