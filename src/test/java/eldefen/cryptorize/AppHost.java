package eldefen.cryptorize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eldefen.cryptorize.Activities.LogoActivity;
import eldefen.cryptorize.Activities.MainActivity;

/**
 * Starts the app as its host does (README): the backend stand-in, then the manifest's launcher,
 * signed in with -Demail; plays -Dplay levels (0 by default) and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Host.backend();
        LogoActivity logo = Host.launcher();
        print(logo);
        MainActivity game = Host.signIn(logo, System.getProperty("email", ""));
        print(game);
        for (int level = 0; level < Integer.getInteger("play", 0); level++) {
            Host.playLevel(game);
            print(game);
            game.findViewById(R.id.ivNextlvl).performClick();
            shadowOf(logo).receiveResult(new Intent(logo, MainActivity.class), Activity.RESULT_CANCELED, null);
            if (logo.isFinishing()) {
                System.out.println("LogoActivity: closed");
                return;
            }
            game = Host.next(MainActivity.class);
            print(game);
        }
    }

    private static void print(Activity activity) {
        System.out.println(Host.screen(activity) + (ShadowToast.getLatestToast() == null ? "" : "\n  toast: " + ShadowToast.getTextOfLatestToast()));
    }
}
