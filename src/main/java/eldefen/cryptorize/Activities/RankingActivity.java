/*
 * Shows a ranking screen. LoadRankingTask fetches one JSON reply for the current user and fills
 * the user's own entry, the list rows, a countdown and three description texts. Its onPostExecute
 * binds them to the views and starts the countdown. Each countdown run covers the hours, minutes
 * and seconds part; at zero it starts another 23:59:59 run with one day fewer, or closes the
 * screen when no days remain. ventanaConexion and ventanaVPN show non-cancelable dialogs whose
 * retry button re-checks connectivity and VPN state and may reopen either dialog.
 */
package eldefen.cryptorize.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import adapters.RankingAdapter;

import eldefen.cryptorize.R;

import network.DatabaseConnection;
import network.ApiEndpoints;

import utils.AppUtils;

import data.AppConfig;
import data.RankingEntry;

import texts.DialogStrings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingActivity extends AppCompatActivity {

    public Context context;
    public Activity activity;
    AlertDialog alertaInternet;
    RelativeLayout rlLoadingHistory, rlAllRanking;
    ListView lvRanking;
    TextView tvDescRanking, tvDescRanking2, tvDescRanking3, tvMyRankingPos, tvEmail6, tvPoints6, tvTimeOut;
    /**
     * Filled on the background thread and handed to RankingAdapter only after a successful load.
     */
    ArrayList<RankingEntry> ranking = new ArrayList<>();
    RankingEntry myRanking = new RankingEntry();
    DatabaseConnection conexionBaseDeDatos2;
    /**
     * Remaining time from obj3. StartChronometer turns hours, minutes and seconds into
     * milliseconds, while the day count only drives the label and the restart loop.
     */
    int DaysFaltantes = 0, HorasFaltantes = 0, MinutosFaltantes = 0, SegundosFaltantes = 0;
    /**
     * An empty or null text3 hides the third description line.
     */
    String text1, text2, text3;
    CountDownTimer chronometer;

    public void StartChronometer() {
        // For example, 2 h 5 min 30 s gives 7,200,000 + 300,000 + 30,000 = 7,530,000 ms. The
        // 23:59:59 restart gives 86,399,000 ms, which fits in an int.
        int TotalTime = (HorasFaltantes * 60 * 60 * 1000) + (MinutosFaltantes * 60 * 1000) + (SegundosFaltantes * 1000);
        chronometer = new CountDownTimer(TotalTime, 1000) {
            public void onTick(long millisUntilFinished) {
                int millis = (int) millisUntilFinished;

                // Splits the remaining milliseconds; for example, 7,530,000 gives 2 hours, leaving
                // 330,000, then 5 minutes, leaving 30,000, then 30 seconds. Values are not
                // zero-padded, so the label reads 2:5:30.
                int hours = millis / 1000 / 60 / 60;
                millis -= hours * 60 * 60 * 1000;

                int min = millis / 1000 / 60;
                millis -= min * 60 * 1000;

                int sec = millis / 1000;

                if (DaysFaltantes > 0) {
                    if (DaysFaltantes == 1) {
                        tvTimeOut.setText(DaysFaltantes + " day - " + hours + ":" + min + ":" + sec);
                    } else {
                        tvTimeOut.setText(DaysFaltantes + " days - " + hours + ":" + min + ":" + sec);
                    }
                } else {
                    tvTimeOut.setText(hours + ":" + min + ":" + sec);
                }

                // At the end of a day, restart for the next one or close when no days are left
                if (hours == 0 && min == 0 && sec == 0) {
                    // Ticks come about once a second, so the exact zero may be reached only
                    // through onFinish calling onTick(0); cancel stops this timer before any new
                    // one starts.
                    cancel();
                    // With 2 days left, this run ends at 1 day and the next run counts down from
                    // 23:59:59. With 0 days left, the screen closes.
                    if (DaysFaltantes >= 1) {
                        DaysFaltantes = DaysFaltantes - 1;
                        HorasFaltantes = 23;
                        MinutosFaltantes = 59;
                        SegundosFaltantes = 59;
                        StartChronometer();
                    } else {
                        HorasFaltantes = 23;
                        MinutosFaltantes = 59;
                        SegundosFaltantes = 59;
                        finish();
                    }
                }
            }

            public void onFinish() {
                // Passing 0 makes the zero branch in onTick run at the end even when the last real
                // tick was above zero.
                onTick(0);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it cannot tick or call finish after the activity is destroyed.
        if (chronometer != null) {
            chronometer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        AppUtils.showInterstitialAd(context, activity, false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        activity = this;
        AppUtils.prepareWindow(this);
        setContentView(R.layout.activity_ranking);

        //region
        rlLoadingHistory = findViewById(R.id.rlLoadingHistory);
        rlAllRanking = findViewById(R.id.rlAllRanking);
        // Hidden until a load succeeds; onPostExecute shows it only for "OK".
        rlAllRanking.setVisibility(View.GONE);
        lvRanking = findViewById(R.id.lvRanking);
        tvDescRanking = findViewById(R.id.tvDescRanking);
        tvDescRanking2 = findViewById(R.id.tvDescRanking2);
        tvDescRanking3 = findViewById(R.id.tvDescRanking3);
        tvMyRankingPos = findViewById(R.id.tvMyRankingPos);
        tvPoints6 = findViewById(R.id.tvPoints6);
        tvEmail6 = findViewById(R.id.tvEmail6);
        tvTimeOut = findViewById(R.id.tvTimeOut);

        rlLoadingHistory.setVisibility(View.VISIBLE);
        LoadRankingTask grt = new LoadRankingTask();
        grt.execute();
        //endregion

    }

    //____________LOAD RANKING TASK____________
    //region
    public class LoadRankingTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // conexionBaseDeDatos2 is created in onPreExecute, which runs before this method.
                JSONObject jsonObject = conexionBaseDeDatos2.fetchJson(ApiEndpoints.getRankingEndpoint(), context);
                if ((jsonObject != null) && (!jsonObject.toString().equals(""))) {

                    //---------JSON OBJECT 1----------
                    JSONArray array1 = jsonObject.getJSONArray("array1");
                    // Each block has its own try, so a bad field inside it keeps the earlier
                    // values while the rest loads. A missing array1, array2, obj3 or obj5 key
                    // throws to the outer catch and gives "ERR".
                    try {
                        myRanking.position = array1.getJSONObject(0).getString("num");
                        // The email comes from local config, not from the reply.
                        myRanking.email = AppConfig.getInstance().getEmail();
                        myRanking.points = array1.getJSONObject(0).getString("points");
                    } catch (Exception e) {
                    }

                    //---------JSON OBJECT 2----------
                    JSONArray array2 = jsonObject.getJSONArray("array2");
                    for (int i = 0; i < array2.length(); i++) {
                        // A malformed row is skipped and later rows are still added.
                        try {
                            RankingEntry rankingEntry = new RankingEntry();
                            rankingEntry.position = array2.getJSONObject(i).getString("num");
                            rankingEntry.email = array2.getJSONObject(i).getString("email");
                            rankingEntry.points = array2.getJSONObject(i).getString("points");
                            rankingEntry.win = array2.getJSONObject(i).getString("win");

                            ranking.add(rankingEntry);
                        } catch (Exception e) {
                        }
                    }

                    //---------JSON OBJECT 3----------
                    JSONObject obj3 = jsonObject.getJSONObject("obj3");
                    try {
                        // If a key is missing, that field and the ones after it keep their earlier
                        // values, 0 at first.
                        DaysFaltantes = obj3.getInt("days");
                        HorasFaltantes = obj3.getInt("hours");
                        MinutosFaltantes = obj3.getInt("minutes");
                        SegundosFaltantes = obj3.getInt("seconds");
                    } catch (Exception e) {
                    }

                    //---------JSON OBJECT 5----------
                    JSONObject obj5 = jsonObject.getJSONObject("obj5");
                    try {
                        text1 = obj5.getString("text1");
                        text2 = obj5.getString("text2");
                        text3 = obj5.getString("text3");
                    } catch (Exception e) {
                    }

                    return "OK";
                } else {
                    // For "VACIO", onPostExecute only hides the spinner and rlAllRanking stays
                    // hidden.
                    return "VACIO";
                }
            } catch (Exception e) {
                Log.e("EDERCMF5", e.toString());
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(String resultado) {

            if (resultado.equals("ERR")) {
                AppUtils.showError(context);
                rlLoadingHistory.setVisibility(View.GONE);
            } else if (resultado.trim().toUpperCase().equals("OK")) {

                RankingAdapter ra = new RankingAdapter(activity, ranking);
                lvRanking.setAdapter(ra);
                tvDescRanking.setText(text1);
                tvDescRanking2.setText(text2);

                // text3 stays null when obj5 lacked a key, so both null and "" hide the view.
                if ((text3 == null) || (text3.equals(""))) {
                    tvDescRanking3.setVisibility(View.GONE);
                } else {
                    tvDescRanking3.setText(text3);
                }

                tvMyRankingPos.setText(myRanking.position);
                tvEmail6.setText(AppConfig.getInstance().getEmail());
                tvPoints6.setText(myRanking.points);
                // The countdown starts only after a successful load, using the time fields set in
                // doInBackground.
                StartChronometer();

                rlAllRanking.setVisibility(View.VISIBLE);
            }
            // The spinner is hidden for every result.
            rlLoadingHistory.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            conexionBaseDeDatos2 = new DatabaseConnection();
            conexionBaseDeDatos2.setUserId("" + AppConfig.getInstance().getUserId());
        }
    }
    //endregion

    //______________VPN___Checker____________
    public void ventanaConexion(int tipo) {
        // Cancels a showing connection dialog first, so only one stays open. The tipo value is
        // appended to the message, for example " (2)".
        try {
            if ((alertaInternet != null) && (alertaInternet.isShowing())) {
                alertaInternet.cancel();
            }
        } catch (Exception e) {
        }

        alertaInternet = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(DialogStrings.connectionTitle)
                .setMessage(DialogStrings.connectionMessage + " (" + tipo + ")")
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // If the device is still offline, the dialog reopens with 2; if it is
                        // online but a VPN is active, the VPN dialog opens. Otherwise the dialog
                        // just closes.
                        if (!AppUtils.isConnected(context)) {
                            ventanaConexion(2);
                        } else if (AppUtils.isVpnActive(context)) {
                            ventanaVPN();
                        }
                    }
                }).setPositiveButton(DialogStrings.exitButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        finish();
                    }
                })
                .setCancelable(false).show();
    }

    public void ventanaVPN() {
        // This dialog is not stored in alertaInternet, so ventanaConexion does not cancel it; its
        // retry path uses 3 for the connection dialog.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("VPN")
                .setMessage(DialogStrings.vpnMessage)
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (!AppUtils.isConnected(context)) {
                            ventanaConexion(3);
                        } else if (AppUtils.isVpnActive(context)) {
                            ventanaVPN();
                        }
                    }
                }).setPositiveButton(DialogStrings.exitButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        finish();
                    }
                })
                .setCancelable(false).show();
    }

}
