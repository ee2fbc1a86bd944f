/*
 * Keeps one shared session object, created lazily, alongside public static settings. load copies
 * the backend's login answer into the session, and screens then read or adjust it through the
 * getters and setters. Wait minutes, referrer email, pending win and pending wait are not in the
 * login answer. They start at zero or empty and change only through their setters.
 */
package data;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import network.ApiEndpoints;

import org.json.JSONObject;

/**
 * The signed-in account's session, filled from the backend's login answer, and the app's settings.
 */
public class AppConfig {
    public static String wannadsEnabled = "true";
    public static int soundEnabled = 1;
    public static String waitPrefix = "You must wait ";
    public static final String ADCOLONY_APP_ID = "app-stand-in";
    public static final String ADCOLONY_ZONE_ID = "zone-stand-in";
    /**
     * Computed once when the class is initialised, so a backend.url property set after that point
     * does not change this value.
     */
    public static String PRIVACY_POLICY_URL = ApiEndpoints.getPrivacyPolicyUrl();

    private static AppConfig instance;

    private int userId;
    private String email = "";
    private int score;
    private int totalPoints;
    private String levelCode = "";
    private int waitMinutes;
    private int referrerId;
    private String referrerEmail = "";
    private String myCode = "";
    private int givenPoints;
    private int accountId;
    private String userKey = "";
    private int pendingWin;
    private int pendingWait;

    /**
     * The first call creates the object, and every later call returns that same one. All screens
     * therefore share one session until the static field is cleared.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** Email of the user signed in with the sign-in service, or "" when nobody is. */
    public static String getCurrentUserEmail() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? "" : user.getEmail();
    }

    public static String getAppLink() {
        return "https://play.google.com/store/apps/details?id=eldefen.cryptorize";
    }

    /** Fills the session from the backend's login answer. */
    public void load(JSONObject login) throws Exception {
        // Each key must be present with the right type, or getInt or getString throws
        // JSONException. Fields assigned before the failing key stay overwritten. A null answer
        // throws before any field changes. The answer's "points" key fills score.
        userId = login.getInt("userId");
        email = login.getString("email");
        score = login.getInt("points");
        totalPoints = login.getInt("totalPoints");
        levelCode = login.getString("level");
        myCode = login.getString("myCode");
        referrerId = login.getInt("referrerId");
        givenPoints = login.getInt("givenPoints");
        accountId = login.getInt("accountId");
        userKey = login.getString("userKey");
    }

    public int getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public int getScore() {
        return score;
    }

    /**
     * ClaimMoneyActivity calls this after an accepted payout to lower the local score without
     * logging in again.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public String getLevelCode() {
        return levelCode;
    }

    public void setLevel(String levelCode) {
        this.levelCode = levelCode;
    }

    public int getWaitMinutes() {
        return waitMinutes;
    }

    public void setWaitMinutes(int waitMinutes) {
        this.waitMinutes = waitMinutes;
    }

    public int getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(int referrerId) {
        this.referrerId = referrerId;
    }

    public void setReferrerEmail(String referrerEmail) {
        this.referrerEmail = referrerEmail;
    }

    public String getMyCode() {
        return myCode;
    }

    public int getGivenPoints() {
        return givenPoints;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setPendingWin(int pendingWin) {
        this.pendingWin = pendingWin;
    }

    public void setPendingWait(int pendingWait) {
        this.pendingWait = pendingWait;
    }
}
