package de.lorbenor.dynometer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lorbenor.dynometer.xml.TestEntry;

import java.util.List;

/**
 * One row a test: its name, then its result (READY, the run's value, or nothing).
 */
public class TestListAdapter extends ArrayAdapter<TestEntry> {

    public TestListAdapter(Context context, List<TestEntry> tests, Resources res) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, tests);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        TestEntry test = getItem(position);
        // A POWER result reads its unit through the entry's context.
        if (test.getDynoEntry() != null) test.getDynoEntry().setContext(getContext());
        ((TextView) row.findViewById(android.R.id.text1)).setText(test.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(test.toString());
        return row;
    }
}
