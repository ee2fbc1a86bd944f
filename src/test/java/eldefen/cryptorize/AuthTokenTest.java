/*
 * Checks that AuthToken equality and hash code depend only on the wrapped text, that two null
 * tokens are equal, that a plain string never equals a token, and the exact toString format.
 */
package eldefen.cryptorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import auth.token.AuthToken;

import org.junit.Test;

public class AuthTokenTest {
    @Test
    public void equalityHashAndTextRestOnTheToken() {
        assertEquals(new AuthToken("abc"), new AuthToken("abc"));
        assertEquals(new AuthToken("abc").hashCode(), new AuthToken("abc").hashCode());
        assertEquals(new AuthToken(null), new AuthToken(null));
        assertNotEquals(new AuthToken("abc"), new AuthToken("abd"));
        assertNotEquals(new AuthToken("abc"), "abc");
        assertEquals("AuthToken{token=abc}", new AuthToken("abc").toString());
    }
}
