/*
 * Shows each ReferalItem as a two-line list row, with the email on top and the won-level count
 * below. ArrayAdapter supplies and recycles the row, and getView sets both lines.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import data.ReferalItem;

/** The users this account referred: email, then the levels they have won. */
public class ReferalAdapter extends ArrayAdapter<ReferalItem> {
    public ReferalAdapter(Activity activity, ArrayList<ReferalItem> referals) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, referals);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ReferalItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.email);
        ((TextView) row.findViewById(android.R.id.text2)).setText("Levels won: " + item.number);
        return row;
    }
}
