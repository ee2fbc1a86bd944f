/*
 * Renders Withdrawal records as two-line list rows. ArrayAdapter inflates or recycles the row, and
 * getView replaces both text lines with values joined from the record.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import models.Withdrawal;

/** The payout history: number, coin and status, then points, date and note. */
public class WithdrawalAdapter extends ArrayAdapter<Withdrawal> {
    public WithdrawalAdapter(Activity activity, ArrayList<Withdrawal> withdrawals) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, withdrawals);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Withdrawal withdrawal = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText("#" + withdrawal.withdrawalNumber + " " + withdrawal.selectedCoin + " " + withdrawal.status);
        ((TextView) row.findViewById(android.R.id.text2)).setText(withdrawal.points + " Points " + withdrawal.date + " " + withdrawal.note);
        return row;
    }
}
