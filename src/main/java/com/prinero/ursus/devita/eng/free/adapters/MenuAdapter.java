/*
 * Fills a menu ListView from a list that mixes HeaderItem and ListItem entries, inflating the
 * header or the item layout by each entry's runtime type. Views are inflated fresh on every call,
 * and convertView is not reused. Position 0 is reported as disabled so it cannot be clicked.
 */
package com.prinero.ursus.devita.eng.free.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prinero.ursus.devita.eng.free.HeaderItem;
import com.prinero.ursus.devita.eng.free.Item;
import com.prinero.ursus.devita.eng.free.ListItem;
import com.prinero.ursus.devita.eng.free.R;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<Item> {

    private LayoutInflater inflater;
    private ArrayList<Item> list;

    public MenuAdapter(final Context context, final ArrayList<Item> list) {
        // The -1 resource id is not used by getView, which inflates its own layouts.
        super(context, -1, list);
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Item item = list.get(position);
        final View v;

        if (item instanceof HeaderItem) {
            final HeaderItem headerItem = (HeaderItem) item;
            v = inflater.inflate(R.layout.menu_list_header, parent, false);
            final TextView headerTextView = (TextView) v.findViewById(R.id.headerTextView);
            headerTextView.setText(headerItem.getName());
        } else {
            // Any entry that is not a HeaderItem is cast to ListItem, so a plain Item or another
            // subclass throws ClassCastException.
            final ListItem listItem = (ListItem) item;
            v = inflater.inflate(R.layout.menu_list_item, parent, false);
            final TextView itemTextView = (TextView) v.findViewById(R.id.itemTextView);
            itemTextView.setText(listItem.getName());
            itemTextView.setCompoundDrawablesWithIntrinsicBounds(listItem.getDrawable(), null, null, null);
        }
        return v;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Only position 0 is disabled, whatever entry sits there; headers at other positions stay
        // enabled.
        return position != 0;
    }
}
