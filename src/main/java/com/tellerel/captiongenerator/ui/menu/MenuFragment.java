/*
 * Shows the account menu in one of two layouts, chosen each time the view is created: a signed-in
 * profile with an editable bio, a logout button and a store-rating link, or a signed-out screen
 * whose button starts the FirebaseUI Google sign-in flow. The sign-in result returns through an
 * activity-result launcher registered in onCreateView. It is turned into a Google or Facebook
 * credential, linked to the current Firebase user when that provider is not linked yet, and saved
 * through UserDataUtil. Login and logout both end by recreating the main activity, which rebuilds
 * this fragment so the other layout is picked.
 */
package com.tellerel.captiongenerator.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.tellerel.captiongenerator.GlobalState;
import com.tellerel.captiongenerator.MainActivity;
import com.tellerel.captiongenerator.R;
import com.tellerel.captiongenerator.UserDataUtil;
import com.tellerel.captiongenerator.WebViewActivity;

import java.util.Collections;
import java.util.List;

public class MenuFragment extends Fragment {
    private static final String TAG = "ContentValues";
    /**
     * Static, so these values belong to the class rather than one fragment and can be read without
     * an instance; onCreateView reads the email to pick the layout, and logout sets email and uid
     * back to null.
     */
    private static String userEmail;
    private static String userName;
    private static String uid;
    /**
     * Taken from the inflated view in onCreateView, so it is null until then; UserDataUtil calls
     * and displayWebView depend on it.
     */
    private Context context = null;
    private FirebaseAuth mAuth;
    /**
     * Snapshot of the Firebase user, null when signed out; it is reread in onCreateView and
     * onStart and replaced after a successful account link.
     */
    private FirebaseUser currentUser;
    private ActivityResultLauncher<Intent> launcher;
    private View view;

