package com.tellerel.captiongenerator;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tellerel.captiongenerator.ui.menu.MenuFragment;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    private static final String PREFERENCE_FILE_KEY = "com.tellerel.captiongenerator.PERMISSION_KEY";
    private static final String FIRST_RUN = "first_run";
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Filled once in the static block depending on the running API level.
     */
    private static String[] PERMISSIONS;

    static {
        // POST_NOTIFICATIONS is only requested on Android 13 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API level 33
            PERMISSIONS = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    FirebaseUser currentUser;
    private AuthenticationManager authManager;
    private FirebaseAuth mAuth;

    // Methods to access FirebaseAuth instance
    public FirebaseAuth getFirebaseAuth() {
        return mAuth;
    }

    @Override
    public void onStart() {
        super.onStart();
        // currentUser is set in onCreate, which runs before onStart, so this reflects the user
        // from before the anonymous sign-in finishes.
        if (currentUser != null) {
            String userEmail = UserDataUtil.getUserEmail(MainActivity.this);
            String uid = UserDataUtil.getUserId(MainActivity.this);

            // The email is passed on only together with a nonempty uid.
            if (uid != null && !uid.isEmpty()) {
                MenuFragment.setUserEmail(userEmail);
                MenuFragment.setUid(uid);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first so later callbacks and error toasts can reach this activity through
        // GlobalState.
        GlobalState.getInstance().setMainActivity(this);

        // Initialize the AuthenticationManager to handle user authentication
        authManager = new AuthenticationManager();

        // Initialize the FirebaseAuth instance from AuthenticationManager
        mAuth = authManager.getFirebaseAuth();

        // Get the current logged-in user from AuthenticationManager
        currentUser = authManager.getCurrentUser();

        // Sign in anonymously to get a unique user ID
        signInAnonymously();

        // Check and request permissions if necessary
        requestPermissionsIfNeeded(MainActivity.this);

        // Initialize the ConsentManager for user consent handling
        ConsentManager consentManager = new ConsentManager(this);

        // Check the internet connection and show a message if offline
        InternetConnectionChecker checker = new InternetConnectionChecker(this);
        checker.checkInternetConnection();

        // Get user consent for data collection
        consentManager.getConsent();

        configureStrictMode();

        // Subscribe to Firebase Cloud Messaging (FCM) notifications
        subscribeToNotifications();

        // Check for updates in home images
        checkForHomeImagesUpdates();
    }

    // The activity reference is cleared when the activity is destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalState.getInstance().setMainActivity(null);
    }

    // Check for home images updates using ImageVersionManager
    public void checkForHomeImagesUpdates() {
        // Application context is used so the async work does not hold this activity.
        ImageVersionManager imageVersionManager = new ImageVersionManager(getApplicationContext());
        imageVersionManager.checkForUpdatesAndDownloadImages();
    }

    // Check if this is the first run of the application
    public static boolean isFirstRun(Context context) {
        // Returns true until requestPermissionsIfNeeded has stored false.
        return context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
                .getBoolean(FIRST_RUN, true);
    }

    // Subscribe to Firebase Cloud Messaging (FCM) notifications topic
    private void subscribeToNotifications() {
        FirebaseMessaging.getInstance().subscribeToTopic("notification");
    }

    // Request necessary permissions if not already granted
    private void requestPermissionsIfNeeded(Context context) {
        // Permissions are requested only on the first run; later launches never ask again even if
        // they were denied.
        if (isFirstRun(context)) {
            if (!hasPermissions(MainActivity.this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, PERMISSION_REQUEST_CODE);
            }

            SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
                // First run is marked done right after the request is issued, whatever the user
                // answers.
                editor.putBoolean(FIRST_RUN, false);
            editor.apply();
        }
    }

    // Check if the specified permissions are granted
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Throws on null input, so the null check below always passes.
        Objects.requireNonNull(context);
        Objects.requireNonNull(permissions);
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // Returns false at the first permission not granted; an empty array returns true.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Results for this request are only passed to the superclass; nothing here acts on
            // grants or denials.
            case PERMISSION_REQUEST_CODE:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    // Sign in anonymously using AuthenticationManager
    private void signInAnonymously() {
        authManager.signInAnonymously(task -> {
            // An activity destroyed meanwhile, e.g. by rotation, shows nothing; its successor signs
            // in itself.
            if (isDestroyed()) return;
            if (task.isSuccessful()) {
                setupUI();
            } else {
                // The screens are still shown, signed out.
                Toast.makeText(MainActivity.this, "An error occurred. " +
                        "Please try again after sometime.", Toast.LENGTH_LONG).show();
                setupUI();
            }
        });
    }

    // Set up the user interface
    private void setupUI() {
        // Replaces the whole view hierarchy, so this must run once, when sign-in completes.
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.nav_view);

        // Get NavController to handle navigation
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // Connect BottomNavigationView with NavController
        NavigationUI.setupWithNavController(navView, navController);
    }

    /* Here's the code for the on-screen keyboard, which disappears when you click outside the text input box */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Only when an EditText has focus does a touch outside it hide the keyboard.
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen-based, matching the global visible rect.
                if (!outRect.contains((int)ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touched view still gets it.
        return super.dispatchTouchEvent( ev );
    }

    // No strict mode policies are set
    private void configureStrictMode() {
    }
}
