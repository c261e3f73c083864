// Stand-in for Firebase Authentication's UserInfo: one provider a user signed in with.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