    public MenuFragment() {
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static void setUserEmail(String userEmail) {
        MenuFragment.userEmail = userEmail;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        MenuFragment.userName = userName;
    }

    public static String getUid() {
        return uid;
    }

    public static void setUid(String uid) {
        MenuFragment.uid = uid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) requireActivity();
        mAuth = activity.getFirebaseAuth();
        currentUser = mAuth.getCurrentUser();

        // Both a Firebase user and a non-blank static email are needed for the signed-in layout; a
        // Firebase user whose static email is null or only spaces still gets the signed-out
        // layout.
        if (currentUser != null && getUserEmail() != null && !getUserEmail().trim().isEmpty()) {
            view = inflater.inflate(R.layout.fragment_menu_logged_in, container,
                    false);
            context = view.getContext();
            createLoggedInView();
        } else {
            view = inflater.inflate(R.layout.fragment_menu, container, false);
            context = view.getContext();
            createLoggedOutView();
        }

        // Registered during view creation, which comes before onStart, as the Activity Result API
        // requires; only RESULT_OK with a non-null Intent reaches handleSignInResult, so a
        // cancelled sign-in changes nothing.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {

                    // Check the result code and data
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // Handle the sign in result here
                            handleSignInResult(data);
                        }
                    }
                });

        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are not called for
        // this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Content of the menu changes based on logged in status
     * This sets the content if user is logged in
     */
    private void createLoggedInView() {
        TextView name = view.findViewById(R.id.user_profile_name);
        TextView full_name = view.findViewById(R.id.full_name);
        TextView email = view.findViewById(R.id.email_id);
        EditText short_bio = view.findViewById(R.id.user_profile_short_bio);
        Button logoutButton = view.findViewById(R.id.logoutButton);


        // Name, email and bio shown here come from the values stored through UserDataUtil, not
        // from currentUser.
        String user_name = UserDataUtil.getUserName(context);
        name.setText(user_name);
        full_name.setText(user_name);
        email.setText(UserDataUtil.getUserEmail(context));
        String user_bio = UserDataUtil.getUserBio(context);
        // The placeholder is set as real text rather than as a hint, so it stays in the field if
        // the user starts editing.
        short_bio.setText(user_bio.isEmpty() ? "A short bio about yourself" : user_bio);
        short_bio.clearFocus();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // left empty because we don't need to handle anything before text is changed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // left empty because we don't need to handle anything while text is being changed
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves the whole current text on every change, so the stored bio always matches
                // the field.
                UserDataUtil.setUserBio(context, s.toString());
            }
        };
        // Added after the initial setText, so loading the stored bio or the placeholder does not
        // write it back; only later edits are saved.
        short_bio.addTextChangedListener(textWatcher);

        // Firebase is signed out and the stored data and static email and uid are cleared before
        // the activity is recreated, so the check in onCreateView then picks the signed-out
        // layout.
        logoutButton.setOnClickListener(view -> {
            mAuth.signOut();
            UserDataUtil.setUserData(getContext(), "", "", "");
            setUserEmail(null);
            setUid(null);

            // addOnCompleteListener fires whether the AuthUI sign-out succeeds or fails, so the
            // activity is recreated and the toast shown in both cases.
            AuthUI.getInstance()
                    .signOut(GlobalState.getInstance().getMainActivity())
                    .addOnCompleteListener(task -> {
                        goToMainActivity();
                        Toast.makeText(GlobalState.getInstance().getMainActivity(), "You've successfully logged out", Toast.LENGTH_SHORT).show();
                    });

        });

        TextView rate_us = view.findViewById(R.id.rate_us);
        rate_us.setOnClickListener((view1) -> {
            // Builds a market URI from this app's package name so a store app can open its
            // listing.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + GlobalState.getInstance().getMainActivity().getPackageName()));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // resolveActivity returns null when no installed app handles the market scheme;
            // checking first shows a toast instead of letting startActivity throw
            // ActivityNotFoundException.
            if (goToMarket.resolveActivity(GlobalState.getInstance().getMainActivity().getPackageManager()) != null) {
                startActivity(goToMarket);
            } else {
                Toast.makeText(GlobalState.getInstance().getMainActivity(),
                        "No app available to handle this action", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Content of the menu changes based on logged in status
     * This sets the content if user is logged out
     */
    private void createLoggedOutView() {
        // Logged Out
        List<AuthUI.IdpConfig> providers = Collections.singletonList(
                new AuthUI.IdpConfig.GoogleBuilder().build()
        );

        // Only the Google provider is offered; the built intent goes through the launcher so its
        // result ends in handleSignInResult.
        Button loginButton = view.findViewById(R.id.loginButton);

        loginButton.setOnClickListener(eleView -> {
            Intent signInIntent = AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setAvailableProviders(providers)
                    .setLogo(R.drawable.icon)
                    .setTosAndPrivacyPolicyUrls(
                            "https://www.captionmaker.example/terms-of-use/",
                            "https://www.captionmaker.example/privacy-policy/")
                    .setIsSmartLockEnabled(false)
                    .build();
            launcher.launch(signInIntent);
        });

    }

    /**
     * Handle the sign in result of the user
     *
     * @param data An Intent
     */
    private void handleSignInResult(Intent data) {
        // The provider id in the response picks how the credential is built; when the response or
        // its user is null, or the provider is neither one, no branch runs and only the save and
        // recreate steps below happen.
        IdpResponse response = IdpResponse.fromResultIntent(data);
        AuthCredential credential = null;
        // Facebook credentials are built from the SDK's current access token rather than from the
        // sign-in response.
        if (response != null && response.getUser() != null && response.getUser().getProviderId().equals(FacebookAuthProvider.PROVIDER_ID)) {
            try {
                //facebook auth success
                String accessToken = AccessToken.getCurrentAccessToken().toString();
                Log.d(TAG, "accessToken received");

                credential = FacebookAuthProvider.getCredential(accessToken);
                setUserEmail(currentUser.getEmail());
                setUserName(currentUser.getDisplayName());
                linkAnonymousAccount(credential);

            } catch (Exception e) {
                e.printStackTrace();
                // A failure here only shows a toast; the stored-data update and recreation below
                // still run.
                Toast.makeText(GlobalState.getInstance().getMainActivity(), "Authentication failed. Please try again after sometime.", Toast.LENGTH_LONG).show();
            }
        } else if (response != null && response.getUser() != null && response.getUser().getProviderId().equals(GoogleAuthProvider.PROVIDER_ID)) {
            try {
                // The Google ID token that the sign-in screen received.
                String accessToken = response.getIdpToken();
                Log.d(TAG, "accessToken received");
                credential = GoogleAuthProvider
                        .getCredential(accessToken, null);
                setUserEmail(currentUser.getEmail());
                setUserName(currentUser.getDisplayName());
                linkAnonymousAccount(credential);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(GlobalState.getInstance().getMainActivity(), "Authentication failed. Please try again after sometime.", Toast.LENGTH_LONG).show();
            }
        }

        // linkAnonymousAccount completes asynchronously, so these values come from currentUser as
        // it was before the link finishes.
        UserDataUtil.setUserData(getContext(), currentUser.getEmail(), currentUser.getUid(), currentUser.getDisplayName());

        goToMainActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Options come from the login_menu resource; the two handled ids open the policy and terms
        // pages.
        inflater.inflate(R.menu.login_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true for every item, so even ids not matched here count as handled.
        if (id == R.id.privacyPolicy) {
            displayWebView("https://www.captionmaker.example/privacy-policy/");
        } else if (id == R.id.tos) {
            displayWebView("https://www.captionmaker.example/terms-of-use/");
        }
        return true;
    }

    void displayWebView(String url) {
        // WebViewActivity receives the page address under the "URL" extra; it is started from the
        // view's context.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("URL", url);
        context.startActivity(intent);
    }

    /**
     * Link the current account with the credential provided by the user
     *
     * @param credential AuthCredential
     */
    private void linkAnonymousAccount(AuthCredential credential) {
        // Links only when none of the user's provider entries has the credential's provider id, so
        // a user who already has Google linked skips the call and only logs.
        if (!currentUser.getProviderData().stream().anyMatch(userInfo -> userInfo.getProviderId().equals(credential.getProvider()))) {
            currentUser.linkWithCredential(credential)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "linkWithCredential:success");
                            // On success the field is replaced by the user from the link result,
                            // so later reads see the added provider.
                            currentUser = task.getResult().getUser();
                        } else {
                            Log.w(TAG, "linkWithCredential:failure", task.getException());
                            Toast.makeText(GlobalState.getInstance().getMainActivity(), "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            Log.d(TAG, "Credential is already linked.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh the signed-in user (null if signed out)
        currentUser = mAuth.getCurrentUser();
    }

    private void goToMainActivity() {
        // Recreating the main activity destroys and rebuilds its fragments, so onCreateView runs
        // again and chooses the layout from the new sign-in state.
        GlobalState.getInstance().getMainActivity().recreate();
    }
}
