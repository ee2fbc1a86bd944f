/*
 * Lets the user enter a promotional code, checks it with the server and, when the code applies to
 * this user, asks the server to redeem it and adds its points to the local score. A click on the
 * send button may first play a rewarded AdColony video, then starts ValidateCodeTask. That task's
 * onPostExecute starts RedeemPointsTask only when the code is open to everyone or lists the
 * current user id. The two tasks share state through the activity's fields: ValidateCodeTask fills
 * CodeId, Points and SpecificUserIds from the JSON reply, and RedeemPointsTask reads them back.
 * Each task's onPreExecute replaces conexionBaseDeDatos with a new DatabaseConnection, so each
 * request carries only the values set for it.
 */
package eldefen.cryptorize.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eldefen.cryptorize.R;

import network.ApiEndpoints;
import network.DatabaseConnection;

import utils.AppUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

import data.AppConfig;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PromotionalCodeActivity extends AppCompatActivity {

    EditText etPromotionalCode;
    /**
     * Trimmed, upper-cased text from the field, set on each click and sent by
     * ValidateCodeTask.onPreExecute.
     */
    private String inputCode = "";
    RelativeLayout rlLoadingCode;
    Button bPromotionalCodeSend;
    private DatabaseConnection conexionBaseDeDatos = new DatabaseConnection();
    /**
     * CodeId through ExpirationDate are written from the validation reply on the background thread
     * and read afterwards on the UI thread.
     */
    private String CodeId = "";
    private String Code = "";
    private String Points = "";
    private String SpecificUserIds = "";
    private String ExpirationDate = "";
    private Context context;
    private Activity activity;

    //__________ADCOLONY VARIABLES_____________
    private AdColonyInterstitial ad;
    /**
     * ad holds the last interstitial handed to onRequestFilled and stays null until the first
     * fill.
     */
    private AdColonyInterstitialListener listener;
    private AdColonyAdOptions ad_options;
    private final String APP_ID = AppConfig.ADCOLONY_APP_ID;
    private final String ZONE_ID = AppConfig.ADCOLONY_ZONE_ID;
    public String TAG = "AdColonyTAG";
    private String rewardedPlacementId = "RewardedVideo2";

    /**
     * Sends a request only when no ad is held or the held one has expired, so a still-valid ad is
     * not replaced.
     */
    private void LoadAllVideoAds() {
        if ((ad == null) || (ad.isExpired())) {
            AdColony.requestInterstitial(ZONE_ID, listener, ad_options);
        }
    }

    /**
     * Returns true only when a playable ad is on hand. Otherwise it starts a request as a side
     * effect and returns false; a later call may return true once onRequestFilled has run.
     */
    public boolean isVideoAdsLoaded() {
        if ((ad != null) && (!ad.isExpired())) {
            return true;
        } else {
            LoadAllVideoAds();
            return false;
        }
    }
    //__________END___________________________________


    @Override
    public void onBackPressed() {
        AppUtils.showInterstitialAd(context, activity, false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppUtils.prepareWindow(this);
        context = this;
        activity = this;
        AppUtils.showInterstitialAd(this, this, false);
        setContentView(R.layout.activity_promotional_code);

        //__________INITIALIZE THE ADCOLONY.____________
        if (!AppConfig.ADCOLONY_APP_ID.equals("false")) {
            AdColony.configure(this, new AdColonyAppOptions().setUserID(AppConfig.getInstance().getEmail()).setKeepScreenOn(true), APP_ID, ZONE_ID);
        }

        // Confirmation and result dialogs are turned off, so the video opens and closes without
        // extra prompts.
        ad_options = new AdColonyAdOptions()
                .enableConfirmationDialog(false)
                .enableResultsDialog(false);

        // The reward callback is empty, so in this activity points are credited only through
        // RedeemPointsTask.
        AdColony.setRewardListener(new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward reward) {
            }
        });

        // Keeps one ad ready: it stores each filled ad and sends a new request when the held ad
        // expires or is closed.
        listener = new AdColonyInterstitialListener() {

            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                // Qualified with the outer class because the parameter named ad shadows the field.
                PromotionalCodeActivity.this.ad = ad;
                Log.d(TAG, "onRequestFilled");
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                Log.d(TAG, "onRequestNotFilled");
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
            }

            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                try {
                    AdColony.requestInterstitial(ZONE_ID, listener, ad_options);
                } catch (Exception ex) {
                }
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                try {
                    AdColony.requestInterstitial(ZONE_ID, listener, ad_options);
                } catch (Exception ex) {
                }
            }
        };

        // First request on screen open; exceptions are swallowed so the screen still opens if the
        // request throws.
        try {
            AdColony.requestInterstitial(ZONE_ID, listener, ad_options);
        } catch (Exception ex) {
        }
        //__________END___________________________________

        //region
        rlLoadingCode = findViewById(R.id.rlLoadingCode);
        etPromotionalCode = findViewById(R.id.etPromotionalCode);
        bPromotionalCodeSend = findViewById(R.id.bPromotionalCodeSend);
        bPromotionalCodeSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The video, if any, starts before validation, and validation then runs whether or
                // not an ad played.
                if (isVideoAdsLoaded()) {
                    Toast.makeText(context, "Remember. You must watch the full video to get the reward", Toast.LENGTH_LONG).show();
                    showVideoAds();
                }
                rlLoadingCode.setVisibility(View.VISIBLE);
                // For example, "  abc12 " becomes "ABC12".
                inputCode = etPromotionalCode.getText().toString().trim().toUpperCase();
                // Blank input hides the spinner and sends nothing; for example, "   " trims to "".
                if ((!inputCode.equals("")) && (!inputCode.equals(" "))) {
                    rlLoadingCode.setVisibility(View.VISIBLE);
                    ValidateCodeTask vct = new ValidateCodeTask();
                    vct.execute();
                } else {
                    rlLoadingCode.setVisibility(View.GONE);
                }
            }
        });

        // Called for its side effect of requesting an ad when none is held.
        isVideoAdsLoaded();
        //endregion

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //__________SHOW VIDEO ADS.__________________________
    public boolean showVideoAds() {
        // Plays the held AdColony ad and returns true. Otherwise it falls back to the AppUtils
        // interstitial with flag true and returns that call's result. The click handler ignores
        // the return value.
        if ((ad != null) && (!ad.isExpired())) {
            ad.show();
        } else {
            if (AppUtils.showInterstitialAd(context, activity, true)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
    //__________END___________________________________

    //____________REDEEM POINTS TASK____________
    //region
    public class RedeemPointsTask extends AsyncTask<Void, Void, String> {

        /**
         * Fetches a token text and appends "#0". It passes the result through
         * AppUtils.encodeString, encrypts it with the key and transformation named in string
         * resources, and stores hex(IV) + hex(ciphertext) on the connection. It then calls the
         * redeem endpoint and returns its reply text.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                String myId = new DatabaseConnection().fetchText(ApiEndpoints.getTokenUrl(), context);

                // For example, a token of " abc\n" becomes "abc#0".
                myId = myId.trim() + "#" + "0";
                String key = getString(R.string.AesKey);
                String AES = getString(R.string.AES_);
                String AES_CBC_PKCS5Padding = getString(R.string.AES_CBC_PKCS5Padding);

                SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), AES);
                Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5Padding);
                // The IV is as long as the cipher's block size, and a fresh random IV per request
                // makes the same id encrypt differently each time.
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom secureRand = new SecureRandom();
                secureRand.nextBytes(iv);
                IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamSpec);
                myId = AppUtils.encodeString(myId);
                byte[] encrypted = cipher.doFinal(myId.getBytes());

                // IV followed by the encrypted data
                myId = AppUtils.toHex(ivParamSpec.getIV());
                // The IV comes first so the receiver can split it off; with a 16-byte block, the
                // first 32 hex characters are the IV.
                myId = myId + AppUtils.toHex(encrypted);
                conexionBaseDeDatos.setEncryptedData(myId);
            } catch (Exception e) {
                // Any failure in the token fetch or encryption returns "ERR" before the redeem
                // request is sent.
                return "ERR";
            }

            try {
                return conexionBaseDeDatos.fetchText(ApiEndpoints.getRedeemCodeEndpoint(), context);
            } catch (Exception e) {
                return "ERR";
            }

        }

        @Override
        protected void onPostExecute(String resultado) {

            // Shows the literal text "ERR" as the toast.
            if (resultado.equals("ERR")) {
                AppUtils.showToast(context, resultado);
                rlLoadingCode.setVisibility(View.GONE);
            } else if (resultado.trim().toUpperCase().equals("OK")) {
                try {
                    AppConfig.getInstance().setScore(AppConfig.getInstance().getScore() + Integer.parseInt(Points));
                } catch (Exception e) {
                }

                AppUtils.showToast(context, "Congratulations. You have successfully redeemed " + Points + " Points. :D");
            } else {
                // Any other reply text is shown as it came from the server.
                AppUtils.showToast(context, resultado);
                rlLoadingCode.setVisibility(View.GONE);
            }

            // Hides the spinner on every path, including the success branch, which does not hide
            // it above.
            rlLoadingCode.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, so the code id, user id, email and
            // points from validation are set before the request is built.
            conexionBaseDeDatos = new DatabaseConnection();
            conexionBaseDeDatos.setCode(CodeId);
            conexionBaseDeDatos.setUserId("" + AppConfig.getInstance().getUserId());
            conexionBaseDeDatos.setEmail(AppConfig.getInstance().getEmail());
            conexionBaseDeDatos.setPoints(Points);

            try {
                // When the reported address contains the given value, it is replaced by
                // AppUtils.randomMac(). Any exception leaves the MAC address unset, and the
                // request still goes ahead.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String WIFI_Mac_Address = wm.getConnectionInfo().getMacAddress();
                if (WIFI_Mac_Address.contains("02:00:00:00:00:00")) {
                    WIFI_Mac_Address = AppUtils.randomMac();
                }
                conexionBaseDeDatos.setMacAddress(WIFI_Mac_Address);
            } catch (Exception e) {
            }
        }
    }
    //endregion

    //____________VALIDATE CODE TASK____________
    //region
    public class ValidateCodeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // A non-null, non-empty JSON reply copies five fields and returns "OK". A null reply
            // gives "NOEXISTE". A missing key or network error gives "ERR".
            try {

                JSONObject jsonObject = conexionBaseDeDatos.fetchJson(ApiEndpoints.getValidateCodeEndpoint(), context);
                if ((jsonObject != null) && (!jsonObject.toString().equals(""))) {
                    CodeId = jsonObject.getString("codeId");
                    Code = jsonObject.getString("code");
                    Points = jsonObject.getString("points");
                    SpecificUserIds = jsonObject.getString("specificUserIds");
                    ExpirationDate = jsonObject.getString("expirationDate");

                    return "OK";
                } else {
                    return "NOEXISTE";
                }
            } catch (Exception e) {
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(String resultado) {

            if (resultado.equals("ERR")) {
                AppUtils.showError(context);
                rlLoadingCode.setVisibility(View.GONE);
            } else if (resultado.trim().toUpperCase().equals("OK")) {

                // "false" or an empty list means any user may redeem the code.
                if ((SpecificUserIds.equals("false")) || (SpecificUserIds.equals(""))) {
                    RedeemPointsTask rpt = new RedeemPointsTask();
                    rpt.execute();
                } else {
                    // For example, "12,40,7" with user id 40 matches at index 1. The comparison is
                    // exact, so "12, 40" would not match "40" because of the space.
                    String[] allUserIds = SpecificUserIds.split(",");
                    Boolean win = false;
                    for (int i = 0; i < allUserIds.length; i++) {
                        if (allUserIds[i].equals("" + AppConfig.getInstance().getUserId())) {
                            win = true;
                            break;
                        }
                    }

                    if (win) {
                        RedeemPointsTask rpt = new RedeemPointsTask();
                        rpt.execute();
                    } else {
                        AppUtils.showToast(context, "This code exists but you have not won it. It is for specific users who have won the code in a contest or raffle.");
                        rlLoadingCode.setVisibility(View.GONE);
                    }
                }

            } else if (resultado.equals("NOEXISTE")) {
                // Shown when the server returned no object for the code.
                AppUtils.showToast(context, "The code entered does not exist");
                rlLoadingCode.setVisibility(View.GONE);
            } else {
                // Covers any other result string, which doInBackground does not produce.
                AppUtils.showError(context);
                rlLoadingCode.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Cleared so a previous code's Points cannot carry over if this validation fails
            // before it is set.
            Points = "";
            conexionBaseDeDatos = new DatabaseConnection();
            conexionBaseDeDatos.setCode(inputCode);
        }
    }
    //endregion

}
