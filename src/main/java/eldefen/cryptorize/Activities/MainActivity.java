/*
 * Runs one level of a tap-to-clear coin grid and reports the points earned to a server. onCreate
 * finds the views and fills six columns of random cells through GenerateRandom. It then starts
 * RUpdateScore, which counts the shown score and coin tallies up toward their targets. A tap goes
 * through CheckFriends, which either groups same-type neighbours via SelectFriend or sets off
 * Bomb, GemH or GemV, then awards points into several parallel records and schedules RDelete. When
 * CheckAtLeast2 finds no move left, RemoveAll clears the board while FinishLvl cross-checks the
 * records and starts SubmitWinTask.
 */
package eldefen.cryptorize.Activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import network.DatabaseConnection;
import network.ApiEndpoints;

import eldefen.cryptorize.Alarms.OnAlarmReceive;
import eldefen.cryptorize.R;

import com.applovin.mediation.ads.MaxAdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import utils.AppUtils;
import data.AppConfig;
import data.ByteUtils;
import common.GameCell;
import texts.DialogStrings;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Holds all game state as fields. Several of them are static, so any other instance of this
 * activity shares them; GenerateRandom and the tap handlers are what reset them.
 */
public class MainActivity extends AppCompatActivity {
    public Context context;
    public Activity activity;
    /**
     * Last dialog opened by ventanaConexion, kept so the next call can cancel it before showing
     * another; VPN dialogs are not stored here.
     */
    AlertDialog alertaInternet;
    /**
     * Request object shared by SubmitWinTask: onPreExecute replaces it with a fresh instance and
     * fills its fields, then doInBackground adds the encrypted data and sends it, so the two
     * phases depend on that order.
     */
    DatabaseConnection conexionBaseDeDatos1 = new DatabaseConnection();
    /**
     * Drawable id of the first cell reached by the current SelectFriend flood fill. A value of 0
     * means none yet, which works because Android resource ids are never 0. CheckFriends and
     * RDelete reset it around each tap.
     */
    public static int FirstIntSelected = 0;
    /**
     * Cells gathered by SelectFriend, each stored as {view id, column, index}. CheckFriends reads
     * the column and index to reach the cell, and uses the list size to choose the bonus tier.
     */
    public static List<int[]> SelectedIds = new ArrayList<>();
    RelativeLayout rlMetaUSDT, rlMetaBTC, rlMetaETH, rlMetaLTC, rlMetaXRP, rlFinishLvl, rlLoadingMain, rlSurvey, rlWanna, rlTotalScore, rlSvMain;
    TextView tvTotalScore, tvLvl, tvTotalEarn, tvFinishLvlComplete, tvModalWin, tvMetaUSDC, tvMetaBTC, tvMetaETH, tvMetaLTC, tvMetaXRP, tvBonus;
    ImageView ivNextlvl, test_btc;
    ScrollView svMain;
    Animation in, out;
    ValueAnimator animatorSize;
    AlarmManager alarmManager;
    LinearLayout ll0, ll1, ll2, ll3, ll4, ll5, llAllGame;
    MediaPlayer mpBackground, mpFriends, mpBomb, mpGem, mpSuccess;
    private FirebaseAuth mAuth;
    /**
     * Set while a tap is being handled and cleared by RDelete once the marked cells are gone, so
     * the cell click listeners ignore taps during the 150 ms removal delay.
     */
    public static boolean EXECUTING = false;
    /**
     * Number of cells GenerateRandom creates per column; CheckAtLeast2 also uses it as the count
     * of indices to compare across columns.
     */
    private static int NumberUpObjects = 30;
    /**
     * Cells marked for removal during the current tap. CheckFriends gives it a fresh list, and the
     * match path and DeleteFromParent append to it. AlreadyDeleted consults it so chained blasts
     * never revisit a cell, and RDelete takes its cells off the screen and out of the columns.
     */
    public static List<GameCell> AllToDelete;
    /**
     * Column layouts in the same order as GameLists, so GenerateRandom can add the views of column
     * h to llList.get(h).
     */
    List<LinearLayout> llList = new ArrayList<>();
    /**
     * Six columns of cells, addressed as [column][index]. Because GenerateRandom reverses each
     * list, index 0 is the last view added to its layout. Removing a cell shifts every higher
     * index down by one. GemH, Bomb and CheckAtLeast2 treat equal indices in different columns as
     * one row.
     */
    List<List<GameCell>> GameLists = new ArrayList<>();
    /**
     * Parallel records of one points total, each kept in a different form so FinishLvl can
     * cross-check them. bonusStepsUp starts at 1, bonusStepsDown starts at 0 and falls, matchedUp
     * and matchedDown start from the pup and pdown resources, and doubledTotal holds twice the
     * total. For example, after 12 points: bonusStepsUp 13, bonusStepsDown -12, doubledTotal 24.
     * The coin balances are the targets the tally views count toward.
     */
    private static int bonusStepsUp, bonusStepsDown, matchedUp, matchedDown, btcBalance, ethBalance, ltcBalance, usdcBalance, xrpBalance, doubledTotal;
    /**
     * pointsText holds the total as digits followed by 'P' (e.g. '12P'), and encryptedPoints holds
     * it through ByteUtils with the eb resource. Every award must update both of these along with
     * the records on the previous line. address keeps the MAC value sent with a win.
     */
    private static String pointsText, encryptedPoints, address;
    Handler HUpdateScore = new Handler();
    /**
     * Self-rescheduling ticker that moves the shown score and the five coin tallies one step
     * toward their targets on each run. It is first posted at the end of onCreate and removed only
     * in onDestroy.
     */
    Runnable RUpdateScore = new Runnable() {
        @SuppressLint("SetTextI18n")
        public void run() {
            // Records whether any counter moved this run; the answer picks the next delay at the
            // end.
            boolean execute = false;
            // Parsing relies on each counter view holding a plain integer, as onCreate, onResume
            // and GenerateRandom write them.
            String tscore = tvTotalScore.getText().toString();
            int tscoreInt = Integer.parseInt(tscore);
            int accountScore = AppConfig.getInstance().getScore();

            if (tscoreInt <= 0) {
                tvTotalScore.setText(accountScore + "");
            }

            if (tscoreInt < accountScore) {
                execute = true;
                // The step size shrinks with the remaining gap, so a large gain rises fast and
                // ends slowly. For example, a gap of 750 rises by 100 per run until the gap is 500
                // or less. It then rises by 20 until 40 or less, then by 3, then 2 and finally 1.
                int diff = accountScore - tscoreInt;
                if (diff > 500) {
                    int newValue = tscoreInt + 100;
                    tvTotalScore.setText(newValue + "");
                } else if (diff > 40) {
                    int newValue = tscoreInt + 20;
                    tvTotalScore.setText(newValue + "");
                } else if (diff > 10) {
                    int newValue = tscoreInt + 3;
                    tvTotalScore.setText(newValue + "");
                } else if (diff > 6) {
                    int newValue = tscoreInt + 2;
                    tvTotalScore.setText(newValue + "");
                } else {
                    int newValue = tscoreInt + 1;
                    tvTotalScore.setText(newValue + "");
                }

                if (tscoreInt > accountScore) {
                    tvTotalScore.setText(accountScore + "");
                }
            }

            // Each coin tally rises by exactly one per run toward the balance set by CheckFriends
            // and DeleteFromParent. At the 100 ms delay, a gain of 8 coins takes about 0.8 seconds
            // to show.
            String usdc = tvMetaUSDC.getText().toString();
            int usdcInt = Integer.parseInt(usdc);
            if (usdcInt < 0) {
                tvMetaUSDC.setText(usdcInt + "");
            }
            if (usdcInt < usdcBalance) {
                execute = true;
                int newUsdc = usdcInt + 1;
                tvMetaUSDC.setText(newUsdc + "");
            }

            String btc = tvMetaBTC.getText().toString();
            int btcInt = Integer.parseInt(btc);
            if (btcInt < 0) {
                tvMetaBTC.setText(btcInt + "");
            }
            if (btcInt < btcBalance) {
                execute = true;
                int newBtc = btcInt + 1;
                tvMetaBTC.setText(newBtc + "");
            }

            String eth = tvMetaETH.getText().toString();
            int ethInt = Integer.parseInt(eth);
            if (ethInt < 0) {
                tvMetaETH.setText(ethInt + "");
            }
            if (ethInt < ethBalance) {
                execute = true;
                int newEth = ethInt + 1;
                tvMetaETH.setText(newEth + "");
            }

            String ltc = tvMetaLTC.getText().toString();
            int ltcInt = Integer.parseInt(ltc);
            if (ltcInt < 0) {
                tvMetaLTC.setText(ltcInt + "");
            }
            if (ltcInt < ltcBalance) {
                execute = true;
                int newLtc = ltcInt + 1;
                tvMetaLTC.setText(newLtc + "");
            }

            String xrp = tvMetaXRP.getText().toString();
            int xrpInt = Integer.parseInt(xrp);
            if (xrpInt < 0) {
                tvMetaXRP.setText(xrpInt + "");
            }
            if (xrpInt < xrpBalance) {
                execute = true;
                int newXrp = xrpInt + 1;
                tvMetaXRP.setText(newXrp + "");
            }

            //Poll faster while any counter is still catching up
            if (execute) {
                // Removing pending callbacks before posting keeps only one run queued, even if the
                // runnable was also posted from elsewhere.
                HUpdateScore.removeCallbacks(RUpdateScore);
                HUpdateScore.postDelayed(RUpdateScore, 100);
            } else {
                HUpdateScore.removeCallbacks(RUpdateScore);
                HUpdateScore.postDelayed(RUpdateScore, 500);
            }
        }
    };
    /**
     * Runs 150 ms after a tap, so cells already switched to the back image stay visible briefly
     * before they disappear.
     */
    Handler HDelete = new Handler();
    Runnable RDelete = new Runnable() {
        public void run() {
            // A cell may sit in any column, so each one is removed from all six lists. A column
            // left empty is hidden, and Bomb, SelectFriend and CheckAtLeast2 skip empty columns
            // when they look for a neighbouring column.
            if (AllToDelete != null && AllToDelete.size() > 0) {
                for (GameCell cell : AllToDelete) {
                    ((LinearLayout) cell.view.getParent()).removeView(cell.view);
                    GameLists.get(0).remove(cell);
                    GameLists.get(1).remove(cell);
                    GameLists.get(2).remove(cell);
                    GameLists.get(3).remove(cell);
                    GameLists.get(4).remove(cell);
                    GameLists.get(5).remove(cell);
                }
                if (GameLists.get(0).size() == 0) {
                    ll0.setVisibility(View.GONE);
                }
                if (GameLists.get(1).size() == 0) {
                    ll1.setVisibility(View.GONE);
                }
                if (GameLists.get(2).size() == 0) {
                    ll2.setVisibility(View.GONE);
                }
                if (GameLists.get(3).size() == 0) {
                    ll3.setVisibility(View.GONE);
                }
                if (GameLists.get(4).size() == 0) {
                    ll4.setVisibility(View.GONE);
                }
                if (GameLists.get(5).size() == 0) {
                    ll5.setVisibility(View.GONE);
                }

                // The selection is cleared here as well as in CheckFriends, so the next tap starts
                // a new flood fill.
                MainActivity.FirstIntSelected = 0;
                MainActivity.SelectedIds = new ArrayList<>();

                // When no move remains, the level ends only once: Finished blocks further taps and
                // keeps RemoveAll from being started a second time.
                if (!CheckAtLeast2()) {
                    if (!Finished) {
                        HDelete.removeCallbacks(RDelete);
                        Finished = true;
                        RemoveAll();
                    }
                }
                // EXECUTING is cleared last, so taps come back only after the board and the end
                // check have settled.
                EXECUTING = false;
            } else {
                MainActivity.FirstIntSelected = 0;
                MainActivity.SelectedIds = new ArrayList<>();
                if (!CheckAtLeast2()) {
                    if (!Finished) {
                        Finished = true;
                        HDelete.removeCallbacks(RDelete);
                        RemoveAll();
                    }
                }
                EXECUTING = false;
            }
        }
    };
    /**
     * Clears the board one cell per 100 ms run after the level ends. Each run takes the last cell
     * of the first non-empty column, so the columns empty in order from 0 to 5.
     */
    Handler HRemoveAll = new Handler();
    Runnable RRemoveAll = new Runnable() {
        public void run() {
            boolean removeID = false;
            for (List<GameCell> gil : GameLists) {
                int lastPos = gil.size() - 1;
                if (lastPos >= 0) {
                    GameCell cell = gil.get(lastPos);
                    ((LinearLayout) cell.view.getParent()).removeView(cell.view);
                    GameLists.get(0).remove(cell);
                    GameLists.get(1).remove(cell);
                    GameLists.get(2).remove(cell);
                    GameLists.get(3).remove(cell);
                    GameLists.get(4).remove(cell);
                    GameLists.get(5).remove(cell);
                    removeID = true;
                }
                // Breaking after one removal limits each run to a single cell.
                if (removeID) {
                    break;
                }
            }

            // Keeps running while any column still has cells. Once the board is empty, it shows
            // the loading overlay only if the win submission is still in progress; onPostExecute
            // hides the overlay.
            if (GameLists.get(0).size() > 0 || GameLists.get(1).size() > 0 || GameLists.get(2).size() > 0 || GameLists.get(3).size() > 0 || GameLists.get(4).size() > 0 || GameLists.get(5).size() > 0) {
                HRemoveAll.removeCallbacks(RRemoveAll);
                HRemoveAll.postDelayed(RRemoveAll, 100);
            } else if (executingWin) {
                rlLoadingMain.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Set once, when CheckAtLeast2 reports no move; cell clicks are ignored from then on.
     */
    private boolean Finished = false;
    /**
     * Amount sent to the server: the points total plus the psub resource value. onPreExecute and
     * onPostExecute subtract psub again to get the total back. win1 and win2 use psub1 and psub2
     * the same way.
     */
    private int win = 0;
    private int win1 = 0;
    private int win2 = 0;
    /**
     * Holds the pn resource while a submission is being prepared; it is cleared after any response
     * handled outside the wait branch.
     */
    private String advertiser = "";
    /**
     * Keeps a second SubmitWinTask from starting and tells RRemoveAll whether to show the loading
     * overlay.
     */
    private boolean executingWin = false;
    private MaxAdView adView;

    /**
     * Schedules a wake-up broadcast to OnAlarmReceive the given number of seconds from now.
     * onPostExecute passes the wait period in seconds: for example, 5 minutes becomes 300 seconds,
     * a trigger time 300000 ms ahead.
     */
    private void setupAlarm(int seconds) {
        Context context = MainActivity.this;
        Intent alarmIntent = new Intent(context, OnAlarmReceive.class);
        long time = System.currentTimeMillis();
        time += seconds * 1000;
        try {
            PendingIntent pendingIntent;
            // Android 12 and later require an explicit mutability flag on a PendingIntent. Request
            // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new call replaces the
            // earlier alarm rather than adding one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // From Android 6, the exact alarm may fire during idle mode. Older versions fall back
            // to setExact, and to the inexact set if setExact throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                try {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                } catch (Exception er2) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                    Log.e("DEVLOG", "Erro Noti 2: " + er2);
                }
            }
        } catch (Exception er) {
            Log.e("DEVLOG", "Erro Noti: " + er);
        }
    }

    /**
     * Back is swallowed. The player leaves through the next-level button or through the Exit
     * button of the connection and VPN dialogs.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Views must be looked up before GenerateRandom and the score ticker run, because both read
     * the counter views, the column layouts, test_btc and svMain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtils.prepareWindow(this);

        this.context = this;
        this.activity = this;

        rlLoadingMain = findViewById(R.id.rlLoadingMain);

        // All five players are created here and released in onDestroy. The tap handlers rewind a
        // player with seekTo(0) before each start, so a repeated sound plays from its beginning.
        mpBackground = MediaPlayer.create(this, R.raw.background_song);
        mpFriends = MediaPlayer.create(this, R.raw.ping);
        mpBomb = MediaPlayer.create(this, R.raw.ic_bight);
        mpGem = MediaPlayer.create(this, R.raw.boom);
        mpSuccess = MediaPlayer.create(this, R.raw.success);

        mpBackground.setVolume(0.5f, 0.5f);
        mpBackground.setLooping(true);


        // Sound plays only when the setting equals 1; the same check guards every start call in
        // this class.
        if (AppConfig.soundEnabled == 1) {
            mpBackground.start();
        }

        //Initialize components of the app
        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        mAuth = FirebaseAuth.getInstance();

        tvTotalEarn = findViewById(R.id.tvTotalEarn);
        tvTotalEarn.setVisibility(View.GONE);
        tvBonus = findViewById(R.id.tvBonus);
        tvBonus.setVisibility(View.GONE);
        tvBonus.setText("");
        in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(300);
        out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(300);
        in.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                tvBonus.startAnimation(out);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                tvBonus.setVisibility(View.VISIBLE);
            }
        });

        out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                tvBonus.setVisibility(View.GONE);
                tvBonus.setText("");
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // Runs alongside the fade and animates the popup's text size toward 50 over the same 300
        // ms.
        animatorSize = ObjectAnimator.ofFloat(tvBonus, "textSize", 50);
        animatorSize.setDuration(300);

        // The banner is added to the container view. Any failure while creating or loading it is
        // ignored, so the game still starts.
        try {
            adView = new MaxAdView("YOUR_MAX_AD_UNIT_ID", this);
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);
            adView.setLayoutParams(new FrameLayout.LayoutParams(width, heightPx));
            adView.setBackgroundColor(Color.TRANSPARENT);

            ViewGroup rootView = findViewById(R.id.container);
            rootView.addView(adView);

            adView.loadAd();
        } catch (Exception e) {
            //Nothing happens
        }
        // A true GoToReferal extra opens the referral screen with its input shown, on top of this
        // activity; any failure reading the extras or starting it is ignored.
        boolean goToReferral = false;
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                goToReferral = extras.getBoolean("GoToReferal");
            }
        } catch (Exception eu) {

        }

        if (goToReferral) {
            try {
                Intent startActivity = new Intent(MainActivity.this, ReferalActivity.class);
                startActivity.putExtra("SHOWINPUTREFERAL", true);
                startActivity(startActivity);
            } catch (Exception ee) {

            }
        }

        //Wannads
        rlSurvey = findViewById(R.id.rlSurvey);
        rlSurvey.setVisibility(View.GONE);

        rlWanna = findViewById(R.id.rlWanna);
        // Only the exact string 'true' enables the survey entry. Otherwise the button is hidden,
        // though the click listener below is still attached.
        if (AppConfig.wannadsEnabled.equals("true")) {
            com.wannads.sdk.b_2.p().B(getApplicationContext(), "YOUR_WANNADS_API_KEY", "YOUR_WANNADS_API_SECRET", AppConfig.getInstance().getUserId() + "");
            com.wannads.sdk.b_2.p().N(AppConfig.getInstance().getUserId() + "");
        } else {
            rlWanna.setVisibility(View.GONE);
        }

        rlWanna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.wannads.sdk.b_2.p().Q();
                com.wannads.sdk.b_2.p().P();
            }
        });

        test_btc = findViewById(R.id.test_btc);
        tvTotalScore = findViewById(R.id.tvTotalScore);
        tvTotalScore.setText(AppConfig.getInstance().getScore() + "");
        tvLvl = findViewById(R.id.tvLvl);
        try {
            // A level code packs two numbers: the hundreds and above form the first, the last two
            // digits the second. For example, 1207 shows 'Lvl 12-7'. A code that is not a number
            // leaves the label empty.
            int level = Integer.parseInt(AppConfig.getInstance().getLevelCode());
            int level1 = level / 100;
            int level2 = level - (level1 * 100);
            tvLvl.setText("Lvl " + level1 + "-" + level2);
        } catch (Exception ww) {
            tvLvl.setText("");
        }
        rlTotalScore = findViewById(R.id.rlTotalScore);
        // Tapping the score opens Main2Activity; onResume reloads the score when the player comes
        // back.
        rlTotalScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Main2Activity.class);
                startActivity(intent);
            }
        });


        ll0 = findViewById(R.id.ll0);
        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        ll3 = findViewById(R.id.ll3);
        ll4 = findViewById(R.id.ll4);
        ll5 = findViewById(R.id.ll5);

        ll0.setVisibility(View.VISIBLE);
        ll1.setVisibility(View.VISIBLE);
        ll2.setVisibility(View.VISIBLE);
        ll3.setVisibility(View.VISIBLE);
        ll4.setVisibility(View.VISIBLE);
        ll5.setVisibility(View.VISIBLE);

        svMain = findViewById(R.id.svMain);
        rlSvMain = findViewById(R.id.rlSvMain);

        llAllGame = findViewById(R.id.llAllGame);
        // The order here must match the column index in GameLists, since GenerateRandom adds the
        // views of column h to llList.get(h).
        llList.add(ll0);
        llList.add(ll1);
        llList.add(ll2);
        llList.add(ll3);
        llList.add(ll4);
        llList.add(ll5);
        rlMetaUSDT = findViewById(R.id.rlMetaUSDT);
        rlMetaBTC = findViewById(R.id.rlMetaBTC);
        rlMetaETH = findViewById(R.id.rlMetaETH);
        rlMetaLTC = findViewById(R.id.rlMetaLTC);
        rlMetaXRP = findViewById(R.id.rlMetaXRP);

        rlMetaUSDT.setVisibility(View.VISIBLE);
        rlMetaBTC.setVisibility(View.VISIBLE);
        rlMetaETH.setVisibility(View.VISIBLE);
        rlMetaLTC.setVisibility(View.VISIBLE);
        rlMetaXRP.setVisibility(View.VISIBLE);

        tvMetaUSDC = findViewById(R.id.tvMetaUSDC);
        tvMetaBTC = findViewById(R.id.tvMetaBTC);
        tvMetaETH = findViewById(R.id.tvMetaETH);
        tvMetaLTC = findViewById(R.id.tvMetaLTC);
        tvMetaXRP = findViewById(R.id.tvMetaXRP);

        rlFinishLvl = findViewById(R.id.rlFinishLvl);
        tvModalWin = findViewById(R.id.tvModalWin);
        tvFinishLvlComplete = findViewById(R.id.tvFinishLvlComplete);
        ivNextlvl = findViewById(R.id.ivNextlvl);

        rlFinishLvl.setVisibility(View.GONE);

        // The next-level button only closes this activity; onPostExecute has already advanced the
        // stored level code by then.
        ivNextlvl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Builds the board and resets every record and balance before the ticker starts reading
        // them.
        GenerateRandom();

        HUpdateScore.removeCallbacks(RUpdateScore);
        // A 1 ms delay starts the ticker almost at once; after that it reschedules itself.
        HUpdateScore.postDelayed(RUpdateScore, 1);
    }

    /**
     * Stops the score ticker and releases the banner and all five media players before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        HUpdateScore.removeCallbacks(RUpdateScore);
        for (MediaPlayer mp : new MediaPlayer[]{mpBackground, mpFriends, mpBomb, mpGem, mpSuccess}) {
            if (mp != null) {
                mp.release();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music pauses here and in onStop, and restarts in onStart and onResume, each time only
        // when sound is on.
        if (mpBackground != null) {
            mpBackground.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mpBackground != null) {
            if (AppConfig.soundEnabled == 1) {
                mpBackground.start();
            }
        }


        try {
            // Picks up score changes made on other screens; the ticker then counts from this
            // value.
            tvTotalScore.setText(AppConfig.getInstance().getScore() + "");
        } catch (Exception ee) {

        }

        try {
            //Validation User
            if (AppConfig.getInstance() == null || AppConfig.getInstance().getUserId() == 0 || AppConfig.getInstance().getEmail().equals("") || !AppConfig.getCurrentUserEmail().equals(AppConfig.getInstance().getEmail())) {
                Context context = MainActivity.this;
                Intent switchActivityIntent = new Intent(context, LogoActivity.class);
                switchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                switchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                startActivity(switchActivityIntent);
            }
        } catch (Exception u) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mpBackground != null) {
            if (AppConfig.soundEnabled == 1) {
                mpBackground.start();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mpBackground != null) {
            mpBackground.pause();
        }
    }

    /**
     * Starts the cell-by-cell clearing and, without waiting for it, runs the end-of-level check.
     * The submission and the clearing therefore proceed at the same time.
     */
    public void RemoveAll() {
        HRemoveAll.removeCallbacks(RRemoveAll);
        HRemoveAll.postDelayed(RRemoveAll, 1);
        FinishLvl();
    }

    /**
     * Approves the level only when all seven records reduce to the same number. These are
     * bonusStepsUp-1, -bonusStepsDown, matchedUp-pup, -(matchedDown-pdown), doubledTotal/2, the
     * digits of pointsText and the decrypted encryptedPoints. Any mismatch shows 'ERR 108', and a
     * parse or decrypt failure shows the exception in a toast.
     */
    public void FinishLvl() {
        // The 'P' suffix is dropped before parsing, so '12P' becomes 12.
        String pointsCount = pointsText.replace("P", "");
        int points = Integer.parseInt(pointsCount);

        try {
            // Worked case with 12 points: 13-1, -(-12), the two offsets removed from matchedUp and
            // matchedDown, 24/2, '12P' and the decrypted 12 all give 12, so every nested test
            // passes.
            if (bonusStepsUp - 1 == bonusStepsDown * -1) {
                if (bonusStepsUp - 1 == matchedUp - Integer.parseInt(getString(R.string.pup))) {
                    if (bonusStepsUp - 1 == ((matchedDown - Integer.parseInt(getString(R.string.pdown))) * -1)) {
                        if (bonusStepsUp - 1 == doubledTotal / 2) {
                            if (bonusStepsUp - 1 == points) {
                                int encPoints = Integer.parseInt(ByteUtils.decryptValue(context, encryptedPoints, R.string.eb));
                                if (bonusStepsUp - 1 == encPoints) {
                                    //APPROVED
                                    win = (bonusStepsUp - 1) + Integer.parseInt(getString(R.string.psub));
                                    win1 = (bonusStepsUp - 1) + Integer.parseInt(getString(R.string.psub1));
                                    win2 = (bonusStepsUp - 1) + Integer.parseInt(getString(R.string.psub2));
                                    //Executing submit
                                    advertiser = getString(R.string.pn);

                                    // executingWin stops a second submission if FinishLvl runs
                                    // again before the first one returns.
                                    if (!executingWin) {
                                        executingWin = true;
                                        new SubmitWinTask().execute();
                                    }
                                    // Returning here skips the ERR 108 dialog below, which is
                                    // reached whenever any comparison fails.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            AppUtils.showDialog(activity, context, "ERR 108");
        } catch (Exception er) {
            AppUtils.showToast(context, "ERROR: " + er);
            return;
        }
    }

    /**
     * Sends an approved win in AsyncTask order. onPreExecute fills conexionBaseDeDatos1 on the
     * main thread. doInBackground fetches text from the token endpoint, encrypts it together with
     * win and posts the request. onPostExecute applies the reply on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class SubmitWinTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... v) {
            try {
                String submitController = ApiEndpoints.getTokenUrl();
                String ptxt = new DatabaseConnection().fetchText(submitController, context);
                // The fetched text is trimmed and joined to win with '#', e.g. 'abc' and win W
                // give 'abc#W'; that string is what gets encrypted.
                ptxt = ptxt.trim() + "#" + win;

                //Encrypt data
                SecretKeySpec skeySpec =
                        new SecretKeySpec(
                                context.getString(R.string.dekey).getBytes(),
                                context.getString(R.string.dealgorithm));

                // A fresh random IV one cipher block long is drawn for every request. The key,
                // algorithm and transformation come from string resources.
                Cipher cipher = Cipher.getInstance(context.getString(R.string.cpherpadding));
                byte[] ivByte = new byte[cipher.getBlockSize()];
                SecureRandom rnd = new SecureRandom();
                rnd.nextBytes(ivByte);
                IvParameterSpec iv = new IvParameterSpec(ivByte);

                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                byte[] encrypted = cipher.doFinal(AppUtils.encodeString(ptxt).getBytes());
                String ivHex = AppUtils.toHex(iv.getIV());
                String encryptedHex = AppUtils.toHex(encrypted);
                // The hex IV is placed before the hex ciphertext, so the IV fills the first 2 ×
                // block-size characters: with a 16-byte block, the first 32.
                String dataSend = ivHex + encryptedHex;

                conexionBaseDeDatos1.setEncryptedData(dataSend);
            } catch (Exception eee) {
                // A failure while fetching or encrypting ends the task with an 'ERR:' string,
                // which onPostExecute shows in a dialog.
                return "ERR: " + eee;
            }

            String response = "";
            try {
                String fetchController = ApiEndpoints.fetchUrl();
                JSONObject jr = conexionBaseDeDatos1.fetchJson(fetchController, context);
                try {
                    // An 'Err' key in the reply becomes an 'MSJ:' message. When that key is
                    // missing, getString throws, and the catch branch treats the reply as a
                    // success and reads allPoints and wait from it.
                    response = "MSJ: " + jr.getString("Err");
                } catch (Exception rr) {
                    int allPoints = Integer.parseInt(jr.getString("allPoints"));
                    // An allPoints of zero leaves the stored score unchanged.
                    if (allPoints != 0) {
                        AppConfig.getInstance().setScore(allPoints);
                    }

                    // The wait value is stored here, before onPostExecute runs, because
                    // onPostExecute branches on it.
                    int wait = Integer.parseInt(jr.getString("wait"));
                    AppConfig.getInstance().setWaitMinutes(wait);

                    response = "OK";
                }
            } catch (Exception ex) {
                // A failure reading the success fields, such as a missing or non-numeric value,
                // also ends as an 'ERR:' response.
                response = "ERR: " + ex;
            }
            return response;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String apiResponse) {
            // A non-zero stored wait outranks the reply text: the player gets a toast and an alarm
            // instead of the result dialog.
            if (AppConfig.getInstance().getWaitMinutes() == 0) {
                if (apiResponse.contains("MSJ:")) {
                    AppUtils.showDialog(activity, context, apiResponse);
                } else if (apiResponse.contains("ERR:")) {
                    AppUtils.showDialog(activity, context, apiResponse);
                } else if (apiResponse.trim().toUpperCase().equals("OK")) {
                    // The level code is split as in onCreate for the completion banner, e.g. 305
                    // reads 'Level 3-5 Completed'.
                    int level = Integer.parseInt(AppConfig.getInstance().getLevelCode());
                    int level1 = level / 100;
                    int level2 = level - (level1 * 100);
                    tvFinishLvlComplete.setText("Level " + level1 + "-" + level2 + " Completed");

                    // The points earned are win minus psub, the total FinishLvl approved. The same
                    // amount is added to the stored score, and the ticker then counts the display
                    // up to it.
                    tvModalWin.setText("You have earned\n" + (win - Integer.parseInt(context.getString(R.string.psub))) + "\nPoints");
                    AppConfig.getInstance().setScore(AppConfig.getInstance().getScore() + (win - Integer.parseInt(context.getString(R.string.psub))));
                    mpBackground.stop();

                    if (AppConfig.soundEnabled == 1) {
                        mpSuccess.start();
                    }

                    //Show level complete modal
                    rlFinishLvl.setVisibility(View.VISIBLE);

                    //Refresh Level
                    int level1b = Integer.parseInt(AppConfig.getInstance().getLevelCode());
                    // The addition happens before the string concatenation, so code 102 becomes
                    // '103', the next level.
                    AppConfig.getInstance().setLevel(level1b + 1 + "");
                } else {
                    AppUtils.showDialog(activity, context, apiResponse);
                }

                advertiser = "";
            } else {
                //Player must wait before the next submission
                AppUtils.showToast(context, AppConfig.waitPrefix + AppConfig.getInstance().getWaitMinutes() + " Minutes");
                // Wait minutes become seconds for setupAlarm, e.g. 15 minutes gives 900.
                int minutes = AppConfig.getInstance().getWaitMinutes();
                minutes = minutes * 60;
                MainActivity.this.setupAlarm(minutes);
            }

            // Whichever branch ran, win and its companions return to their psub bases, which stand
            // for a total of zero.
            win = Integer.parseInt(context.getString(R.string.psub));
            win1 = Integer.parseInt(context.getString(R.string.psub1));
            win2 = Integer.parseInt(context.getString(R.string.psub2));
            // Clearing executingWin lets a later FinishLvl submit again. Hiding the overlay undoes
            // the one RRemoveAll may have shown.
            executingWin = false;
            rlLoadingMain.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. It replaces conexionBaseDeDatos1, so
            // no field from an earlier submission carries over.
            conexionBaseDeDatos1 = new DatabaseConnection();

            //Set UserId
            conexionBaseDeDatos1.setUserId(AppConfig.getInstance().getUserId() + "");

            //Identify the signed-in Firebase user
            FirebaseUser user = mAuth.getCurrentUser();
            // The token comes from the signed-in Firebase user's e() call. It stays empty when
            // there is no user or when the call throws.
            String token = "";
            if (user != null) {
                try {
                    token = user.e();
                } catch (Exception ww) {
                    token = "";
                }
            }

            // With no token the player is sent to LogoActivity in a fresh task; the fields below
            // are still filled and the background step still runs.
            if (token.equals("")) {
                Context context = MainActivity.this;
                Intent switchActivityIntent = new Intent(context, LogoActivity.class);
                switchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                switchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                startActivity(switchActivityIntent);
            }

            conexionBaseDeDatos1.setUserToken(token);

            //Prepare points
            conexionBaseDeDatos1.setBonusPoints((win - Integer.parseInt(context.getString(R.string.psub))) + "");
            // Both the bonus-points field and the points field carry the plain total, win minus
            // psub; win1 is sent with its psub1 offset still included.
            conexionBaseDeDatos1.setPoints((win - Integer.parseInt(context.getString(R.string.psub))) + "");
            conexionBaseDeDatos1.setWin1(win1 + "");
            try {
                //Encrypt data
                SecretKeySpec skeySpec =
                        new SecretKeySpec(
                                context.getString(R.string.dekey).getBytes(),
                                context.getString(R.string.dealgorithm));

                Cipher cipher = Cipher.getInstance(context.getString(R.string.cpherpadding));
                byte[] ivByte = new byte[cipher.getBlockSize()];
                SecureRandom rnd = new SecureRandom();
                rnd.nextBytes(ivByte);
                IvParameterSpec iv = new IvParameterSpec(ivByte);

                // The total is decrypted from encryptedPoints and re-encrypted with the request
                // cipher, in the same IV-first hex layout as doInBackground. A failure leaves the
                // encrypted points field unset.
                String strPoints = ByteUtils.decryptValue(context, encryptedPoints, R.string.eb);
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                byte[] encrypted = cipher.doFinal(AppUtils.encodeString(strPoints).getBytes());
                String ivHex = AppUtils.toHex(iv.getIV());
                String encryptedHex = AppUtils.toHex(encrypted);
                String dataSend = ivHex + encryptedHex;

                conexionBaseDeDatos1.setEncryptedPoints(dataSend);
            } catch (Exception eee) {
                //Nothing happens
            }

            conexionBaseDeDatos1.setLevelCount(AppConfig.getInstance().getReferrerId() + "");
            conexionBaseDeDatos1.setAccountId(AppConfig.getInstance().getAccountId() + "");
            conexionBaseDeDatos1.setAdvertiser(advertiser);

            // Pending win and pending wait are zeroed as soon as a submission is prepared.
            AppConfig.getInstance().setPendingWin(0);
            AppConfig.getInstance().setPendingWait(0);


            //Set Mac address
            try {
                // On Android 6 and later the reported Wi-Fi MAC is the fixed 02:00:00:00:00:00,
                // which is replaced with AppUtils.randomMac(). Any failure leaves the MAC field
                // unset.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                address = wm.getConnectionInfo().getMacAddress();
                if (address.contains("02:00:00:00:00:00")) {
                    address = AppUtils.randomMac();
                }
                conexionBaseDeDatos1.setMacAddress(address);
            } catch (Exception tttttt) {

            }
        }
    }

    /**
     * Handles one tap. A special cell sets off its blast; any other cell starts a flood fill, and
     * a group of two or more is marked, added to a coin balance and scored by size. For example,
     * 12 cells earn 36 (3 each), 6 earn 12, 4 earn 8, 3 earn 3, and a single cell earns nothing.
     * Groups of five or more keep the tapped cell and turn it into a bomb or a gem.
     */
    public void CheckFriends(View view) {
        EXECUTING = true;
        MainActivity.FirstIntSelected = 0;
        MainActivity.SelectedIds = new ArrayList<>();
        // A null position means the view is no longer in any column; the tap is then dropped and
        // EXECUTING is cleared.
        int[] ids = ReturnGameObjectPosition(view.getId());
        if (ids != null) {
            GameCell cell = GameLists.get(ids[0]).get(ids[1]);
            AllToDelete = new ArrayList<>();
            if (cell.type == R.drawable.ic_bight) {
                mpBomb.seekTo(0);
                if (AppConfig.soundEnabled == 1) {
                    mpBomb.start();
                }
                Bomb(ids[0], ids[1]);
            } else if (cell.type == R.drawable.h) {
                mpGem.seekTo(0);
                if (AppConfig.soundEnabled == 1) {
                    mpGem.start();
                }
                GemH(ids[1]);
            } else if (cell.type == R.drawable.v) {
                mpGem.seekTo(0);
                if (AppConfig.soundEnabled == 1) {
                    mpGem.start();
                }
                GemV(ids[0]);
            } else {
                SelectFriend(view.getId());
                // A lone cell is not marked: SelectedIds holds only the cell itself, so no sound,
                // balance or removal follows.
                if (SelectedIds.size() > 1) {
                    mpFriends.seekTo(0);
                    if (AppConfig.soundEnabled == 1) {
                        mpFriends.start();
                    }

                    // The first selected cell fixes the coin type, and the group's size is added
                    // to that coin's balance, e.g. five ETH cells raise ethBalance by 5.
                    if (GameLists.get(SelectedIds.get(0)[1]).get(SelectedIds.get(0)[2]).type == R.drawable.coin_usdt) {
                        usdcBalance = usdcBalance + SelectedIds.size();
                    } else if (GameLists.get(SelectedIds.get(0)[1]).get(SelectedIds.get(0)[2]).type == R.drawable.coin_btc) {
                        btcBalance = btcBalance + SelectedIds.size();
                    } else if (GameLists.get(SelectedIds.get(0)[1]).get(SelectedIds.get(0)[2]).type == R.drawable.coin_eth) {
                        ethBalance = ethBalance + SelectedIds.size();
                    } else if (GameLists.get(SelectedIds.get(0)[1]).get(SelectedIds.get(0)[2]).type == R.drawable.coin_ltc) {
                        ltcBalance = ltcBalance + SelectedIds.size();
                    } else if (GameLists.get(SelectedIds.get(0)[1]).get(SelectedIds.get(0)[2]).type == R.drawable.coin_xrp) {
                        xrpBalance = xrpBalance + SelectedIds.size();
                    }

                    for (int[] id : SelectedIds) {
                        // Marked cells switch to the back image at once and are removed later by
                        // RDelete.
                        GameLists.get(id[1]).get(id[2]).view.setImageResource(R.drawable.back);
                        AllToDelete.add(GameLists.get(id[1]).get(id[2]));
                    }
                }
                // Every tier updates the seven point records by the same amount, size times the
                // tier's multiplier, so FinishLvl's cross-check still holds.
                if (SelectedIds.size() >= 10) {
                    try {
                        int encPoints = Integer.parseInt(ByteUtils.decryptValue(context, encryptedPoints, R.string.eb));
                        encryptedPoints = ByteUtils.encryptValue(context, encPoints + (SelectedIds.size() * 3) + "", R.string.eb);
                        bonusStepsUp = bonusStepsUp + (SelectedIds.size() * 3);
                        bonusStepsDown = bonusStepsDown - (SelectedIds.size() * 3);
                        matchedUp = matchedUp + (SelectedIds.size() * 3);
                        matchedDown = matchedDown - (SelectedIds.size() * 3);
                        doubledTotal = doubledTotal + ((SelectedIds.size() * 3) * 2);

                        String pointsTxt = pointsText.replace("P", "");
                        int pointsInt = Integer.parseInt(pointsTxt);
                        pointsText = (pointsInt + (SelectedIds.size() * 3)) + "P";

                        tvBonus.setText((SelectedIds.size() * 3) + "");
                        tvBonus.startAnimation(in);
                        animatorSize.start();
                    } catch (Exception eRRR) {

                    }
                    // The tapped cell is taken out of AllToDelete, so it survives the removal and
                    // is converted in place.
                    AllToDelete.remove(cell);
                    MainActivity.this.ChangeToBombOrGem(cell);
                } else if (SelectedIds.size() >= 5) {
                    try {
                        int encPoints = Integer.parseInt(ByteUtils.decryptValue(context, encryptedPoints, R.string.eb));
                        encryptedPoints = ByteUtils.encryptValue(context, encPoints + (SelectedIds.size() * 2) + "", R.string.eb);
                        bonusStepsUp = bonusStepsUp + (SelectedIds.size() * 2);
                        bonusStepsDown = bonusStepsDown - (SelectedIds.size() * 2);
                        matchedUp = matchedUp + (SelectedIds.size() * 2);
                        matchedDown = matchedDown - (SelectedIds.size() * 2);
                        doubledTotal = doubledTotal + ((SelectedIds.size() * 2) * 2);

                        String pointsTxt = pointsText.replace("P", "");
                        int pointsInt = Integer.parseInt(pointsTxt);
                        pointsText = (pointsInt + (SelectedIds.size() * 2)) + "P";

                        tvBonus.setText((SelectedIds.size() * 2) + "");
                        tvBonus.startAnimation(in);
                        animatorSize.start();
                    } catch (Exception eRRR) {

                    }
                    AllToDelete.remove(cell);
                    MainActivity.this.ChangeToBombOrGem(cell);
                } else if (SelectedIds.size() == 4) {
                    try {
                        int encPoints = Integer.parseInt(ByteUtils.decryptValue(context, encryptedPoints, R.string.eb));
                        encryptedPoints = ByteUtils.encryptValue(context, encPoints + (SelectedIds.size() * 2) + "", R.string.eb);
                        bonusStepsUp = bonusStepsUp + (SelectedIds.size() * 2);
                        bonusStepsDown = bonusStepsDown - (SelectedIds.size() * 2);
                        matchedUp = matchedUp + (SelectedIds.size() * 2);
                        matchedDown = matchedDown - (SelectedIds.size() * 2);
                        doubledTotal = doubledTotal + ((SelectedIds.size() * 2) * 2);

                        String pointsTxt = pointsText.replace("P", "");
                        int pointsInt = Integer.parseInt(pointsTxt);
                        pointsText = (pointsInt + (SelectedIds.size() * 2)) + "P";

                        tvBonus.setText((SelectedIds.size() * 2) + "");
                        tvBonus.startAnimation(in);
                        animatorSize.start();
                    } catch (Exception eRRR) {

                    }
                } else if (SelectedIds.size() <= 3 && SelectedIds.size() > 1) {
                    try {
                        int encPoints = Integer.parseInt(ByteUtils.decryptValue(context, encryptedPoints, R.string.eb));
                        encryptedPoints = ByteUtils.encryptValue(context, encPoints + (SelectedIds.size() * 1) + "", R.string.eb);
                        bonusStepsUp = bonusStepsUp + (SelectedIds.size() * 1);
                        bonusStepsDown = bonusStepsDown - (SelectedIds.size() * 1);
                        matchedUp = matchedUp + (SelectedIds.size() * 1);
                        matchedDown = matchedDown - (SelectedIds.size() * 1);
                        doubledTotal = doubledTotal + ((SelectedIds.size() * 1) * 2);

                        String pointsTxt = pointsText.replace("P", "");
                        int pointsInt = Integer.parseInt(pointsTxt);
                        pointsText = (pointsInt + (SelectedIds.size() * 1)) + "P";

                        tvBonus.setText((SelectedIds.size() * 1) + "");
                        tvBonus.startAnimation(in);
                        animatorSize.start();
                    } catch (Exception eRRR) {

                    }
                }

            }
            // Removal waits 150 ms; EXECUTING stays set until RDelete runs.
            HDelete.removeCallbacks(RDelete);
            HDelete.postDelayed(RDelete, 150);
        } else {
            EXECUTING = false;
        }
    }

    /**
     * Marks one cell inside a blast. A coin adds one to its balance, the cell shows the back image
     * and joins AllToDelete, and only non-special cells add one point to each record. For example,
     * a blast over 7 coins and one v gem adds 7 points.
     */
    public void DeleteFromParent(GameCell gameCell) {
        if (gameCell.type == R.drawable.coin_usdt) {
            usdcBalance++;
        } else if (gameCell.type == R.drawable.coin_btc) {
            btcBalance++;
        } else if (gameCell.type == R.drawable.coin_eth) {
            ethBalance++;
        } else if (gameCell.type == R.drawable.coin_ltc) {
            ltcBalance++;
        } else if (gameCell.type == R.drawable.coin_xrp) {
            xrpBalance++;
        }

        gameCell.view.setImageResource(R.drawable.back);
        AllToDelete.add(gameCell);

        if (gameCell.type != R.drawable.ic_bight && gameCell.type != R.drawable.h && gameCell.type != R.drawable.v) {
            try {
                int encPoints = Integer.parseInt(ByteUtils.decryptValue(context, encryptedPoints, R.string.eb));
                encryptedPoints = ByteUtils.encryptValue(context, (encPoints + 1) + "", R.string.eb);
                bonusStepsUp++;
                bonusStepsDown--;
                matchedUp++;
                matchedDown--;
                doubledTotal = doubledTotal + 2;

                String pointsTxt = pointsText.replace("P", "");
                int pointsInt = Integer.parseInt(pointsTxt);
                pointsText = (pointsInt + 1) + "P";

            } catch (Exception eRRR) {

            }
        }
    }

    /**
     * Clears the bomb at column i, index j, together with up to eight neighbours: indices j-1, j
     * and j+1 in the same column and in the nearest non-empty column on each side. A neighbouring
     * special is not deleted here but set off in turn. The popup shows how many cells this call
     * deleted itself, the bomb included.
     */
    public void Bomb(int i, int j) {
        int finalInt = 0;

        //The bomb itself
        try {
            // The bomb is marked first, so any bomb it sets off sees it as already deleted and
            // does not call back into it.
            DeleteFromParent(GameLists.get(i).get(j));
            finalInt = 1;
        } catch (Exception rrs) {

        }

        //Row j + 1
        //UP
        try {
            // Empty columns are skipped when looking for the neighbour column. Running past the
            // first or last column makes get throw, and the catch simply drops that neighbour; so
            // does an index out of range, such as j+1 at the top of a shorter column.
            int ui = i - 1;
            while (ui < GameLists.size() && GameLists.get(ui).size() == 0) {
                ui--;
            }
            GameCell gc1 = GameLists.get(ui).get(j + 1);

            // A neighbour that is a bomb or gem triggers its own blast instead of being counted
            // here. Its cells then appear in that call's popup, not in finalInt.
            if (!AlreadyDeleted(gc1)) {
                if (gc1.type == R.drawable.ic_bight) {
                    Bomb(ui, j + 1);
                } else if (gc1.type == R.drawable.h) {
                    GemH(j + 1);
                } else if (gc1.type == R.drawable.v) {
                    GemV(ui);
                } else {
                    DeleteFromParent(gc1);
                    finalInt++;
                }
            }
        } catch (Exception rrs) {

        }

        try {
            // Same column, next index; no column search is needed.
            GameCell gc7 = GameLists.get(i).get(j + 1);

            if (!AlreadyDeleted(gc7)) {
                if (gc7.type == R.drawable.ic_bight) {
                    Bomb(i, j + 1);
                } else if (gc7.type == R.drawable.h) {
                    GemH(j + 1);
                } else if (gc7.type == R.drawable.v) {
                    GemV(i);
                } else {
                    DeleteFromParent(gc7);
                    finalInt++;
                }
            }
        } catch (Exception rrs) {

        }


        //DOWN
        try {
            int li = i + 1;
            while (li < GameLists.size() && GameLists.get(li).size() == 0) {
                li++;
            }
            GameCell gc2 = GameLists.get(li).get(j + 1);

            if (!AlreadyDeleted(gc2)) {
                if (gc2.type == R.drawable.ic_bight) {
                    Bomb(li, j + 1);
                } else if (gc2.type == R.drawable.h) {
                    GemH(j + 1);
                } else if (gc2.type == R.drawable.v) {
                    GemV(li);
                } else {
                    DeleteFromParent(gc2);
                    finalInt++;
                }
            }
        } catch (Exception rrs) {

        }


        //Row j
        //UP
        try {
            int lo = i - 1;
            while (lo < GameLists.size() && GameLists.get(lo).size() == 0) {
                lo--;
            }
            GameCell gc3 = GameLists.get(lo).get(j);

            if (!AlreadyDeleted(gc3)) {
                if (gc3.type == R.drawable.ic_bight) {
                    Bomb(lo, j);
                } else if (gc3.type == R.drawable.v) {
                    GemV(lo);
                } else if (gc3.type == R.drawable.h) {
                    GemH(j);
                } else {
                    DeleteFromParent(gc3);
                    finalInt++;
                }
            }
        } catch (Exception rrs) {

        }


        //DOWN
        try {
            int lp = i + 1;
            while (lp < GameLists.size() && GameLists.get(lp).size() == 0) {
                lp++;
            }
            GameCell gc5 = GameLists.get(lp).get(j);

            if (!AlreadyDeleted(gc5)) {
                if (gc5.type == R.drawable.ic_bight) {
                    Bomb(lp, j);
                } else if (gc5.type == R.drawable.v) {
                    GemV(lp);
                } else if (gc5.type == R.drawable.h) {
                    GemH(j);
                } else {
                    DeleteFromParent(gc5);
                    finalInt++;
                }
            }
        } catch (Exception rrs) {

        }


        //Row j - 1
        //UP
        try {
            int lr = i - 1;
            while (lr < GameLists.size() && GameLists.get(lr).size() == 0) {
                lr--;
            }
            GameCell gc8 = GameLists.get(lr).get(j - 1);

            if (!AlreadyDeleted(gc8)) {
                if (gc8.type == R.drawable.ic_bight) {
                    Bomb(lr, j - 1);
                } else if (gc8.type == R.drawable.h) {
                    GemH(j - 1);
                } else if (gc8.type == R.drawable.v) {
                    GemV(lr);
                } else {
                    DeleteFromParent(gc8);
                    finalInt++;
                }
            }
        } catch (Exception rrs) {

        }

        try {
            GameCell gc6 = GameLists.get(i).get(j - 1);

            if (!AlreadyDeleted(gc6)) {
                if (gc6.type == R.drawable.ic_bight) {
                    Bomb(i, j - 1);
                } else if (gc6.type == R.drawable.v) {
                    GemV(i);
                } else if (gc6.type == R.drawable.h) {
                    GemH(j - 1);
                } else {
                    DeleteFromParent(gc6);
                    finalInt++;
                }
            }
        } catch (Exception rrs) {

        }


        //DOWN
        try {
            int lq = i + 1;
            while (lq < GameLists.size() && GameLists.get(lq).size() == 0) {
                lq++;
            }
            GameCell gc4 = GameLists.get(lq).get(j - 1);

            if (!AlreadyDeleted(gc4)) {
                if (gc4.type == R.drawable.ic_bight) {
                    Bomb(lq, j - 1);
                } else if (gc4.type == R.drawable.v) {
                    GemV(lq);
                } else if (gc4.type == R.drawable.h) {
                    GemH(j - 1);
                } else {
                    DeleteFromParent(gc4);
                    finalInt++;
                }
            }
        } catch (Exception rrs) {

        }

        // The popup appears only when this call deleted something; cells cleared by chained blasts
        // show in their own popups.
        if (finalInt > 0) {
            tvBonus.setText(finalInt + "");
            tvBonus.startAnimation(in);

            animatorSize.start();
        }
    }

    /**
     * Clears index j in every column, that is, one row across the board, and sets off bombs and v
     * gems on that row. Columns shorter than j+1 throw from get and are skipped.
     */
    public void GemH(int j) {
        int finalInt = 0;
        for (int i = 0; i < 6; i++) {
            try {
                GameCell gameCell = GameLists.get(i).get(j);
                if (!AlreadyDeleted(gameCell)) {
                    if (gameCell.type == R.drawable.ic_bight) {
                        Bomb(i, j);
                    } else if (gameCell.type == R.drawable.v) {
                        GemV(i);
                    } else {
                        DeleteFromParent(gameCell);
                        finalInt++;
                    }
                }
            } catch (Exception ex) {
                //catch
            }
        }

        if (finalInt > 0) {
            tvBonus.setText(finalInt + "");
            tvBonus.startAnimation(in);

            animatorSize.start();
        }
    }

    /**
     * Clears every cell in column i, setting off bombs and h gems found there; v gems in the
     * column are deleted without a further blast.
     */
    public void GemV(int i) {
        int finalInt = 0;
        // Cells are only marked, not removed, so the column's size stays fixed while this loop
        // walks it.
        for (int j = 0; j < GameLists.get(i).size(); j++) {
            try {
                GameCell gameCell = GameLists.get(i).get(j);
                if (!AlreadyDeleted(gameCell)) {
                    if (gameCell.type == R.drawable.ic_bight) {
                        Bomb(i, j);
                    } else if (gameCell.type == R.drawable.h) {
                        GemH(j);
                    } else {
                        DeleteFromParent(gameCell);
                        finalInt++;
                    }
                }
            } catch (Exception ex) {
                //catch
            }
        }

        if (finalInt > 0) {
            tvBonus.setText(finalInt + "");
            tvBonus.startAnimation(in);

            animatorSize.start();
        }
    }

    /**
     * Compares by view id, which GenerateRandom makes unique; the cost grows with the number of
     * cells already marked.
     */
    public boolean AlreadyDeleted(GameCell cell) {
        for (GameCell gameCell : AllToDelete) {
            if (gameCell.id == cell.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws 1 to 100: 1–5 gives a v gem (5%), 6–20 an h gem (15%), and the rest a bomb (80%). Only
     * the type and image change; the cell keeps its id and position.
     */
    public void ChangeToBombOrGem(GameCell cell) {
        Random r = new Random();
        int iGen = r.nextInt(100) + 1;
        if (iGen <= 5) {
            cell.view.setImageResource(R.drawable.v);
            cell.type = R.drawable.v;
        } else if (iGen <= 20) {
            cell.view.setImageResource(R.drawable.h);
            cell.type = R.drawable.h;
        } else {
            cell.view.setImageResource(R.drawable.ic_bight);
            cell.type = R.drawable.ic_bight;
        }
    }

    /**
     * Reports whether any move is left. The first pass walks adjacent pairs among the first ten
     * indices of each column, and succeeds on any special cell or on two equal types. The second
     * pass compares each index below NumberUpObjects with the same index in the next non-empty
     * column.
     */
    public boolean CheckAtLeast2() {
        for (int i = 0; i < GameLists.size(); i++) {
            // lastPos is min(9, size-1). For example, a column of four cells checks pairs (0,1),
            // (1,2) and (2,3), a full column stops at (8,9), and an empty one gives -1 and is
            // skipped.
            int lastPos = 9;
            int count = GameLists.get(i).size() - 1;
            if (count < 9) {
                lastPos = GameLists.get(i).size() - 1;
            }
            for (int j = 0; j < lastPos; j++) {
                try {
                    if (GameLists.get(i).get(j).type == R.drawable.ic_bight || GameLists.get(i).get(j + 1).type == R.drawable.ic_bight) {
                        return true;
                    }
                } catch (Exception er) {

                }

                try {
                    if (GameLists.get(i).get(j).type == R.drawable.h || GameLists.get(i).get(j + 1).type == R.drawable.h) {
                        return true;
                    }
                } catch (Exception er) {

                }

                try {
                    if (GameLists.get(i).get(j).type == R.drawable.v || GameLists.get(i).get(j + 1).type == R.drawable.v) {
                        return true;
                    }
                } catch (Exception er) {

                }

                try {
                    if (GameLists.get(i).get(j).type == GameLists.get(i).get(j + 1).type) {
                        return true;
                    }
                } catch (Exception er) {

                }
            }
        }

        // Compare cells of the same row across neighbouring non-empty columns
        for (int wj = 0; wj < NumberUpObjects; wj++) {
            for (int wk = 0; wk < GameLists.size() - 1; wk++) {
                int wc = wk + 1;
                try {
                    // A missing index, or running past the last column, makes get throw; the catch
                    // skips that comparison.
                    while (wc < GameLists.size() && GameLists.get(wc).size() == 0) {
                        wc++;
                    }
                    if (GameLists.get(wk).get(wj).type == GameLists.get(wc).get(wj).type) {
                        return true;
                    }
                } catch (Exception er) {
                    // nothing happens
                }
            }
        }

        return false;
    }

    /**
     * Resets the point records to their starting forms and the coin balances and tallies to 0. It
     * then builds 6 columns of NumberUpObjects cells with view ids counting up from 100, so ids
     * run from 100 to 279 in creation order.
     */
    public void GenerateRandom() {
        btcBalance = 0;
        ethBalance = 0;
        ltcBalance = 0;
        usdcBalance = 0;
        xrpBalance = 0;
        tvMetaUSDC.setText("0");
        tvMetaBTC.setText("0");
        tvMetaETH.setText("0");
        tvMetaLTC.setText("0");
        tvMetaXRP.setText("0");
        try {
            encryptedPoints = ByteUtils.encryptValue(context, "0", R.string.eb);
            bonusStepsUp = 1;
            bonusStepsDown = 0;
            matchedUp = Integer.parseInt(getString(R.string.pup));
            matchedDown = Integer.parseInt(getString(R.string.pdown));
            doubledTotal = 0;
            pointsText = "0P";
        } catch (Exception sr) {
            AppUtils.showToast(context, sr.toString());
            try {
                encryptedPoints = ByteUtils.encryptValue(context, "0", R.string.eb);
                bonusStepsUp = 1;
                bonusStepsDown = 0;
                matchedUp = Integer.parseInt(getString(R.string.pup));
                matchedDown = Integer.parseInt(getString(R.string.pdown));
                doubledTotal = 0;
                pointsText = "0P";
            } catch (Exception tr) {

            }
        }

        ll0.setVisibility(View.VISIBLE);
        ll1.setVisibility(View.VISIBLE);
        ll2.setVisibility(View.VISIBLE);
        ll3.setVisibility(View.VISIBLE);
        ll4.setVisibility(View.VISIBLE);
        ll5.setVisibility(View.VISIBLE);


        GameLists.clear();
        int id = 100;
        // Every cell shares test_btc's layout params, so all cells take its size.
        ViewGroup.LayoutParams objectLayup = test_btc.getLayoutParams();
        for (int h = 0; h < 6; h++) {
            List<GameCell> Col = new ArrayList<>();
            for (int i = 0; i < NumberUpObjects; i++) {
                ImageView imageView = new ImageView(context);
                int bsLogo = RandomCoin();
                imageView.setImageResource(bsLogo);
                imageView.setLayoutParams(objectLayup);
                llList.get(h).addView(imageView);
                GameCell gc = new GameCell();
                gc.view = imageView;
                gc.view.setId(id++);
                gc.id = gc.view.getId();
                gc.type = bsLogo;
                imageView.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     // Taps are ignored while another tap is being
                                                     // handled or after the level ended. Otherwise
                                                     // connectivity and VPN are checked before the tap is
                                                     // handled.
                                                     if (!EXECUTING && !Finished) {
                                                         if (!AppUtils.isConnected(context)) {
                                                             ventanaConexion(1);
                                                         } else if (AppUtils.isVpnActive(context)) {
                                                             ventanaVPN();
                                                         } else {
                                                             CheckFriends(v);
                                                         }
                                                     }
                                                 }
                                             }

                );
                Col.add(gc);
            }

            // Reversing puts the last-added view at index 0. In column 0 that is id 129, while the
            // first-added, id 100, ends at index 29.
            Collections.reverse(Col);
            GameLists.add(Col);
            // The posted scroll runs after layout, when the new children have a height; the direct
            // call below acts on the layout as it stands now.
            svMain.post(new

                                Runnable() {
                                    public void run() {
                                        svMain.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });
            svMain.fullScroll(View.FOCUS_DOWN);
        }

    }

    /**
     * Draws 0 to 2000. 0–10 gives a bomb (11 of 2001 outcomes), 11–18 an h gem (8), 19–23 a v gem
     * (5), and the remaining 1977 outcomes pick one of five coins evenly.
     */
    public int RandomCoin() {
        Random rn = new Random();
        int ij = rn.nextInt(2001);
        if (ij <= 10) {
            return R.drawable.ic_bight;
        } else if (ij <= 18) {
            return R.drawable.h;
        } else if (ij <= 23) {
            return R.drawable.v;
        }
        // nextInt(5)+1 only yields 1 to 5; default shares case 1's branch.
        switch (rn.nextInt(5) + 1) {
            default:
            case 1:
                return R.drawable.coin_btc;
            case 2:
                return R.drawable.coin_eth;
            case 3:
                return R.drawable.coin_usdt;
            case 4:
                return R.drawable.coin_ltc;
            case 5:
                return R.drawable.coin_xrp;

        }

    }

    /**
     * Finds a cell's [column, index] by view id, or returns null when no column holds it any more.
     */
    public int[] ReturnGameObjectPosition(int id) {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < GameLists.get(i).size(); j++) {
                if (id == GameLists.get(i).get(j).id) {
                    return new int[]{
                            i, j
                    };
                }
            }
        }
        return null;
    }

    /**
     * Flood fill from the cell with this id. The first call fixes FirstIntSelected. Each matching,
     * unselected cell goes into SelectedIds, and the fill recurses to the previous and next index
     * in the same column and to the same index in the nearest non-empty column on each side. For
     * example, tapping a BTC cell with one BTC cell next to it in the column and another in the
     * next column gives three entries.
     */
    public void SelectFriend(int id) {
        for (int i = 0; i < GameLists.size(); i++) {
            for (int j = 0; j < GameLists.get(i).size(); j++) {
                if (GameLists.get(i).get(j).id == id) {
                    if (MainActivity.FirstIntSelected == 0) {
                        MainActivity.FirstIntSelected = GameLists.get(i).get(j).type;
                    }

                    // The duplicate check stops the recursion from cycling back and forth between
                    // neighbours.
                    boolean isAlreadySelected = false;
                    for (int[] is : SelectedIds) {
                        if (is[0] == GameLists.get(i).get(j).id) {
                            isAlreadySelected = true;
                        }
                    }

                    if (MainActivity.FirstIntSelected == GameLists.get(i).get(j).type && !isAlreadySelected) {

                        int[] positions = new int[]{id, i, j};
                        MainActivity.SelectedIds.add(positions);

                        if (j > 0) {
                            try {
                                SelectFriend(GameLists.get(i).get(j - 1).id);
                            } catch (IndexOutOfBoundsException ex) {

                            }
                        }
                        // This guard always holds for indices below 30, so the upper neighbour is
                        // bounded only by get throwing, which the catch absorbs.
                        if (j < NumberUpObjects) {
                            try {
                                SelectFriend(GameLists.get(i).get(j + 1).id);
                            } catch (IndexOutOfBoundsException ex) {

                            }
                        }
                        if (i > 0) {
                            try {
                                int lp = i - 1;
                                // Stepping past column 0 leaves lp at -1; get then throws, which
                                // ends that branch.
                                while (lp >= 0 && lp < GameLists.size() && GameLists.get(lp).size() == 0) {
                                    lp--;
                                }
                                SelectFriend(GameLists.get(lp).get(j).id);

                            } catch (IndexOutOfBoundsException ex) {

                            }
                        }
                        // Past the last column lp reaches 6, and get throws the same way.
                        if (i < 6) {
                            try {
                                int lp = i + 1;
                                while (lp < GameLists.size() && GameLists.get(lp).size() == 0) {
                                    lp++;
                                }
                                SelectFriend(GameLists.get(lp).get(j).id);
                            } catch (IndexOutOfBoundsException ex) {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a non-cancelable no-connection dialog tagged with el: 1 from a cell tap, 2 from a
     * retry here, 3 from a retry in the VPN dialog. Any earlier one still showing is cancelled
     * first. Retry re-checks and may reopen this dialog or the VPN one; Exit closes the activity.
     */
    public void ventanaConexion(int el) {
        try {
            if (alertaInternet != null) {
                if (alertaInternet.isShowing()) {
                    alertaInternet.cancel();
                }
            }
        } catch (Exception eee) {

        }

        alertaInternet = new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(DialogStrings.connectionTitle)
                .setMessage(DialogStrings.connectionMessage+" (" + el + ")")
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!AppUtils.isConnected(context)) {
                            ventanaConexion(2);
                        } else if (AppUtils.isVpnActive(context)) {
                            ventanaVPN();
                        }
                    }
                })
                .setPositiveButton(DialogStrings.exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Works like the connection dialog but for an active VPN. It is not stored: Retry dismisses it
     * and opens a new one while the VPN is still active.
     */
    public void ventanaVPN() {
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("VPN")
                .setMessage(DialogStrings.vpnMessage)
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!AppUtils.isConnected(context)) {
                            ventanaConexion(3);
                        } else if (AppUtils.isVpnActive(context)) {
                            ventanaVPN();
                        }
                    }
                })
                .setPositiveButton(DialogStrings.exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

}
