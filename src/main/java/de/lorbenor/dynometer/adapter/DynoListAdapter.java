/*
 * Lists stored runs in the platform's two-line row, putting each run's value on the first line and
 * its name on the second in place of the text the base adapter writes.
 */
package de.lorbenor.dynometer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lorbenor.dynometer.db.DynoEntry;

import java.util.List;

/**
 * One row a stored run: its value, then its name.
 */
public class DynoListAdapter extends ArrayAdapter<DynoEntry> {

    public DynoListAdapter(Context context, List<DynoEntry> dynos, Resources res) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, dynos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and puts toString() into text1; the next lines
        // overwrite both lines of text.
        View row = super.getView(position, convertView, parent);
        DynoEntry dyno = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(dyno.getValue());
        ((TextView) row.findViewById(android.R.id.text2)).setText(dyno.getName());
        return row;
    }
}
