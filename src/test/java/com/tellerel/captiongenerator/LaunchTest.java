/*
 * Drives start-up through AppHost and checks what a user meets: the splash handing over to
 * MainActivity, anonymous sign-in with four tabs, and a permission request on the first run only.
 * It also checks the offline toasts, the stored consent status, the notification topic, and home
 * images that download only for a newer version. Each test starts from AppHost.reset. storageWith
 * points the stubs.data property at a temporary folder, and tearDown clears that property.
 */
package com.tellerel.captiongenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void splashOpensMainActivityAndFinishes() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash's next intent is read from its shadow; MainActivity is not actually started
        // here.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signsInAnonymouslyThenShowsTheFourTabs() {
        MainActivity activity = AppHost.launch().get();
        // launch idles the main looper, so the anonymous sign-in has completed by this point.
        assertNotNull(activity.getFirebaseAuth().getCurrentUser().getUid());
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(4, nav.getMenu().size());
        assertEquals("Home", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
    }

    @Test
    public void asksForPermissionsOnTheFirstRunOnly() {
        MainActivity first = AppHost.launch().get();
        // Both launches share the app's stored preferences within the test. The first launch
        // records that the first run is over, so the second requests nothing.
        assertEquals(1, shadowOf(first).getLastRequestedPermission().requestCode);
        assertFalse(MainActivity.isFirstRun(context));
        MainActivity second = AppHost.launch().get();
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void offlineShowsNoInternetTheSignInAndConsentErrorsAndStillTheTabs() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Undoes the connection that reset set up: the default network is inactive and there is no
        // active network info.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = AppHost.launch().get();
        // "No Internet" from MainActivity and from HomeFragment, the sign-in error, the consent error.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("No Internet"));
        assertTrue(ShadowToast.showedToast("An error occurred. Please try again after sometime."));
        assertNull(activity.getFirebaseAuth().getCurrentUser());
        assertNotNull(activity.findViewById(R.id.nav_view));

        // An activity gone before its callbacks run: its "No Internet" and consent error show, its
        // failed sign-in is dropped.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).create();
        // Destroying before idling makes the queued callbacks arrive for a destroyed activity.
        // That adds two toasts, so 4 + 2 = 6, and no sign-in toast.
        rotated.destroy();
        AppHost.idle();
        assertEquals(6, ShadowToast.shownToastCount());
    }

    @Test
    public void consentFormIsShownOnceUntilConsentIsObtained() {
        AppHost.launch();
        // After a launch while online, the status stored under ump_consent is 3, and no "No
        // Internet" toast appears.
        assertEquals(3, context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE).getInt("status", 0));
        assertFalse(ShadowToast.showedToast("No Internet"));
    }

    @Test
    public void subscribesToTheNotificationTopic() {
        AppHost.launch();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("notification"));
    }

    /** A storage folder holding home_images/NAME.jpeg, named by the stubs.data setting. */
    private static void storageWith(String name) throws Exception {
        // The temporary folder is new, so mkdirs has to create the path and returns true.
        File data = Files.createTempDirectory("stubs").toFile();
        File images = new File(data, "storage/home_images");
        assertTrue(images.mkdirs());
        // The sample image is read from a path relative to the working directory.
        Files.copy(new File("stubs/data/storage/home_images/home_img1.jpeg").toPath(), new File(images, name + ".jpeg").toPath());
        System.setProperty("stubs.data", data.getPath());
    }

    @After
    public void tearDown() {
        // Clears the folder setting so that the next test does not use storageWith's folder.
        System.clearProperty("stubs.data");
    }

    @Test
    public void newerImagesVersionDownloadsEveryHomeImage() throws Exception {
        storageWith("home_img3");
        // Version 100 is above the stored prev_ts, so every home image downloads. home_img3.jpeg
        // is saved as home_img3, and prev_ts becomes 100.
        AppHost.put("images_last_updated", "version", "curr_ts", 100);
        AppHost.launch();
        File saved = new File(context.getFilesDir(), "home_img3");
        assertTrue(AppHost.idleUntil(saved::exists));
        assertEquals(100, context.getSharedPreferences("image_versions", Context.MODE_PRIVATE).getLong("prev_ts", 0));
    }

    @Test
    public void imagesAreDownloadedOnlyWhenTheVersionIsNewer() throws Exception {
        storageWith("beach.shore");
        // A stored 50 against a current 50 is not newer, so nothing is saved, and idleUntil gives
        // up after its 200 rounds and returns false.
        context.getSharedPreferences("image_versions", Context.MODE_PRIVATE).edit().putLong("prev_ts", 50).commit();
        AppHost.put("images_last_updated", "version", "curr_ts", 50);
        ImageVersionManager manager = new ImageVersionManager(context);
        manager.checkForUpdatesAndDownloadImages();
        // beach.shore.jpeg is saved as beach.shore, which shows that only the last extension is
        // dropped.
        File saved = new File(context.getFilesDir(), "beach.shore");
        assertFalse(AppHost.idleUntil(saved::exists));

        // The same manager, now with 51 above the stored 50, downloads the image and stores 51.
        AppHost.put("images_last_updated", "version", "curr_ts", 51);
        manager.checkForUpdatesAndDownloadImages();
        assertTrue(AppHost.idleUntil(saved::exists));
        assertEquals(51, context.getSharedPreferences("image_versions", Context.MODE_PRIVATE).getLong("prev_ts", 0));
    }
}
