/*
 * Exercises the Menu tab through the real UI: signing in through the sign-in form, the signed-in
 * profile and its editable bio, and logout. It also covers the rate-us link with and without a
 * store app, the privacy and terms pages, and hiding the keyboard on a touch outside the field.
 * Every test starts from AppHost.reset. launchLoggedIn sets up an earlier sign-in by storing user
 * details and signing in before launch.
 */
package com.tellerel.captiongenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.tellerel.captiongenerator.ui.menu.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.reset();
    }

    private static MainActivity openMenu() {
        // Reaches the activity that GlobalState currently records rather than a held reference.
        // After the sign-in result, that is the activity showing the updated menu.
        MainActivity activity = GlobalState.getInstance().getMainActivity();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_menu);
        // Lets the fragment transaction for the newly selected tab run.
        AppHost.idle();
        return activity;
    }

    /** A user who signed in earlier: the stored details and a current Firebase user. */
    private MainActivity launchLoggedIn() {
        // Stored details and a current Firebase user both exist before launch, so the menu starts
        // in its signed-in layout.
        UserDataUtil.setUserData(context, "ann@example.com", "uid-ann", "Ann Lee");
        FirebaseAuth.getInstance().signInAnonymously();
        AppHost.launch();
        return openMenu();
    }

    @Test
    public void loginThroughTheSignInFormShowsTheLoggedInMenu() {
        AppHost.launch();
        MainActivity activity = openMenu();
        // The button starts the sign-in form for a result; the form is then built by hand from
        // that request's intent.
        activity.findViewById(R.id.loginButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SignInActivity form = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        // The form's fields sit in the first child of the content root: child 1 takes the email,
        // child 2 the name, and child 3 submits.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(1)).setText("bo@example.com");
        ((EditText) fields.getChildAt(2)).setText("Bo Smith");
        fields.getChildAt(3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Hands the form's result back to the waiting activity, as returning from the form would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppHost.idle();

        assertEquals("bo@example.com", UserDataUtil.getUserEmail(context));
        assertEquals("Bo Smith", UserDataUtil.getUserName(context));
        MainActivity recreated = openMenu();
        assertEquals("Bo Smith", ((TextView) recreated.findViewById(R.id.user_profile_name)).getText().toString());
        assertEquals("bo@example.com", ((TextView) recreated.findViewById(R.id.email_id)).getText().toString());
        // MenuFragment's static uid ends up equal to the id that the login stored.
        assertEquals(UserDataUtil.getUserId(context), MenuFragment.getUid());
    }

    @Test
    public void loggedInMenuShowsTheUserAndStoresTheEditedBio() {
        // A phone used by touch: a field gets focus only when tapped, and keeps it until told.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity activity = launchLoggedIn();
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.full_name)).getText().toString());
        assertEquals("ann@example.com", ((TextView) activity.findViewById(R.id.email_id)).getText().toString());
        EditText bio = activity.findViewById(R.id.user_profile_short_bio);
        assertEquals(UserDataUtil.DEFAULT_BIO, bio.getText().toString());
        // Typing in the bio stores it at once, with no separate save step.
        bio.requestFocus();
        bio.setText("Coffee and captions");
        assertEquals("Coffee and captions", UserDataUtil.getUserBio(context));
        // The tapped field keeps the focus, so typing goes on in it.
        assertTrue(bio.hasFocus());
    }

    @Test
    public void logoutShowsTheLoggedOutMenu() {
        MainActivity activity = launchLoggedIn();
        activity.findViewById(R.id.logoutButton).performClick();
        AppHost.idle();
        assertTrue(ShadowToast.showedToast("You've successfully logged out"));
        // Logout leaves the stored email empty, and reopening the menu shows the login button
        // again.
        assertEquals("", UserDataUtil.getUserEmail(context));
        assertNotNull(openMenu().findViewById(R.id.loginButton));
    }

    @Test
    public void rateUsOpensTheStoreOrSaysNoAppCanHandleIt() {
        MainActivity activity = launchLoggedIn();
        // Nothing resolves the store intent yet, so the click shows a toast instead of starting
        // anything.
        activity.findViewById(R.id.rate_us).performClick();
        assertTrue(ShadowToast.showedToast("No app available to handle this action"));

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Registers an activity for the market intent, so the second click starts it with the same
        // data Uri.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(market, store);
        activity.findViewById(R.id.rate_us).performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void optionsMenuOpensPrivacyPolicyAndTermsInTheWebView() {
        AppHost.launch();
        MainActivity activity = openMenu();
        for (int item : new int[]{R.id.privacyPolicy, R.id.tos}) {
            // Each item starts WebViewActivity with a URL extra; building that activity from the
            // intent checks which page it actually loads.
            assertTrue(shadowOf(activity).clickMenuItem(item));
            Intent page = shadowOf(activity).getNextStartedActivity();
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            // The WebView is the only child of the content root, because WebViewActivity sets it
            // as the whole content view.
            WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(page.getStringExtra("URL"), shadowOf(view).getLastLoadedUrl());
            assertTrue(page.getStringExtra("URL").contains(item == R.id.tos ? "terms" : "privacy"));
        }
    }

    @Test
    public void touchOutsideAFocusedFieldHidesTheKeyboard() {
        MainActivity activity = launchLoggedIn();
        EditText bio = activity.findViewById(R.id.user_profile_short_bio);
        bio.requestFocus();
        // Robolectric's Activity.getCurrentFocus reads what the test sets, not the window.
        shadowOf(activity).setCurrentFocus(bio);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard first, so that the touch has something to hide.
        keyboard.showSoftInput(bio, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        long now = SystemClock.uptimeMillis();
        View nav = activity.findViewById(R.id.nav_view);
        int[] at = new int[2];
        nav.getLocationOnScreen(at);
        // A press 5 px inside the navigation bar's top-left corner on screen, outside the bio
        // field, must hide the keyboard.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
