// Stand-in for FirebaseUI Auth's IdpResponse: the provider that the stand-in sign-in form used.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final User user;

    private IdpResponse(String providerId) {
        this.user = new User(providerId);
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        String providerId = resultIntent == null ? null : resultIntent.getStringExtra(SignInActivity.EXTRA_PROVIDER);
        return providerId == null ? null : new IdpResponse(providerId);
    }

    public User getUser() {
        return user;
    }

    public static class User {
        private final String providerId;

        User(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }
    }
}
