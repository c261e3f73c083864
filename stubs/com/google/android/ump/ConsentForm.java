// Stand-in for the User Messaging Platform's ConsentForm (a consent service, not rebuilt): showing
// it counts as the user giving consent; the dismissed listener is then called.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    private final UserMessagingPlatform.Consent consent;

    ConsentForm(UserMessagingPlatform.Consent consent) {
        this.consent = consent;
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        consent.setStatus(ConsentInformation.ConsentStatus.OBTAINED);
        new Handler(Looper.getMainLooper()).post(() -> onDismissed.onConsentFormDismissed(null));
    }
}
