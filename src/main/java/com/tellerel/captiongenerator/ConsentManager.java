/*
 * Runs the User Messaging Platform consent flow for the main activity. getConsent refreshes the
 * consent information and, when a form exists, hands off to loadForm, which shows the form only
 * while consent is required and loads it again after each dismissal that leaves consent
 * unobtained. The ConsentInformation field is set in getConsent and read by every later callback,
 * so loadForm depends on getConsent having run first. Each failure is logged under the UMP tag and
 * reported to the user with a long toast.
 */
package com.tellerel.captiongenerator;

import android.util.Log;
import android.widget.Toast;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
    private final MainActivity activity;
    /**
     * Null until getConsent runs.
     */
    private ConsentInformation consentInformation;

    public ConsentManager(MainActivity activity) {
        this.activity = activity;
    }

    public void getConsent() {
        // Requests are sent marked as not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // Without an available form there is nothing to show, so the flow ends
                        // here.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm(activity);
                        }
                    }
                }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.e("UMP", "Consent info update failed. " +
                                "Error code: " + formError.getErrorCode() +
                                ", Error message: " + formError.getMessage());
                        // The toast uses the activity asking, which stays a valid context after
                        // it is destroyed.
                        Toast.makeText(activity,
                                "An error occurred. Please try again after sometime.",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void loadForm(MainActivity activity) {
        UserMessagingPlatform.loadConsentForm(activity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                // A loaded form is only shown when consent is still required; for any other status
                // it is dropped.
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            // Dismissing without giving consent starts another load, so the form
                            // keeps returning until the status becomes OBTAINED or a reload finds
                            // it no longer REQUIRED.
                            if (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED) {
                                loadForm(activity);
                            }
                        }
                    });
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                Log.e("UMP", "Consent info update failed. " +
                        "Error code: " + formError.getErrorCode() +
                        ", Error message: " + formError.getMessage());
                Toast.makeText(GlobalState.getInstance().getMainActivity(),
                        "An error occurred. Please try again after sometime.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
