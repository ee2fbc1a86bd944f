/*
 * Checks the referral screen against the shared backend from Host.backend(): entering another
 * account's code, the refusals, and sharing one's own code. newAccount() expects a freshly
 * signed-in account to be sent to ReferalActivity, and add() types a code, submits it and returns
 * the toast once rlLoadingReferal hides. Codes read from tvMyCode are reused by later accounts, so
 * the order of sign-ins matters: the owner's account must exist before anyone enters its code.
 */
package eldefen.cryptorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import data.AppConfig;
import eldefen.cryptorize.Activities.Main2Activity;
import eldefen.cryptorize.Activities.MainActivity;
import eldefen.cryptorize.Activities.ReferalActivity;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    /** Signs a new account in and returns the referral screen that a new account is shown. */
    private ReferalActivity newAccount(String email) throws Exception {
        Host.signIn(Host.launcher(), email);
        return Host.next(ReferalActivity.class);
    }

    private String add(ReferalActivity referal, String code) throws Exception {
        ((EditText) referal.findViewById(R.id.etCodigoReferido)).setText(code);
        referal.findViewById(R.id.bAddReferal).performClick();
        Host.await(() -> referal.findViewById(R.id.rlLoadingReferal).getVisibility() == View.GONE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void referralsShowInTheReferrersListWithTheBonus() throws Exception {
        // The owner's code is entered in lower case, so the match must ignore case.
        String code = Host.text(newAccount("owner@example.com"), R.id.tvMyCode);
        for (String email : new String[]{"friend1@example.com", "friend2@example.com"}) {
            ReferalActivity referal = newAccount(email);
            assertEquals("Code entered correctly", add(referal, code.toLowerCase()));
            // Once a code is accepted, the input area must be hidden and the referral area shown.
            assertEquals(View.VISIBLE, referal.findViewById(R.id.rlHaveReferal).getVisibility());
            assertEquals(View.GONE, referal.findViewById(R.id.rlInputReferal).getVisibility());
        }

        // Two referrals bring the owner to 200 points, shown both as the menu total and as the
        // referral points given, and the list must hold both friends with friend1 first.
        MainActivity game = Host.signIn(Host.launcher(), "owner@example.com");
        game.findViewById(R.id.rlTotalScore).performClick();
        Main2Activity menu = Host.next(Main2Activity.class);
        assertEquals("200", Host.text(menu, R.id.tv_TotalScore));
        menu.findViewById(R.id.b_Referals).performClick();
        ReferalActivity referal = Host.next(ReferalActivity.class);
        assertEquals("200 Points", Host.text(referal, R.id.tvAllGivePoints));
        ListView list = referal.findViewById(R.id.lvMyReferals);
        Host.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("friend1@example.com", first.getText().toString());
    }

    @Test
    public void refusals() throws Exception {
        String other = Host.text(newAccount("taken@example.com"), R.id.tvMyCode);
        ReferalActivity referal = newAccount("refuser@example.com");
        String shared = System.getProperty("backend.url");
        // Nothing is expected to listen on port 9, so the menu's referral request fails with Error
        // 201; the shared URL is restored right after, so the later adds reach the backend.
        System.setProperty("backend.url", "http://127.0.0.1:9/");
        Main2Activity menu = Robolectric.buildActivity(Main2Activity.class).setup().get();
        menu.findViewById(R.id.b_Referals).performClick();
        Host.await(() -> menu.findViewById(R.id.rl_loading_main2).getVisibility() == View.GONE);
        System.setProperty("backend.url", shared);
        assertEquals("Error 201. Please try again", ShadowToast.getTextOfLatestToast());

        // A blank code, the account's own code and the unknown CR0 are each refused with their own
        // toast.
        assertEquals("Code cannot be empty", add(referal, " "));
        assertEquals("You can not refer to yourself", add(referal, AppConfig.getInstance().getMyCode()));
        assertEquals("The code entered does not exist", add(referal, "CR0"));
        // Back must ask for confirmation about going on without a code, and its positive button is
        // pressed.
        referal.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Are you sure you don't want to put a referral code?"));
        Host.press(confirm, AlertDialog.BUTTON_POSITIVE);

        ConnectivityManager connectivity = referal.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the add opens the connectivity dialog instead, here ending in
        // (2); the network is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        add(referal, other);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(2)"));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        assertEquals("Code entered correctly", add(referal, other));
        // A second valid add must be refused; showedToast checks every toast shown, so the message
        // is found even if another toast came after it.
        add(referal, other);
        assertTrue(ShadowToast.showedToast("ERR1: Err: You already have a referrer"));

    }

    @Test
    public void ownCodeIsSharedWithTheStoreLink() throws Exception {
        ReferalActivity referal = newAccount("sharer@example.com");
        // Tapping the account's own code must start a chooser wrapping an ACTION_SEND whose text
        // contains the store link and ends with that code.
        referal.findViewById(R.id.rlMyCode).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(AppConfig.getAppLink()));
        assertTrue(text.endsWith(AppConfig.getInstance().getMyCode()));
    }
}
