// Stand-in for Firebase's sign-in service, which no registry here serves: signing in with an
// email makes that user the current one, with a fresh token.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public FirebaseUser signIn(String email) {
        currentUser = new FirebaseUser(email, UUID.randomUUID().toString());
        return currentUser;
    }
}
