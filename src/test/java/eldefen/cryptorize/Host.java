package eldefen.cryptorize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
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

    /** Starts the backend stand-in once, points the app at it, restores its data file's settings, and clears the app's session. */
    public static BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0, "stubs/server/backend.properties");
            System.setProperty("backend.url", "http://127.0.0.1:" + backend.port() + "/");
        }
        try (FileInputStream data = new FileInputStream("stubs/server/backend.properties")) {
            backend.data.load(data);
        }
        signOut();
        // A day long: a looping sound that ends in the shadow is scheduled again twice over.
        for (Field raw : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://eldefen.cryptorize/" + raw.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(86400000, 0));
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
    public static <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The launcher, with the email typed in and signed in; returns it with the game it opened. */
    public static MainActivity signIn(LogoActivity logo, String email) throws Exception {
        ((EditText) logo.findViewById(R.id.etEmail)).setText(email);
        logo.findViewById(R.id.bSignIn).performClick();
        return next(MainActivity.class);
    }

    /** The launcher, as a fresh start of the app finds it: the last run's requests done, nobody signed in, no session. */
    public static LogoActivity launcher() throws Exception {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        signOut();
        return Robolectric.buildActivity(LogoActivity.class).setup().get();
    }

    private static void signOut() throws Exception {
        for (Class<?> singleton : new Class<?>[]{FirebaseAuth.class, AppConfig.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Taps, from the bottom up, a cell that removes something, until the level's end shows its modal, a dialog or a toast. */
    public static void playLevel(MainActivity game) throws Exception {
        View modal = game.findViewById(R.id.rlFinishLvl);
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        BooleanSupplier ended = () -> modal.getVisibility() == View.VISIBLE || ShadowDialog.getLatestDialog() != before || ShadowToast.shownToastCount() > toasts;
        View move;
        while (!ended.getAsBoolean() && (move = move(game)) != null) {
            move.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        await(ended);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static View move(MainActivity game) {
        List<List<Integer>> types = new ArrayList<>();
        List<LinearLayout> columns = new ArrayList<>();
        for (int id : new int[]{R.id.ll0, R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5}) {
            LinearLayout column = game.findViewById(id);
            List<Integer> cells = new ArrayList<>();
            for (int i = column.getChildCount() - 1; i >= 0; i--) {
                cells.add(shadowOf(((ImageView) column.getChildAt(i)).getDrawable()).getCreatedFromResId());
            }
            if (!cells.isEmpty()) {
                columns.add(column);
                types.add(cells);
            }
        }
        for (int c = 0; c < types.size(); c++) {
            List<Integer> cells = types.get(c);
            for (int j = 0; j < cells.size(); j++) {
                int type = cells.get(j);
                boolean special = type == R.drawable.ic_bight || type == R.drawable.h || type == R.drawable.v;
                boolean above = j + 1 < cells.size() && cells.get(j + 1) == type;
                boolean right = c + 1 < types.size() && j < types.get(c + 1).size() && types.get(c + 1).get(j) == type;
                if (special || above || right) {
                    return columns.get(c).getChildAt(cells.size() - 1 - j);
                }
            }
        }
        return null;
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
