/*
 * Turns RankingEntry objects into two-line list rows. ArrayAdapter inflates or reuses the
 * simple_list_item_2 row, and getView then overwrites both of its text lines with the entry's
 * fields.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import data.RankingEntry;

/** The ranking: position and email, then points and the position's prize. */
public class RankingAdapter extends ArrayAdapter<RankingEntry> {
    public RankingAdapter(Activity activity, ArrayList<RankingEntry> ranking) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, ranking);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The super call inflates or recycles the row and writes the item's toString into text1,
        // which the next line replaces. Here text2 gets its only text.
        View row = super.getView(position, convertView, parent);
        RankingEntry entry = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(entry.position + ". " + entry.email);
        ((TextView) row.findViewById(android.R.id.text2)).setText(entry.points + " Points - Prize: " + entry.win);
        return row;
    }
}
