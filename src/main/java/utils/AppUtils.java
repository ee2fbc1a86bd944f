package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

import java.util.Random;

import data.AppConfig;
import eldefen.cryptorize.Activities.LogoActivity;
import network.ApiEndpoints;
import network.DatabaseConnection;

/** Helpers that the screens share: window, session, connectivity, messages, ads and encoding. */
public class AppUtils {
    private static AdColonyInterstitial interstitial;

    /** Full screen, for every screen of the game. */
    public static void prepareWindow(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Sends a session that is not valid (no account, or not the signed-in user's) back to the
     * start screen; the calling screen is closed unless keepActivity.
     */
    public static void checkSession(Context context, Activity activity, boolean keepActivity) {
        AppConfig session = AppConfig.getInstance();
        if (session.getUserId() == 0 || session.getEmail().equals("") || !AppConfig.getCurrentUserEmail().equals(session.getEmail())) {
            Intent intent = new Intent(context, LogoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (!keepActivity) {
                activity.finish();
            }
            context.startActivity(intent);
        }
    }

    /** Logs the signed-in user in to the backend and fills the session from its answer, which it returns. */
    public static JSONObject login(Context context) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseConnection connection = new DatabaseConnection();
        connection.setEmail(user.getEmail());
        connection.setUserToken(user.e());
        JSONObject answer = connection.fetchJson(ApiEndpoints.getLoginUrl(), context);
        AppConfig.getInstance().load(answer);
        return answer;
    }

    /** Logs in again in the background, so that the session shows what the backend holds now. */
    public static void refreshUserInfo(Activity activity) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                login(activity);
            } catch (Exception e) {
                activity.runOnUiThread(() -> showError(activity));
            }
        });
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context) {
        showToast(context, "Connection error. Please try again");
    }

    public static void showErrorCode(Context context, int code) {
        showToast(context, "Error " + code + ". Please try again");
    }

    public static void showDialog(Activity activity, Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows the interstitial that an earlier call loaded and returns true; otherwise loads one,
     * shown as soon as it is filled when showWhenFilled, else kept for the next call.
     */
    public static boolean showInterstitialAd(Context context, Activity activity, boolean showWhenFilled) {
        if (interstitial != null && !interstitial.isExpired()) {
            interstitial.show();
            interstitial = null;
            return true;
        }
        AdColony.requestInterstitial(AppConfig.ADCOLONY_ZONE_ID, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                if (showWhenFilled) {
                    ad.show();
                } else {
                    interstitial = ad;
                }
            }
        }, new AdColonyAdOptions());
        return false;
    }

    /** Pads the text with spaces to a whole number of AES blocks (16 bytes). */
    public static String encodeString(String text) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() % 16 != 0) {
            padded.append(' ');
        }
        return padded.toString();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A random, locally administered MAC address, for devices that hide their own. */
    public static String randomMac() {
        Random random = new Random();
        StringBuilder mac = new StringBuilder(String.format("%02x", (random.nextInt(64) << 2) | 2));
        for (int i = 0; i < 5; i++) {
            mac.append(String.format(":%02x", random.nextInt(256)));
        }
        return mac.toString();
    }
}
