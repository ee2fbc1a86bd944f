package eldefen.cryptorize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import data.AppConfig;
import eldefen.cryptorize.Activities.LogoActivity;
import eldefen.cryptorize.Activities.MainActivity;

/**
 * What the device and its user do for the app under Robolectric: the backend stand-in, sounds,
 * launching the activities that the app starts, waiting for its requests, tapping and reading.
 */
public final class Host {
    private static BackendServer backend;

    /** Starts the backend stand-in once, points the app at it, and clears the app's session. */
    public static BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0, "stubs/server/backend.properties");
            System.setProperty("backend.url", "http://127.0.0.1:" + backend.port() + "/");
        }
        for (Class<?> singleton : new Class<?>[]{FirebaseAuth.class, AppConfig.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (Field raw : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://eldefen.cryptorize/" + raw.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return backend;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Launches the activity of the expected class that the app starts next; the others it started are passed over. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The launcher, with the email typed in and signed in; returns it with the game it opened. */
    public static MainActivity signIn(LogoActivity logo, String email) throws Exception {
        ((EditText) logo.findViewById(R.id.etEmail)).setText(email);
        logo.findViewById(R.id.bSignIn).performClick();
        return next(MainActivity.class);
    }

    public static LogoActivity launcher() {
        return Robolectric.buildActivity(LogoActivity.class).setup().get();
    }

    /** Taps every cell, again and again, until the level's end shows its modal or a dialog. */
    public static void playLevel(MainActivity game) throws Exception {
        View modal = game.findViewById(R.id.rlFinishLvl);
        Dialog before = ShadowDialog.getLatestDialog();
        for (int pass = 0; pass < 300 && modal.getVisibility() != View.VISIBLE && ShadowDialog.getLatestDialog() == before; pass++) {
            for (int column : new int[]{R.id.ll0, R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5}) {
                LinearLayout cells = game.findViewById(column);
                for (int i = cells.getChildCount() - 1; i >= 0; i--) {
                    if (i < cells.getChildCount()) {
                        cells.getChildAt(i).performClick();
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                    }
                }
            }
            Thread.sleep(5);
        }
        await(() -> modal.getVisibility() == View.VISIBLE || ShadowDialog.getLatestDialog() != before);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts that the screen shows, one visible view a line. */
    public static String screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return activity.getClass().getSimpleName() + ":\n  " + String.join("\n  ", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}
