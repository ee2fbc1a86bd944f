/*
 * Checks the menu screen and the promotional-code and privacy-policy flows it leads to, against
 * the local backend from Host.backend(). Each test signs an account in first, then either opens
 * screens by clicking through the game or builds them directly with Robolectric. redeem() fills in
 * and submits the code form, waits for the loading overlay to hide and returns the latest toast,
 * so each call reports the backend's answer to that one code.
 */
package eldefen.cryptorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;
import data.AppConfig;
import eldefen.cryptorize.Activities.ClaimMoneyActivity;
import eldefen.cryptorize.Activities.HistoryActivity;
import eldefen.cryptorize.Activities.Main2Activity;
import eldefen.cryptorize.Activities.MainActivity;
import eldefen.cryptorize.Activities.PromotionalCodeActivity;
import network.DatabaseConnection;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    /**
     * Host.await is needed because the loading overlay hides only when the answer comes back;
     * reading the toast earlier would return the previous one.
     */
    private String redeem(PromotionalCodeActivity promo, String code) throws Exception {
        ((EditText) promo.findViewById(R.id.etPromotionalCode)).setText(code);
        promo.findViewById(R.id.bPromotionalCodeSend).performClick();
        Host.await(() -> promo.findViewById(R.id.rlLoadingCode).getVisibility() == View.GONE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void menuShowsTheAccountAndOpensItsScreens() throws Exception {
        MainActivity game = Host.signIn(Host.launcher(), "menu@example.com");
        // A fresh account opens the menu at level 1-1 with zero in both score fields, and each of
        // the three buttons must start its own screen.
        game.findViewById(R.id.rlTotalScore).performClick();
        Main2Activity menu = Host.next(Main2Activity.class);
        assertEquals("Lvl 1-1", Host.text(menu, R.id.tv_lvl));
        assertEquals("0", Host.text(menu, R.id.tv_TotalScore));
        assertEquals("0", Host.text(menu, R.id.tv_TotalScoreM3));
        menu.findViewById(R.id.b_PromotionalCode).performClick();
        Host.next(PromotionalCodeActivity.class);
        menu.findViewById(R.id.b_History).performClick();
        Host.next(HistoryActivity.class);
        menu.findViewById(R.id.b_RequestClaim).performClick();
        Host.next(ClaimMoneyActivity.class);
    }

    @Test
    public void promoCodeIsRedeemedOnceAndTheMenuShowsIt() throws Exception {
        Host.signIn(Host.launcher(), "promo@example.com");
        ActivityController<Main2Activity> menu = Robolectric.buildActivity(Main2Activity.class).setup();
        PromotionalCodeActivity promo = Robolectric.buildActivity(PromotionalCodeActivity.class).setup().get();
        // Surrounding spaces and lower case don't stop a code: ' welcome ' here and 'WELCOME' in
        // promoCodeRefusals each credit 50 points, and a reminder about watching the full video
        // must also be shown.
        assertEquals("Congratulations. You have successfully redeemed 50 Points. :D", redeem(promo, " welcome "));
        assertTrue(ShadowToast.showedToast("Remember. You must watch the full video to get the reward"));
        assertEquals(50, new JSONObject(backend.answer("login", Map.of("email", "promo@example.com", "userToken", "check"))).getInt("points"));
        // The menu was built before the redeem, so pausing and resuming it must refresh the total
        // to 50.
        menu.pause().resume();
        assertEquals("50", Host.text(menu.get(), R.id.tv_TotalScore));
    }

    @Test
    public void promoCodeRefusals() throws Exception {
        Host.signIn(Host.launcher(), "refused@example.com");
        PromotionalCodeActivity promo = Robolectric.buildActivity(PromotionalCodeActivity.class).setup().get();
        // The first WELCOME succeeds, so the final 50-point check holds even though every later
        // attempt is refused.
        redeem(promo, "WELCOME");
        assertEquals("You have already redeemed this code", redeem(promo, "WELCOME"));
        assertEquals("The code entered does not exist", redeem(promo, "NOPE"));
        assertEquals("This code exists but you have not won it. It is for specific users who have won the code in a contest or raffle.", redeem(promo, "RAFFLE"));
        assertEquals("This code has expired", redeem(promo, "OLDCODE"));
        // A blank code must add exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        redeem(promo, "  ");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(50, AppConfig.getInstance().getScore());
    }

    @Test
    public void privacyPolicyOpensTheServedUrl() throws Exception {
        Host.signIn(Host.launcher(), "privacy@example.com");
        Main2Activity menu = Robolectric.buildActivity(Main2Activity.class).setup().get();
        menu.findViewById(R.id.tv_politica2).performClick();
        // The click must start an ACTION_VIEW intent for AppConfig.PRIVACY_POLICY_URL, the page
        // fetched from that URL must begin with Privacy policy, and the menu must stay open.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppConfig.PRIVACY_POLICY_URL, view.getDataString());
        assertTrue(new DatabaseConnection().fetchText(view.getDataString(), menu).startsWith("Privacy policy"));
        assertFalse(menu.isFinishing());
    }
}
