/*
 * Flattens several section adapters into one ListView. Each section takes getCount()+1 positions:
 * one header, then its items. getItem and getView walk the sections, subtracting each section's
 * size from the position until it falls inside one. Sections must be added with addSection before
 * the list is shown.
 */
package fentara.me.vpn.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import fentara.me.vpn.R;

/**
 * A list of sections, each a header row followed by the rows of its own adapter. Header rows
 * are not clickable; every other row gives its section adapter's item.
 */
public class ListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;

    private final Context context;
    /**
     * Parallel to sections: headers.get(i) titles sections.get(i).
     */
    private final ArrayList<String> headers = new ArrayList<>();
    private final ArrayList<Adapter> sections = new ArrayList<>();

    public ListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String header, Adapter adapter) {
        headers.add(header);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        // For example, sections of 2 and 3 items give 3 + 4 = 7 positions.
        int count = 0;
        for (Adapter adapter : sections) {
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Trace with sections of 2 and 3 items, position 4: section 0 has size 3 and 4 ≥ 3, so the
        // position becomes 1; in section 1, 1 < 4, so the result is item 0 of that section.
        for (int i = 0; i < sections.size(); i++) {
            if (position == 0) {
                return headers.get(i);
            }
            int size = sections.get(i).getCount() + 1;
            if (position < size) {
                return sections.get(i).getItem(position - 1);
            }
            position -= size;
        }
        // A position past the last section yields null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A String item is a header; any other item uses view type 1.
        return getItem(position) instanceof String ? TYPE_HEADER : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Needed so ListView asks isEnabled per row, which makes header rows unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getCount() + 1;
            if (position == 0) {
                // Two view types are declared, so a recycled convertView at a header position is a
                // header TextView and the cast holds.
                TextView header = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(context).inflate(R.layout.list_header, parent, false));
                header.setText(headers.get(i));
                return header;
            }
            if (position < size) {
                // Item rows are drawn by their own section's adapter, given the position within
                // that section.
                return sections.get(i).getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
