/*
 * Signs in with the typed email, or reuses an existing sign-in when created, and then runs
 * LoginTask. LoginTask logs in to the backend in the background and fills the session. On success
 * it starts MainActivity for a result and records the level code at that moment. When the game
 * returns, a higher level code starts the game again, and otherwise this activity finishes.
 * Failures show the connection error and leave the screen open for another try.
 */
package eldefen.cryptorize.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import data.AppConfig;
import eldefen.cryptorize.R;
import utils.AppUtils;

/**
 * Start screen: signs the user in, logs in to the backend, fills the session and opens the game.
 * It stays below the game and starts the next level each time one is completed; otherwise it closes too.
 */
public class LogoActivity extends AppCompatActivity {
    private static final int PLAY_LEVEL = 1;
    Context context;
    EditText etEmail;
    Button bSignIn;
    RelativeLayout rlLoadingLogo;
    /**
     * Holds the level code, parsed as an integer, from the moment the game was last started, for
     * comparison when it returns.
     */
    int playedLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        AppUtils.prepareWindow(this);

        etEmail = findViewById(R.id.etEmail);
        bSignIn = findViewById(R.id.bSignIn);
        rlLoadingLogo = findViewById(R.id.rlLoadingLogo);
        bSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEmail.getText().toString().trim();
                if (email.equals("")) {
                    AppUtils.showToast(context, "Enter your email");
                } else {
                    // Signing in first means the task, which reads the current user, finds this
                    // account.
                    FirebaseAuth.getInstance().signIn(email);
                    new LoginTask().execute();
                }
            }
        });

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            new LoginTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isFinishing skips the restart when this screen is already closing. For example, a game
        // started at level 3 that returns with the session at 4 starts the next game, while one
        // still at 3 closes this screen. The level code must parse as an integer.
        if (requestCode == PLAY_LEVEL && !isFinishing()) {
            if (Integer.parseInt(AppConfig.getInstance().getLevelCode()) > playedLevel) {
                play(new Intent(context, MainActivity.class));
            } else {
                finish();
            }
        }
    }

    private void play(Intent intent) {
        playedLevel = Integer.parseInt(AppConfig.getInstance().getLevelCode());
        startActivityForResult(intent, PLAY_LEVEL);
    }

    public class LoginTask extends AsyncTask<Void, Void, String> {
        private boolean isNew;

        @Override
        protected void onPreExecute() {
            rlLoadingLogo.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // A login answer without isNew throws and is reported as failure, even though
                // AppUtils.login has already filled the session.
                isNew = AppUtils.login(context).getBoolean("isNew");
                return "OK";
            } catch (Exception e) {
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            rlLoadingLogo.setVisibility(View.GONE);
            if (result.equals("OK")) {
                Intent intent = new Intent(context, MainActivity.class);
                // GoToReferal passes on whether the backend reported this account as new.
                intent.putExtra("GoToReferal", isNew);
                play(intent);
            } else {
                AppUtils.showError(context);
            }
        }
    }
}
