// Stand-in for Firebase Authentication's FirebaseUser: uid, details and linked providers.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final List<UserInfo> providers = new ArrayList<>();
    private String email;
    private String displayName;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<? extends UserInfo> getProviderData() {
        return providers;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        for (UserInfo info : providers) {
            if (info.getProviderId().equals(credential.getProvider())) {
                // The real SDK fails here with a FirebaseAuthException for a provider that is
                // already linked; this stub uses IllegalStateException.
                return Tasks.forException(new IllegalStateException("This credential is already linked"));
            }
        }
        String provider = credential.getProvider();
        providers.add(() -> provider);
        return Tasks.forResult(new AuthResult(this));
    }

    /** What the stand-in sign-in form does: the user becomes a user of that provider. */
    public void signInWithProvider(String providerId, String email, String displayName) {
        linkWithCredential(new AuthCredential(providerId));
        this.email = email;
        this.displayName = displayName;
    }
}
