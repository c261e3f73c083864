// Stand-in for FirebaseUI Auth's IdpResponse: the provider that the stand-in sign-in form used
// and the token that it handed back.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final User user;
    private final String idpToken;

    private IdpResponse(String providerId, String idpToken) {
        this.user = new User(providerId);
        this.idpToken = idpToken;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        String providerId = resultIntent == null ? null : resultIntent.getStringExtra(SignInActivity.EXTRA_PROVIDER);
        return providerId == null ? null : new IdpResponse(providerId, resultIntent.getStringExtra(SignInActivity.EXTRA_TOKEN));
    }

    public User getUser() {
        return user;
    }

    public String getIdpToken() {
        return idpToken;
    }

    /**
     * In this stub User keeps only the provider id; FirebaseUI's User also carries email and name.
     */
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
