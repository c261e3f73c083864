// Stand-in for Firebase Authentication's GetTokenResult: the app only waits for it.
package com.google.firebase.auth;

public class GetTokenResult {
    GetTokenResult() {
    }
}
