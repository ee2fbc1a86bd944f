/*
 * Drives the game screen end to end under Robolectric against the local backend from
 * Host.backend(), covering level completion and payment, cooldown, rejection, connectivity
 * dialogs, ad views and the value-encoding helpers. Each test signs an account in through the
 * launcher with Host.signIn, plays or pokes the board, then compares the screen with what the
 * backend holds for that account, read through account(). Private MainActivity fields are read by
 * reflection through field(), so renaming those fields breaks these tests. Moving between levels
 * goes through nextLevel(), which expects the launcher to start a new game when the finished one
 * comes back with RESULT_CANCELED.
 */
package eldefen.cryptorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.media.MediaPlayer;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.applovin.mediation.ads.MaxAdView;
import com.wannads.sdk.b_2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import common.GameCell;

import backend.BackendServer;
import data.AppConfig;
import data.ByteUtils;
import eldefen.cryptorize.Activities.LogoActivity;
import eldefen.cryptorize.Activities.MainActivity;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    /**
     * Reads the account as the backend stores it by sending a login request straight to the
     * server, without going through the app's screens.
     */
    private JSONObject account(String email) throws Exception {
        return new JSONObject(backend.answer("login", Map.of("email", email, "userToken", "check")));
    }

    /**
     * The finished game must close itself, then its launcher is handed RESULT_CANCELED as if the
     * game had returned, and that must start a fresh MainActivity, which Host.next hands back.
     */
    private MainActivity nextLevel(LogoActivity logo, MainActivity game) throws Exception {
        game.findViewById(R.id.ivNextlvl).performClick();
        assertTrue(game.isFinishing());
        shadowOf(logo).receiveResult(new Intent(logo, MainActivity.class), Activity.RESULT_CANCELED, null);
        return Host.next(MainActivity.class);
    }

    /**
     * getDeclaredField throws NoSuchFieldException when the name no longer exists, which fails the
     * test rather than returning null.
     */
    private static Object field(MainActivity game, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    @Test
    public void finishedLevelIsPaidAndTheNextOneStarts() throws Exception {
        LogoActivity logo = Host.launcher();
        MainActivity game = Host.signIn(logo, "level@example.com");
        Host.playLevel(game);

        assertEquals(View.VISIBLE, game.findViewById(R.id.rlFinishLvl).getVisibility());
        assertEquals("Level 1-1 Completed", Host.text(game, R.id.tvFinishLvlComplete));
        // The win dialog's second line holds the earned points, so a text whose second line is 120
        // gives 120; a one-line text would throw ArrayIndexOutOfBoundsException.
        int earned = Integer.parseInt(Host.text(game, R.id.tvModalWin).split("\n")[1]);
        assertTrue(earned > 0);
        // A new account starts from zero, so the earned points must equal both the on-screen total
        // and the points stored by the backend.
        assertEquals(earned + "", Host.text(game, R.id.tvTotalScore));
        assertEquals(earned, account("level@example.com").getInt("points"));
        assertEquals("102", account("level@example.com").getString("level"));
        // Advancing the main looper by a minute runs the tasks queued after the win, after which
        // ll0 must hold no cells and the loading overlay must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(0, ((LinearLayout) game.findViewById(R.id.ll0)).getChildCount());
        assertEquals(View.GONE, game.findViewById(R.id.rlLoadingMain).getVisibility());

        MainActivity second = nextLevel(logo, game);
        assertEquals("Lvl 1-2", Host.text(second, R.id.tvLvl));
        assertEquals(earned + "", Host.text(second, R.id.tvTotalScore));
        // Destroying the first game while the second runs must remove its pending score-update
        // runnable and release all five media players, which Robolectric reports as State.END.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(game);
        assertFalse(((Handler) field(game, "HUpdateScore")).hasCallbacks((Runnable) field(game, "RUpdateScore")));
        for (String sound : new String[]{"mpBackground", "mpFriends", "mpBomb", "mpGem", "mpSuccess"}) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field(game, sound)).getState());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sideBySideCoinsInAnyRowAreAMoveLeft() throws Exception {
        MainActivity game = Host.signIn(Host.launcher(), "board@example.com");
        List<List<GameCell>> board = (List<List<GameCell>>) field(game, "GameLists");
        // Colouring by (c + j) % 2 makes a checkerboard, so no cell matches a neighbour along
        // either index and CheckAtLeast2 must find no move; for example (0,0) is BTC while (0,1)
        // and (1,0) are ETH.
        for (int c = 0; c < board.size(); c++) {
            for (int j = 0; j < board.get(c).size(); j++) {
                board.get(c).get(j).type = (c + j) % 2 == 0 ? R.drawable.coin_btc : R.drawable.coin_eth;
            }
        }
        assertFalse(game.CheckAtLeast2());
        // Two LTC cells at inner index 7 in neighbouring outer lists form a pair; this needs at
        // least three outer lists of eight cells each.
        board.get(1).get(7).type = R.drawable.coin_ltc;
        board.get(2).get(7).type = R.drawable.coin_ltc;
        assertTrue(game.CheckAtLeast2());
        // An emptied outer list must be skipped rather than indexed, and the pair found further on
        // still counts.
        board.get(0).clear();
        assertTrue(game.CheckAtLeast2());
    }

    @Test
    public void cooldownMakesThePlayerWaitAndTheAlarmSaysWhenItIsOver() throws Exception {
        // Set on the backend before anything is played, so the second level, submitted moments
        // after the first, falls inside the 30-minute wait.
        backend.data.setProperty("cooldownMinutes", "30");
        LogoActivity logo = Host.launcher();
        MainActivity game = Host.signIn(logo, "wait@example.com");
        Host.playLevel(game);
        int points = account("wait@example.com").getInt("points");
        MainActivity second = nextLevel(logo, game);
        Host.playLevel(second);
        assertEquals("You must wait 30 Minutes", ShadowToast.getTextOfLatestToast());
        // The refused level pays nothing and leaves the stored level where the first win put it.
        assertEquals(points, account("wait@example.com").getInt("points"));
        assertEquals("102", account("wait@example.com").getString("level"));

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Integer division truncates, and some milliseconds pass between scheduling and this line,
        // so a 30-minute alarm reads as 29 or 30.
        long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 29 && minutes <= 30);
        // Sending the alarm's PendingIntent and idling the main looper delivers it, which must
        // show the all-clear toast.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You can play again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedLevelShowsTheBackendsMessage() throws Exception {
        // With psub set to 1 in the backend's data the level is refused; the dialog shows the
        // backend's message behind an MSJ: prefix and no points are stored.
        backend.data.setProperty("psub", "1");
        MainActivity game = Host.signIn(Host.launcher(), "rejected@example.com");
        Host.playLevel(game);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MSJ: The level is not valid", shadowOf(dialog).getMessage().toString());
        assertEquals(0, account("rejected@example.com").getInt("points"));
    }

    @Test
    public void offlineOrVpnTapOpensTheirDialogsAndRetryChecksAgainAndExitLeaves() throws Exception {
        LogoActivity logo = Host.launcher();
        MainActivity game = Host.signIn(logo, "offline@example.com");
        ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes tapping a board cell open the offline dialog, whose
        // message ends with a count: (1) first, then (2) after the negative button retries.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View cell = ((LinearLayout) game.findViewById(R.id.ll0)).getChildAt(0);
        cell.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("(1)"));
        Host.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(2)"));

        // Restoring the network but giving it a VPN transport makes the next retry open a dialog
        // titled VPN instead.
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog vpnDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VPN", shadowOf(vpnDialog).getTitle().toString());
        // Tapping a cell while the VPN dialog is up must open a new dialog, and its positive
        // button exits the game.
        cell.performClick();
        assertNotEquals(vpnDialog, ShadowAlertDialog.getLatestAlertDialog());
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
        // Earlier starts are cleared so the final null check proves the launcher, handed
        // RESULT_CANCELED after the exit, finishes instead of starting the game again.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(logo).receiveResult(new Intent(logo, MainActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(logo.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offerwallAndBannerRunOnTheirStandIns() throws Exception {
        MainActivity game = Host.signIn(Host.launcher(), "offers@example.com");
        game.findViewById(R.id.rlWanna).performClick();
        // The values read back through b_2.p() must be the configured user id as a string and a
        // set of asks containing both Q and P.
        assertEquals(AppConfig.getInstance().getUserId() + "", b_2.p().userId);
        assertTrue(b_2.p().asked.containsAll(java.util.List.of("Q", "P")));
        ViewGroup container = game.findViewById(R.id.container);
        // Once the game is up, the first child of the container must be a MaxAdView.
        assertTrue(container.getChildAt(0) instanceof MaxAdView);
    }

    @Test
    public void levelCheckRulesHold() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // ByteUtils must round-trip 225 under the R.string.eb key, and the held form must differ
        // from the plain text.
        String held = ByteUtils.encryptValue(app, "225", R.string.eb);
        assertNotEquals("225", held);
        assertEquals("225", ByteUtils.decryptValue(app, held, R.string.eb));
        // Each named resource string must parse as an int; Integer.parseInt otherwise throws
        // NumberFormatException and fails the test.
        for (String number : new String[]{"pup", "pdown", "psub", "psub1", "psub2"}) {
            Integer.parseInt(app.getString(app.getResources().getIdentifier(number, "string", app.getPackageName())));
        }
        // The app's psub and dekey resources must equal the backend's psub and key properties, so
        // both sides check and decrypt with the same values.
        assertEquals(app.getString(R.string.psub), backend.data.getProperty("psub"));
        assertEquals(app.getString(R.string.dekey), backend.data.getProperty("key"));
        // encodeString is expected to pad with spaces up to the next multiple of 16: 10 characters
        // become 16, and 17 become 32.
        assertEquals("token#1525      ", AppUtils.encodeString("token#1525"));
        assertEquals(32, AppUtils.encodeString("0123456789abcdef0").length());
        // toHex writes two lowercase hex digits per byte, reading each byte as unsigned: 0 gives
        // 00, -1 gives ff, 16 gives 10.
        assertEquals("00ff10", AppUtils.toHex(new byte[]{0, -1, 16}));
    }
}
