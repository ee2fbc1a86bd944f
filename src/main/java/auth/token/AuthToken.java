/*
 * Immutable-in-practice value holder for a nullable token string, whose equality, hash and string
 * form all derive from that token, so two instances holding equal tokens, or both null, compare
 * equal.
 */
package auth.token;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Objects;

@KeepForSdk
public class AuthToken {

    @Nullable
    private String token;

    @KeepForSdk
    public AuthToken(@Nullable String token) {
        this.token = token;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // A null argument also fails this instanceof check, so equals(null) returns false without
        // reaching the field comparison.
        if (!(obj instanceof AuthToken)) {
            return false;
        }
        AuthToken other = (AuthToken) obj;
        return Objects.equal(token, other.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(token);
    }

    @Override
    @NonNull
    public String toString() {
        return Objects.toStringHelper(this).add("token", token).toString();
    }
}
