/*
 * Shows the session's points and posts a payout claim from a background task. The claim goes out
 * only when a wallet address is entered and the device is online, and it carries the user id, all
 * current points, the selected coin and the address. The task records the points in onPreExecute.
 * On an OK reply it subtracts that recorded amount from the session score and refreshes the label.
 * Any other reply text is shown as a toast, and a failed request shows the connection error.
 */
package eldefen.cryptorize.Activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import data.AppConfig;
import eldefen.cryptorize.R;
import network.ApiEndpoints;
import network.DatabaseConnection;
import utils.AppUtils;

/** Payout request: the user's points, in one of the game's coins, to a wallet address. */
public class ClaimMoneyActivity extends AppCompatActivity {
    Context context;
    TextView tvClaimPoints;
    Spinner spCoin;
    EditText etAddress;
    Button bClaim;
    RelativeLayout rlLoadingClaim;
    DatabaseConnection conexionBaseDeDatos = new DatabaseConnection();
    private int points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_money);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        AppUtils.prepareWindow(this);

        tvClaimPoints = findViewById(R.id.tvClaimPoints);
        tvClaimPoints.setText(AppConfig.getInstance().getScore() + " Points");
        spCoin = findViewById(R.id.spCoin);
        etAddress = findViewById(R.id.etAddress);
        rlLoadingClaim = findViewById(R.id.rlLoadingClaim);
        bClaim = findViewById(R.id.bClaim);
        bClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed, so one made only of spaces counts as empty.
                if (etAddress.getText().toString().trim().equals("")) {
                    AppUtils.showToast(context, "Enter your wallet address");
                } else if (!AppUtils.isConnected(context)) {
                    AppUtils.showError(context);
                } else {
                    new ClaimTask().execute();
                }
            }
        });
    }

    public class ClaimTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            rlLoadingClaim.setVisibility(View.VISIBLE);
            // Recording the amount here lets onPostExecute subtract exactly what was sent even if
            // the session score changes meanwhile. For example, 500 sent while the score becomes
            // 520 leaves 20.
            points = AppConfig.getInstance().getScore();
            // A new connection for each claim keeps fields from an earlier request out of this
            // body.
            conexionBaseDeDatos = new DatabaseConnection();
            conexionBaseDeDatos.setUserId(AppConfig.getInstance().getUserId() + "");
            conexionBaseDeDatos.setPoints(points + "");
            conexionBaseDeDatos.setCoin(spCoin.getSelectedItem().toString());
            conexionBaseDeDatos.setAddress(etAddress.getText().toString().trim());
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return conexionBaseDeDatos.fetchText(ApiEndpoints.getClaimUrl(), context);
            } catch (Exception e) {
                // The ERR marker lets onPostExecute tell a failed request apart from a reply text.
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            rlLoadingClaim.setVisibility(View.GONE);
            if (result.equals("ERR")) {
                AppUtils.showError(context);
            } else if (result.trim().toUpperCase().equals("OK")) {
                AppConfig.getInstance().setScore(AppConfig.getInstance().getScore() - points);
                tvClaimPoints.setText(AppConfig.getInstance().getScore() + " Points");
                AppUtils.showToast(context, "Your payout request of " + points + " Points was sent");
            } else {
                AppUtils.showToast(context, result);
            }
        }
    }
}
