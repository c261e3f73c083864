// Stand-in for the User Messaging Platform (a consent service, not rebuilt): consent is REQUIRED,
// with a form available, until a form has been shown once; then it is OBTAINED. The status is kept
// in the app's preferences. Updating the consent information needs a network connection, as the
// real service does; without one it fails with an INTERNET_ERROR.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new Consent(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        Consent consent = new Consent(context);
        post(() -> {
            if (consent.isConsentFormAvailable()) {
                onSuccess.onConsentFormLoadSuccess(new ConsentForm(consent));
            } else {
                onFailure.onConsentFormLoadFailure(new FormError(3, "No consent form is available"));
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static class Consent implements ConsentInformation {
        private final Context context;
        private final SharedPreferences prefs;

        Consent(Context context) {
            this.context = context;
            this.prefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
        }

        void setStatus(int status) {
            prefs.edit().putInt("status", status).apply();
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This only checks for an active network; the real SDK also makes a server request, so
            // it can fail while connected.
            boolean online = cm != null && cm.getActiveNetwork() != null;
            post(() -> {
                if (!online) {
                    onFailure.onConsentInfoUpdateFailure(new FormError(FormError.INTERNET_ERROR, "No network connection"));
                    return;
                }
                // Unlike the real service, which can report NOT_REQUIRED depending on the user's
                // region, this stub turns any status other than OBTAINED into REQUIRED on each
                // successful update, whatever the parameters.
                if (getConsentStatus() != ConsentStatus.OBTAINED) {
                    setStatus(ConsentStatus.REQUIRED);
                }
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public boolean isConsentFormAvailable() {
            return getConsentStatus() == ConsentStatus.REQUIRED;
        }

        @Override
        public int getConsentStatus() {
            return prefs.getInt("status", ConsentStatus.UNKNOWN);
        }
    }
}
