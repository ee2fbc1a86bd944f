package eldefen.cryptorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import eldefen.cryptorize.Activities.LogoActivity;
import eldefen.cryptorize.Activities.Main2Activity;
import eldefen.cryptorize.Activities.MainActivity;
import eldefen.cryptorize.Activities.ReferalActivity;
import com.google.firebase.auth.FirebaseAuth;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void newEmailSignsInToTheGameAndAsksForAReferralCode() throws Exception {
        MainActivity game = Host.signIn(Host.launcher(), "start@example.com");
        assertEquals("Lvl 1-1", Host.text(game, R.id.tvLvl));
        assertEquals("0", Host.text(game, R.id.tvTotalScore));
        ReferalActivity referal = Host.next(ReferalActivity.class);
        assertEquals(View.VISIBLE, referal.findViewById(R.id.rlInputReferal).getVisibility());
    }

    @Test
    public void emptyEmailIsRefused() throws Exception {
        LogoActivity logo = Host.launcher();
        logo.findViewById(R.id.bSignIn).performClick();
        assertEquals("Enter your email", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void invalidSessionGoesBackToTheStart() throws Exception {
        MainActivity game = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.next(LogoActivity.class);
        assertEquals(true, game.isFinishing());

        Host.signIn(Host.launcher(), "session@example.com");
        FirebaseAuth.getInstance().signIn("other@example.com");
        Main2Activity menu = org.robolectric.Robolectric.buildActivity(Main2Activity.class).setup().get();
        Host.next(LogoActivity.class);
        assertEquals(true, menu.isFinishing());
    }
}
