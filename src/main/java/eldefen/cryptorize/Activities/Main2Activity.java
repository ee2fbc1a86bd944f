/*
 * Main menu screen. It shows the user's level and two score figures from AppConfig and routes
 * buttons to the promo code, history, claim and referral screens. The referral entry points share
 * one rule: when AppConfig holds no referrer id (0), ReferalInfoTask first fetches referral info
 * into AppConfig and only then opens ReferalActivity; otherwise ReferalActivity opens at once.
 * rlLoadingMain2 covers the screen while that fetch runs and is hidden on every outcome.
 * ventanaConexion and ventanaVPN show non-cancelable dialogs whose retry button re-checks
 * connectivity and VPN state, re-showing whichever dialog still applies.
 */
package eldefen.cryptorize.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eldefen.cryptorize.R;

import network.ApiEndpoints;
import network.DatabaseConnection;

import utils.AppUtils;

import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;

import data.AppConfig;

import texts.DialogStrings;

import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity {
    Button bPromotionalCode, bRequestClaim, bHistory, bReferals;
    DatabaseConnection conexionBaseDeDatos = new DatabaseConnection();
    /**
     * The connection ReferalInfoTask uses; its onPreExecute swaps in a fresh instance carrying the
     * user id before each fetch.
     */
    DatabaseConnection conexionBaseDeDatos1 = new DatabaseConnection();
    DatabaseConnection conexionBaseDeDatos2 = new DatabaseConnection();
    DatabaseConnection conexionBaseDeDatos3 = new DatabaseConnection();
    DatabaseConnection conexionBaseDeDatos4 = new DatabaseConnection();

    Activity activity;

    TextView tvMyEmail, tvPolitica2;
    public RelativeLayout rlLoadingMain2;
    public RelativeLayout rlRateUs;
    TextView tvTotalScore, tvTotalScoreM3, tvLvl;
    RelativeLayout rlTotalScoreM3;
    RatingBar ratingBar;
    /**
     * Holds the last connection dialog so ventanaConexion can cancel it before showing a new one,
     * keeping them from stacking.
     */
    AlertDialog alertaInternet;

    private AdColonyInterstitial ad;
    private AdColonyInterstitialListener listener;
    private AdColonyAdOptions ad_options;
    private final String APP_ID = AppConfig.ADCOLONY_APP_ID;
    private final String ZONE_ID = AppConfig.ADCOLONY_ZONE_ID;
    public String TAG = "AdColonyTAG";
    private String rewardedPlacementId = "RewardedVideo2";
    private static String usdtoBtcOnline = "";

    Context context;

    @Override
    public void onBackPressed() {
        // The session check runs before the default back handling closes this screen.
        AppUtils.checkSession(context, activity, false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        activity = this;

        AppUtils.prepareWindow(this);
        AppUtils.checkSession(context, activity, false);

        setContentView(R.layout.activity_main2);

        rlLoadingMain2 = findViewById(R.id.rl_loading_main2);

        bReferals = findViewById(R.id.b_Referals);
        bReferals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The overlay goes up before branching: the direct branch hides it again at once,
                // while the task branch hides it in onPostExecute.
                rlLoadingMain2.setVisibility(View.VISIBLE);

                // A referrer id of 0 triggers a fetch; if the server itself returns 0, every click
                // fetches again.
                if (AppConfig.getInstance().getReferrerId() == 0) {
                    new ReferalInfoTask().execute();
                } else {
                    startActivity(new Intent(Main2Activity.this, ReferalActivity.class));
                    rlLoadingMain2.setVisibility(View.GONE);
                }
            }
        });

        bPromotionalCode = findViewById(R.id.b_PromotionalCode);
        bPromotionalCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main2Activity.this, PromotionalCodeActivity.class));
            }
        });

        tvPolitica2 = findViewById(R.id.tv_politica2);
        tvPolitica2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The chooser is used only when some activity can handle the link. Otherwise a
                // plain intent is tried and ActivityNotFoundException is swallowed, so with no
                // browser the tap does nothing.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.PRIVACY_POLICY_URL));
                Intent chooser = Intent.createChooser(browserIntent, "Choose Your Browser");
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                    return;
                }
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.PRIVACY_POLICY_URL));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        bHistory = findViewById(R.id.b_History);
        bHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main2Activity.this, HistoryActivity.class));
            }
        });

        bRequestClaim = findViewById(R.id.b_RequestClaim);
        bRequestClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main2Activity.this, ClaimMoneyActivity.class));
            }
        });

        tvMyEmail = findViewById(R.id.tv_MyEmail);
        tvMyEmail.setText(AppConfig.getInstance().getEmail());
        // The email is written into the view but kept hidden.
        tvMyEmail.setVisibility(View.GONE);

        tvLvl = findViewById(R.id.tv_lvl);
        try {
            // Splits the level code into hundreds and remainder: 345 gives lvl 3 and next 45,
            // shown as "Lvl 3-45". A null or non-numeric code throws, and the label is left blank.
            int points = Integer.parseInt(AppConfig.getInstance().getLevelCode());
            int lvl = points / 100;
            int next = points - (lvl * 100);
            tvLvl.setText("Lvl " + lvl + "-" + next);
        } catch (Exception e) {
            tvLvl.setText("");
        }

        tvTotalScore = findViewById(R.id.tv_TotalScore);
        tvTotalScore.setText(AppConfig.getInstance().getScore() + "");

        tvTotalScoreM3 = findViewById(R.id.tv_TotalScoreM3);
        // Shows total points minus the integer in the real_points string resource; for example,
        // 1500 and 1000 give "500". Unlike onResume, this call is not wrapped in a try, so a
        // non-numeric resource fails onCreate.
        tvTotalScoreM3.setText(AppConfig.getInstance().getTotalPoints() - Integer.parseInt(context.getString(R.string.real_points)) + "");

        rlTotalScoreM3 = findViewById(R.id.rl_TotalScoreM3);
        // Same referral flow as the referrals button, triggered from the score panel.
        rlTotalScoreM3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rlLoadingMain2.setVisibility(View.VISIBLE);

                if (AppConfig.getInstance().getReferrerId() == 0) {
                    new ReferalInfoTask().execute();
                } else {
                    startActivity(new Intent(Main2Activity.this, ReferalActivity.class));
                    rlLoadingMain2.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads both scores whenever the screen returns to the foreground, so values changed on
        // other screens show up; this also runs right after onCreate. Parse errors are swallowed
        // and leave the old text.
        try {
            tvTotalScore.setText(AppConfig.getInstance().getScore() + "");
            tvTotalScoreM3.setText(AppConfig.getInstance().getTotalPoints() - Integer.parseInt(context.getString(R.string.real_points)) + "");
        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class ReferalInfoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            try {

                JSONObject jsonObjectByRead = conexionBaseDeDatos1.fetchJson(ApiEndpoints.getReferalInfoUrl(), context);

                // A null response throws here, which the catch turns into an "ERR" result, so
                // nothing is stored in AppConfig.
                Log.e("APPLOG", jsonObjectByRead.toString(4));

                // referalUserId arrives as a string and must parse as an int; otherwise the
                // referral email is not stored either.
                AppConfig.getInstance().setReferrerId(Integer.parseInt(jsonObjectByRead.getString("referalUserId")));

                AppConfig.getInstance().setReferrerEmail(jsonObjectByRead.getString("referalEmail"));

                return "OK";

            } catch (Exception e) {

                // The exception text is appended after "ERR", which is why onPostExecute tests
                // with contains rather than equals.
                return "ERR" + e;
            }
        }

        @Override
        protected void onPostExecute(String valorRetorno) {

            if (valorRetorno.contains("ERR")) {
                // 201 marks a failed fetch or parse; the full message goes only to the log.
                AppUtils.showErrorCode(context, 201);
                Log.e("APPLOG", valorRetorno);
            } else if (valorRetorno.trim().toUpperCase().equals("OK")) {

                startActivity(new Intent(Main2Activity.this, ReferalActivity.class));

            } else {

                AppUtils.showErrorCode(context, 202);
            }

            rlLoadingMain2.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the fetch, attaching the current user id to a fresh
            // connection.
            conexionBaseDeDatos1 = new DatabaseConnection();

            conexionBaseDeDatos1.setUserId(AppConfig.getInstance().getUserId() + "");
        }
    }

    /**
     * The code is appended to the message, so the on-screen text shows which path raised it: 2
     * from this dialog's own retry, 3 from the VPN dialog's retry. When retry finds a connection
     * and no VPN, the button simply dismisses the dialog. Exit finishes the activity.
     */
    public void ventanaConexion(int code) {
        rlLoadingMain2.setVisibility(View.GONE);

        try {
            // Cancels a still-visible earlier dialog; any failure doing so is ignored so the new
            // dialog is still shown.
            if (alertaInternet != null && alertaInternet.isShowing()) {
                alertaInternet.cancel();
            }
        } catch (Exception e) {
        }

        alertaInternet = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(DialogStrings.connectionTitle)
                .setMessage(DialogStrings.connectionMessage + " (" + code + ")")
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        if (!AppUtils.isConnected(context)) {
                            ventanaConexion(2);
                            return;
                        }

                        if (AppUtils.isVpnActive(context)) {
                            ventanaVPN();
                            return;
                        }
                    }
                })
                .setPositiveButton(DialogStrings.exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Unlike ventanaConexion, this dialog is not stored, so ventanaConexion cannot cancel it;
     * retry re-checks connectivity first, then VPN state, and re-opens the matching dialog.
     */
    public void ventanaVPN() {

        rlLoadingMain2.setVisibility(View.GONE);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("VPN")
                .setMessage(DialogStrings.vpnMessage)
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        if (!AppUtils.isConnected(context)) {
                            ventanaConexion(3);
                            return;
                        }

                        if (AppUtils.isVpnActive(context)) {
                            ventanaVPN();
                            return;
                        }
                    }
                })
                .setPositiveButton(DialogStrings.exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
