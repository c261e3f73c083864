/*
 * Thin wrapper around the FirebaseAuth singleton, fetched once at construction: it starts
 * anonymous sign-in with a caller's completion listener and exposes the signed-in user and the
 * FirebaseAuth instance itself.
 */
package com.tellerel.captiongenerator;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class AuthenticationManager {
    private final FirebaseAuth mAuth;

    public AuthenticationManager() {
        mAuth = FirebaseAuth.getInstance();
    }

    public void signInAnonymously(OnCompleteListener<AuthResult> listener) {
        mAuth.signInAnonymously().addOnCompleteListener(listener);
    }

    public FirebaseUser getCurrentUser() {
        return mAuth.getCurrentUser();
    }

    public FirebaseAuth getFirebaseAuth() {
        return mAuth;
    }
}
