/*
 * Shows the signed-in user's withdrawal history as a list. onCreate shows a loading overlay and
 * starts HistoryLoadTask. In that task, onPreExecute builds a connection carrying the stored
 * email, and doInBackground fetches the history JSON and fills payments. onPostExecute then binds
 * payments to the list through WithdrawalAdapter and hides the overlay. The activity field and the
 * task share the connection and the payments list.
 */
package eldefen.cryptorize.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import eldefen.cryptorize.R;

import network.ApiEndpoints;
import network.DatabaseConnection;

import utils.AppUtils;

import adapters.WithdrawalAdapter;

import data.AppConfig;
import models.Withdrawal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {

    Activity activity;
    DatabaseConnection conexionBaseDeDatos2;
    ListView lvHistory;
    RelativeLayout rlLoadingHistory;
    Context context;

    /**
     * Filled on the background thread and read in onPostExecute on the UI thread; it is never
     * cleared, so a second run of the task would append duplicates.
     */
    ArrayList<Withdrawal> payments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        activity = this;
        AppUtils.prepareWindow(this);

        lvHistory = findViewById(R.id.lv_history);
        rlLoadingHistory = findViewById(R.id.rl_loading_history);

        // onPreExecute always replaces this instance before the fetch, so the request goes out on
        // the connection that has the email set.
        conexionBaseDeDatos2 = new DatabaseConnection();

        rlLoadingHistory.setVisibility(View.VISIBLE);
        new HistoryLoadTask().execute();
    }

    public class HistoryLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            try {

                JSONObject jsonObjectByRead = conexionBaseDeDatos2.fetchJson(ApiEndpoints.getHistoryUrl(), context);

                // "VACIO" is neither "ERR" nor "OK", so onPostExecute only hides the overlay and
                // the list stays empty with no error shown.
                if (jsonObjectByRead == null || jsonObjectByRead.toString().equals("")) {
                    return "VACIO";
                }
                JSONArray list = jsonObjectByRead.getJSONArray("array");
                for (int i = 0; i < list.length(); i++) {
                    // Each item has its own try, so an item missing any of the six keys is dropped
                    // alone while the rest are still added.
                    try {
                        Withdrawal withdrawal = new Withdrawal();
                        withdrawal.withdrawalNumber = list.getJSONObject(i).getString("withdrawalNumber");
                        withdrawal.status = list.getJSONObject(i).getString("status");
                        withdrawal.points = list.getJSONObject(i).getString("points");
                        withdrawal.date = list.getJSONObject(i).getString("fecha");
                        withdrawal.note = list.getJSONObject(i).getString("note");
                        withdrawal.selectedCoin = list.getJSONObject(i).getString("selectedCoin");

                        // Keep only the part of the date before the first "-"
                        try {
                            // For "ab-cd" this keeps "ab"; a value without "-" or an empty value
                            // comes back whole, because split still returns one element.
                            withdrawal.date = withdrawal.date.split("-")[0];
                        } catch (Exception r) {
                        }

                        payments.add(withdrawal);

                    } catch (Exception o) {
                    }
                }

                return "OK";

            } catch (Exception e) {
                // A failed fetch or a response without an "array" key lands here and yields "ERR";
                // items already added stay in payments.
                Log.e("APPLOG5", e.toString());
            }

            return "ERR";
        }

        @Override
        protected void onPostExecute(String valorRetorno) {

            if (valorRetorno.equals("ERR")) {
                AppUtils.showError(context);
                rlLoadingHistory.setVisibility(View.GONE);
                return;
            }

            // Only the exact "OK" from doInBackground reaches this branch, so "VACIO" skips the
            // adapter.
            if (valorRetorno.trim().toUpperCase().equals("OK")) {
                WithdrawalAdapter adapter = new WithdrawalAdapter(activity, payments);
                lvHistory.setAdapter(adapter);
            }
            rlLoadingHistory.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, so the email is set before any network
            // call.
            conexionBaseDeDatos2 = new DatabaseConnection();

            conexionBaseDeDatos2.setEmail(AppConfig.getInstance().getEmail() + "");
        }
    }
}
