// Stand-in for Firebase's sign-in service: the signed-in user, whose e() is the token.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String email;
    private final String token;

    FirebaseUser(String email, String token) {
        this.email = email;
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public String e() {
        return token;
    }
}
