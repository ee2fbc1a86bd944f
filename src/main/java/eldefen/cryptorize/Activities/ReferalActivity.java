/*
 * Runs the referral screen: it shows the user's own code for sharing, lists the users they
 * referred, and lets them enter one referral code when the launching intent asks for it. onCreate
 * may run the session check, sets up the panels and starts a background load of the referral list.
 * Submitting a code chains two background tasks: a check task looks the code up and stores the
 * referred user's id and email in static fields, then a submit task fetches a token, encrypts it
 * with a random IV and sends it with the referral request. The loading overlay, the input panel
 * and the already-referred panel are switched by the ShowReferal flag, the stored referrer id and
 * the task results.
 */
package eldefen.cryptorize.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eldefen.cryptorize.R;

import network.ApiEndpoints;

import network.DatabaseConnection;

import utils.AppUtils;

import adapters.ReferalAdapter;

import data.AppConfig;
import data.ByteUtils;
import data.ReferalItem;

import texts.DialogStrings;

import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferalActivity extends AppCompatActivity {

    /**
     * Both are set to this in onCreate and are used by the dialogs, the session checks and the
     * background tasks.
     */
    public Context context;
    public Activity activity;
    /**
     * One connection per task; each task replaces its own instance in onPreExecute, so every
     * request starts from a fresh connection.
     */
    DatabaseConnection conexionBaseDeDatos = new DatabaseConnection();
    DatabaseConnection conexionBaseDeDatos1 = new DatabaseConnection();
    DatabaseConnection conexionBaseDeDatos2 = new DatabaseConnection();
    /**
     * Static, so the value is shared by every instance of this screen; the click handler writes it
     * and both code tasks read it.
     */
    static String inputCode;
    /**
     * Written by the check task on success and read by the submit task, which runs only after a
     * successful check.
     */
    static String ReferalEmail;
    static String ReferalUserId;
    RelativeLayout rlLoadingReferal, rlInputReferal, rlHaveReferal, rlMyCode;
    EditText etCodigoReferido;
    Button bAddReferal, bReferalBack;
    ListView lvMyReferals;
    TextView tvMyCode, tvAllGivePoints;
    /**
     * True only when the launching intent carries SHOWINPUTREFERAL=true; cleared after a
     * successful submit, and while true both back paths ask for confirmation before leaving.
     */
    boolean ShowReferal = false;
    /**
     * Kept so that showing the connection dialog again can first close the one already on screen.
     */
    AlertDialog alertaInternet;
    /**
     * Filled by the list task on its background thread and handed to the adapter on the main
     * thread once loading finishes.
     */
    ArrayList<ReferalItem> listMyReferals = new ArrayList<ReferalItem>();

    /**
     * With no referral input pending, the session check runs and then the default back behaviour
     * closes the screen.
     */
    @Override
    public void onBackPressed(){

        // The dialog cannot be cancelled, so one button must be pressed. PUT REFERAL does nothing,
        // which leaves the user on this screen. Only EXIT calls checkSession before finishing.
        if(ShowReferal) {
            new AlertDialog.Builder(ReferalActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("")
                    .setMessage("Are you sure you don't want to put a referral code? You won't have another chance to put it on.")
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            AppUtils.checkSession(
                                    context,
                                    activity,
                                    false);

                            finish();


                        }
                    })
                    .setPositiveButton("PUT REFERAL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setCancelable(false)
                    .show();
        }else{

            // checkSession runs before super.onBackPressed() so that it happens before the activity
            // finishes.
            AppUtils.checkSession(
                    context,
                    activity,
                    false);

            super.onBackPressed();
        }
    }

    /**
     * The order here matters: the window is prepared and the session checked before the layout is
     * inflated, and the list load is started last, once every view it touches is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so rotation does not recreate the activity while a task is
        // running.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        activity = this;
        AppUtils.prepareWindow(this);

        try {
            // If the stored value is anything other than "1", or reading it throws,
            // checkSession is called. The inner catch swallows a failure of that call so the
            // layout below is still set up.
            if(!ByteUtils.readValue(
                    context,
                    AppConfig.getInstance().getAppLink(),
                    R.string.conexion_mnjkljcx).equals("1")){

                AppUtils.checkSession(
                        context,
                        activity,
                        false);

            }
        } catch (Exception e) {
            try {

                AppUtils.checkSession(
                        context,
                        activity,
                        false);

            } catch (Exception e1) {

            }
        }

        setContentView(R.layout.activity_referal);

        rlLoadingReferal = findViewById(R.id.rlLoadingReferal);
        rlInputReferal = findViewById(R.id.rlInputReferal);
        // The input panel starts hidden and is only shown when the intent flag asks for it.
        rlInputReferal.setVisibility(View.GONE);
        rlHaveReferal = findViewById(R.id.rlHaveReferal);
        rlMyCode = findViewById(R.id.rlMyCode);

        // A missing or unreadable extra leaves ShowReferal false, so the screen falls back to its
        // list-only mode.
        try{
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                ShowReferal = bundle.getBoolean("SHOWINPUTREFERAL");
            }
        }catch (Exception e){
        }

        if(ShowReferal){
            rlInputReferal.setVisibility(View.VISIBLE);
        }

        tvMyCode = findViewById(R.id.tvMyCode);
        tvMyCode.setText(AppConfig.getInstance().getMyCode());
        etCodigoReferido = findViewById(R.id.etCodigoReferido);
        bAddReferal = findViewById(R.id.bAddReferal);
        bReferalBack = findViewById(R.id.bReferalBack);
        bReferalBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the system back handler, EXIT here only finishes and does not call
                // checkSession.
                if(ShowReferal) {

                    new AlertDialog.Builder(ReferalActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("")
                            .setMessage("Are you sure you don't want to put a referral code? You won't have another chance to put it on.")
                            .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                   finish();

                                }
                            })
                            .setPositiveButton("PUT REFERAL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setCancelable(false)
                            .show();
                }else{

                    finish();

                }
            }
        });


        // A stored referrer id above zero wins over the intent flag for the panels: the input is
        // hidden and the already-referred panel is shown.
        if(AppConfig.getInstance().getReferrerId() > 0){
            rlInputReferal.setVisibility(View.GONE);
            rlHaveReferal.setVisibility(View.VISIBLE);
        }

        bAddReferal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The code is trimmed and upper-cased before any check, so " ab12 " becomes
                // "AB12".
                inputCode = etCodigoReferido.getText().toString().trim().toUpperCase();

                if (inputCode.equals("") || inputCode.isEmpty()) {
                    AppUtils.showToast(context, "Code cannot be empty");
                }else{

                    // A code equal to the user's own code is rejected locally, without any network
                    // call.
                    if(inputCode.equals(AppConfig.getInstance().getMyCode())){
                        AppUtils.showToast(context, "You can not refer to yourself");
                    }else {

                        // Checks run in order: with no network the connection dialog shows error
                        // 2, with a VPN active the VPN dialog shows, and only otherwise is the
                        // overlay shown and the check task started; the overlay is hidden again by
                        // whichever task ends the chain.
                        if (!AppUtils.isConnected(context)) {
                            ventanaConexion(2);
                        } else {

                            if (AppUtils.isVpnActive(context)) {
                                ventanaVPN();
                            } else {
                                rlLoadingReferal.setVisibility(View.VISIBLE);
                                new ReferalCodeCheckTask().execute();
                            }
                        }
                    }
                }
            }
        });

        rlMyCode.setOnClickListener(new View.OnClickListener() { //rlMyCode
            @Override
            public void onClick(View v) {
                // Shares a plain-text message with the app link and the user's own code through
                // the system chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "Download CryptoRize From PlayStore and Earn Free BITCOINS. " +
                                AppConfig.getAppLink() +
                                " My Referal Code is: " +
                                AppConfig.getInstance().getMyCode()
                );
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share..."));
            }
        });



        lvMyReferals = findViewById(R.id.lvMyReferals);

        tvAllGivePoints = findViewById(R.id.tvAllGivePoints);
        // Shows the stored given-points count as text; for example 15 becomes "15 Points".
        tvAllGivePoints.setText(
                "" + AppConfig.getInstance().getGivenPoints() + " Points");

        // The overlay stays up until the list task's onPostExecute hides it, whatever the result.
        rlLoadingReferal.setVisibility(View.VISIBLE);

        new ReferalListLoadTask().execute();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    //Excepciones
    public void ventanaConexion(int noError){

        // The overlay is hidden first, so the dialog does not sit over a spinner that no running
        // task will clear.
        rlLoadingReferal.setVisibility(View.GONE);

        try{
            // Any earlier connection dialog still on screen is cancelled, so repeated retries
            // leave only one open.
            if(alertaInternet != null){
                if (alertaInternet.isShowing()){
                    alertaInternet.cancel();
                }
            }

        }catch(Exception e){
        }

        alertaInternet = new AlertDialog.Builder(ReferalActivity.this)
                //set icon
                .setIcon(android.R.drawable.ic_dialog_alert)
                //set title
                .setTitle(DialogStrings.connectionTitle)
                //set message
                .setMessage(DialogStrings.connectionMessage + " (" + noError + ")")
                //set negative button
                .setNegativeButton(DialogStrings.retryButton,new DialogInterface.OnClickListener() {
                    // Retry only checks the connection state again; when the network is up and no
                    // VPN is active the dialog just closes, and the user has to press the add
                    // button again.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //set what would happen when negative button is clicked
                        if(!AppUtils.isConnected(context)){
                            ventanaConexion(2);
                        }else {

                            if (AppUtils.isVpnActive(context)) {
                                ventanaVPN();
                            }
                        }
                    }
                })
                //set positive button
                .setPositiveButton(DialogStrings.exitButton,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //set what should happen when positive button is clicked
                        finish();

                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * Works like the connection dialog but is not stored in a field, so every retry that still
     * finds a VPN stacks another dialog.
     */
    public void ventanaVPN(){

        rlLoadingReferal.setVisibility(View.GONE);

        new AlertDialog.Builder(ReferalActivity.this)
                //set icon
                .setIcon(android.R.drawable.ic_dialog_alert)
                //set title
                .setTitle("VPN")
                //set message
                .setMessage(DialogStrings.vpnMessage)
                //set negative button
                .setNegativeButton(DialogStrings.retryButton,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //set what would happen when negative button is clicked
                        if(!AppUtils.isConnected(context)){
                            ventanaConexion(3);
                        }else {

                            if (AppUtils.isVpnActive(context)) {
                                ventanaVPN();
                            }
                        }
                    }
                })
                //set positive button
                .setPositiveButton(DialogStrings.exitButton,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //set what should happen when positive button is clicked
                        finish();

                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * Looks up the entered code; it returns "OK" with the referred user's id and email stored,
     * "NOEXISTE" for an empty reply, or "ERR" when the request or the parsing throws.
     */
    public class ReferalCodeCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, so inputCode is read before the background work starts.
            conexionBaseDeDatos = new DatabaseConnection();
            conexionBaseDeDatos.setCode(inputCode);
        }

        @Override
        protected String doInBackground(Void... arg0) {

            try {

                JSONObject jsonObject = conexionBaseDeDatos.fetchJson(ApiEndpoints.getCheckCodeUrl(), context);

                // A reply missing "userId" or "email" throws inside getString and ends up as
                // "ERR", not as "NOEXISTE".
                if (jsonObject != null && !jsonObject.toString().equals("")) {

                    ReferalUserId = jsonObject.getString("userId");
                    ReferalEmail = jsonObject.getString("email");

                    return "OK";

                } else{
                    return "NOEXISTE";
                }

            } catch (Exception e) {
                return "ERR";
            }

        }

        @Override
        protected void onPostExecute(String result) {

            if(result.equals("ERR")){

                AppUtils.showError(context);

                rlLoadingReferal.setVisibility(View.GONE);

            }else{

                // On success the overlay stays visible and the submit task takes over, so the two
                // requests appear as one loading step.
                if(result.trim().toUpperCase().equals("OK")){

                    new ReferalCodeSubmitTask().execute();

                } else if (result.equals("NOEXISTE")) {

                    AppUtils.showToast(context, "The code entered does not exist");
                    rlLoadingReferal.setVisibility(View.GONE);

                } else{

                    AppUtils.showError(context);

                    rlLoadingReferal.setVisibility(View.GONE);

                }
            }

        }
    }

    /**
     * Sends the referral for the current user: it fetches a token, encrypts it, attaches it to the
     * connection and calls the add-referral endpoint, returning the server's text or a marked
     * error.
     */
    public class ReferalCodeSubmitTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            conexionBaseDeDatos1 = new DatabaseConnection();
            // The user id, key, code and referred user id are attached on the main thread, before
            // the background requests that send them.
            conexionBaseDeDatos1.setUserId("" + AppConfig.getInstance().getUserId());
            conexionBaseDeDatos1.setUserKey("" + AppConfig.getInstance().getUserKey());
            conexionBaseDeDatos1.setCode(inputCode);
            conexionBaseDeDatos1.setReferalUserId(
                    ReferalUserId);

        }

        @Override
        protected String doInBackground(Void... arg0) {

            String responseStr;

            try {

                // When the token request or its encryption fails, the add-referral request is not sent.
                try {

                    // First response is encrypted and sent along with the referral request
                    responseStr = conexionBaseDeDatos1.fetchText(ApiEndpoints.getTokenUrl(), context);

                    // The key bytes, algorithm name and cipher transformation all come from string
                    // resources; getBytes uses the platform default charset.
                    String key = context.getString(R.string.encrypt_bC);
                    SecretKeySpec secretKeySpec =
                            new SecretKeySpec(key.getBytes(), context.getString(R.string.encrypt_i));

                    Cipher cipher = Cipher.getInstance(context.getString(R.string.encrypt_j));

                    // The IV is as long as the cipher's block size and freshly random for each
                    // request. It is sent in front of the ciphertext, so the receiver reads the
                    // first getBlockSize() bytes (in toHex form) as the IV.
                    byte[] iv = new byte[cipher.getBlockSize()];
                    SecureRandom prng = new SecureRandom();
                    prng.nextBytes(iv);
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

                    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
                    // The token passes through AppUtils.encodeString before it is encrypted.
                    byte[] encrypted = cipher.doFinal(AppUtils.encodeString(responseStr).getBytes());

                    //nos guardamos el IV generado al principio del encriptado
                    responseStr = AppUtils.toHex(ivParameterSpec.getIV()) + // Guardamos el IV
                            AppUtils.toHex(encrypted); // Datos cifrados

                    conexionBaseDeDatos1.setEncryptedData(
                            responseStr);

                } catch (Exception ex) {
                    return "ERR";
                }

                // Sent only after setEncryptedData has stored the encrypted token on the same
                // connection.
                responseStr = conexionBaseDeDatos1.fetchText(ApiEndpoints.getAddReferalUrl(), context);

                try {

                    // Any server reply containing "Err" is given the "ERR1: " prefix, so
                    // onPostExecute shows the server's own message instead of the generic error.
                    if (responseStr.contains("Err"))
                        responseStr = "ERR1: " + responseStr;

                } catch (Exception e) {
                }

                return responseStr;

            } catch (Exception e) {
                return "ERR";
            }

        }

        @Override
        protected void onPostExecute(String result) {

            // "ERR1" is tested first because a prefixed reply can also contain other text; the raw
            // server message is shown as a toast.
            if(result.contains("ERR1")) {

                AppUtils.showToast(context, result);

                rlLoadingReferal.setVisibility(View.GONE);

            }else if(result.equals("ERR")){

                AppUtils.showError(context);

                rlLoadingReferal.setVisibility(View.GONE);

            }else{

                // Only an exact "OK", after trimming and upper-casing, counts as success; any
                // other server text shows the generic error.
                if(result.trim().toUpperCase().equals("OK")){

                    // The referrer id and email are stored locally, so the next onCreate sees an
                    // id above zero and shows the already-referred panel.
                    AppConfig.getInstance().setReferrerId(
                            Integer.parseInt(ReferalUserId)
                    );

                    AppConfig.getInstance().setReferrerEmail(
                            ReferalEmail
                    );

                    AppUtils.showToast(context, "Code entered correctly");

                    // The user info is refreshed once the new referrer has been stored.
                    AppUtils.refreshUserInfo(activity);

                    rlLoadingReferal.setVisibility(View.GONE);
                    rlInputReferal.setVisibility(View.GONE);
                    rlHaveReferal.setVisibility(View.VISIBLE);
                    // Clearing the flag lets back and the back button leave without the
                    // confirmation dialog, now that a code has been accepted.
                    ShowReferal = false;

                }else{

                    AppUtils.showError(context);

                    rlLoadingReferal.setVisibility(View.GONE);

                }
            }

        }

    }

    /**
     * Loads the user's referrals into listMyReferals and binds them to the list view; it returns
     * "OK", "VACIO" for an empty reply, or "ERR".
     */
    public class ReferalListLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            conexionBaseDeDatos2 = new DatabaseConnection();
            // Only the user id is sent with this request.
            conexionBaseDeDatos2.setUserId("" + AppConfig.getInstance().getUserId());

        }

        @Override
        protected String doInBackground(Void... arg0) {

            try {

                JSONObject jsonObject = conexionBaseDeDatos2.fetchJson(ApiEndpoints.getMyReferalsUrl(), context);

                if (jsonObject != null && !jsonObject.toString().equals("")) {

                    JSONArray lista = jsonObject.getJSONArray("array");

                    // Each entry is parsed on its own, so an entry missing "myEmail" or "numberW"
                    // is skipped without dropping the others.
                    for (int i = 0; i < lista.length(); i++) {
                        try {

                            ReferalItem referalItem = new ReferalItem();
                            referalItem.email = lista.getJSONObject(i).getString("myEmail");
                            referalItem.number = lista.getJSONObject(i).getString("numberW");
                            // Items are appended to the list and never cleared; one load runs per
                            // onCreate.
                            listMyReferals.add(referalItem);

                        } catch (Exception e) {

                        }

                    }

                    return "OK";

                } else{
                    // "VACIO" leaves the list view without an adapter and only hides the overlay.
                    return "VACIO";
                }

            } catch (Exception e) {
                return "ERR";
            }

        }

        @Override
        protected void onPostExecute(String result) {

            if(result.equals("ERR")){

                AppUtils.showError(context);

                rlLoadingReferal.setVisibility(View.GONE);

            }else{

                // The adapter is created after the loop, so it gets the complete list in one step.
                if(result.trim().toUpperCase().equals("OK")){

                    ReferalAdapter adapter_lv = new ReferalAdapter(activity, listMyReferals);

                    lvMyReferals.setAdapter(adapter_lv);
                }
            }

            // Hidden for every result, including the "ERR" branch that already hid it.
            rlLoadingReferal.setVisibility(View.GONE);

        }
    }

}
