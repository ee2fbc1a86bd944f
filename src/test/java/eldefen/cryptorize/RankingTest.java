/*
 * Checks the monthly ranking screen against a second BackendServer of its own, so only this test's
 * three accounts are ranked. setUp starts the shared backend, remembers its backend.url, starts
 * the ranking server and points backend.url at it; tearDown stops that server and restores the
 * URL, so later tests reach the shared server again. Points are earned through the server's
 * addReferal and redeemCode answers, whose encryptedData is built by seal() from a fresh token.
 */
package eldefen.cryptorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer;
import eldefen.cryptorize.Activities.RankingActivity;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    private BackendServer ranking;
    private String shared;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        shared = System.getProperty("backend.url");
        // Port 0 lets the server pick a free port, which port() reports for the URL.
        ranking = BackendServer.start(0, "stubs/server/backend.properties");
        System.setProperty("backend.url", "http://127.0.0.1:" + ranking.port() + "/");
    }

    @After
    public void tearDown() {
        ranking.stop();
        System.setProperty("backend.url", shared);
    }

    /** The token sealed as the app sends it. */
    private String seal(String text) throws Exception {
        // Sealing uses AES/CBC with PKCS5 padding, the dekey resource's bytes as key and a 16-byte
        // IV; the result is the IV in hex followed by the ciphertext of the space-padded text in
        // hex.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[16];
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(RuntimeEnvironment.getApplication().getString(R.string.dekey).getBytes(), "AES"),
                new IvParameterSpec(iv));
        return AppUtils.toHex(iv) + AppUtils.toHex(cipher.doFinal(AppUtils.encodeString(text).getBytes()));
    }

    private JSONObject login(String email) throws Exception {
        return new JSONObject(ranking.answer("login", Map.of("email", email, "userToken", "t")));
    }

    @Test
    public void accountsAreRankedByPointsWithPrizesAndACountdown() throws Exception {
        JSONObject first = login("first@example.com");
        JSONObject second = login("second@example.com");
        login("third@example.com");
        // Second and third each enter first's referral code with a newly sealed token, which
        // brings first to 200 points.
        for (String email : new String[]{"second@example.com", "third@example.com"}) {
            JSONObject referred = login(email);
            assertEquals("OK", ranking.answer("addReferal", Map.of("userId", referred.getString("userId"), "userKey", referred.getString("userKey"),
                    "code", first.getString("myCode"), "encryptedData", seal(ranking.answer("token", Map.of())))));
        }
        // Second redeems code 1 with a token suffixed #0, which brings second to 50 points.
        assertEquals("OK", ranking.answer("redeemCode", Map.of("code", "1", "userId", second.getString("userId"),
                "encryptedData", seal(ranking.answer("token", Map.of()) + "#0"))));
        // The end is (2 * 24 + 3) * 60 + 31 = 3091 minutes ahead, that is 2 days, 3 hours and 31
        // minutes; formatting drops the seconds, so the countdown reads 3:30 or, after loading
        // time, 3:29.
        long end = System.currentTimeMillis() + ((2 * 24 + 3) * 60 + 31) * 60000L;
        ranking.data.setProperty("ranking.end", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(end)));

        Host.signIn(Host.launcher(), "third@example.com");
        RankingActivity activity = Robolectric.buildActivity(RankingActivity.class).setup().get();
        // rlAllRanking becoming visible marks the ranking as loaded.
        Host.await(() -> activity.findViewById(R.id.rlAllRanking).getVisibility() == View.VISIBLE);

        ListView list = activity.findViewById(R.id.lvRanking);
        // Rows must be ordered by points, and each shows the prize for its place.
        String[] expected = {"1. first@example.com|200 Points - Prize: 5000", "2. second@example.com|50 Points - Prize: 2500",
                "3. third@example.com|0 Points - Prize: 1000"};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        // The signed-in third account must see its own position, email and points in the summary
        // fields.
        assertEquals("3", Host.text(activity, R.id.tvMyRankingPos));
        assertEquals("third@example.com", Host.text(activity, R.id.tvEmail6));
        assertEquals("0", Host.text(activity, R.id.tvPoints6));
        assertEquals("Top players of the month win prizes", Host.text(activity, R.id.tvDescRanking));
        assertEquals(View.GONE, activity.findViewById(R.id.tvDescRanking3).getVisibility());
        assertTrue(Host.text(activity, R.id.tvTimeOut), Host.text(activity, R.id.tvTimeOut).matches("2 days - 3:(29|30):\\d+"));
    }
}
