/*
 * Checks payout claims and the history list against the local backend from Host.backend(). claim()
 * picks a coin by spinner position, types the address, submits, and returns the toast once the
 * loading overlay hides. history() builds a new HistoryActivity each time and waits until its list
 * has an adapter, so every call shows the backend's state at that moment.
 */
package eldefen.cryptorize;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.BackendServer;
import data.AppConfig;
import eldefen.cryptorize.Activities.ClaimMoneyActivity;
import eldefen.cryptorize.Activities.HistoryActivity;
import eldefen.cryptorize.Activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PayoutTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    private String claim(ClaimMoneyActivity claim, int coin, String address) throws Exception {
        ((Spinner) claim.findViewById(R.id.spCoin)).setSelection(coin);
        ((EditText) claim.findViewById(R.id.etAddress)).setText(address);
        claim.findViewById(R.id.bClaim).performClick();
        Host.await(() -> claim.findViewById(R.id.rlLoadingClaim).getVisibility() == View.GONE);
        return ShadowToast.getTextOfLatestToast();
    }

    private ListView history() throws Exception {
        ListView list = Robolectric.buildActivity(HistoryActivity.class).setup().get().findViewById(R.id.lv_history);
        Host.await(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void payoutRequestShowsInTheHistory() throws Exception {
        MainActivity game = Host.signIn(Host.launcher(), "payout@example.com");
        // A new account's history must be empty before anything is played.
        assertEquals(0, history().getAdapter().getCount());
        Host.playLevel(game);
        int points = AppConfig.getInstance().getScore();
        // Setting payoutMinimum to the points just earned lets the claim pass at exactly the
        // minimum.
        backend.data.setProperty("payoutMinimum", points + "");

        ClaimMoneyActivity claim = Robolectric.buildActivity(ClaimMoneyActivity.class).setup().get();
        // Spinner position 2 is the coin that appears as USDT in the history row; after the claim
        // the balance must be zero both on screen and in AppConfig.
        assertEquals("Your payout request of " + points + " Points was sent", claim(claim, 2, "wallet-1"));
        assertEquals("0 Points", Host.text(claim, R.id.tvClaimPoints));
        assertEquals(0, AppConfig.getInstance().getScore());

        ListView list = history();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row title starts with # and ends with the coin and Pending status; the subtitle
        // joins points, today's date as dd/MM/yyyy and the address, as in 120 Points, the date,
        // then To wallet-1.
        assertEquals("#", ((TextView) row.findViewById(android.R.id.text1)).getText().toString().substring(0, 1));
        assertEquals(true, ((TextView) row.findViewById(android.R.id.text1)).getText().toString().endsWith(" USDT Pending"));
        assertEquals(points + " Points " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " To wallet-1",
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void payoutRefusals() throws Exception {
        Host.signIn(Host.launcher(), "poor@example.com");
        ClaimMoneyActivity claim = Robolectric.buildActivity(ClaimMoneyActivity.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        // A blank address gives exactly one toast; with no points, the claim is refused against
        // the default 1000-point minimum and nothing reaches the history.
        assertEquals("Enter your wallet address", claim(claim, 0, " "));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("The minimum payout is 1000 Points", claim(claim, 0, "wallet-2"));
        assertEquals(0, history().getAdapter().getCount());
    }
}
