package com.tellerel.captiongenerator;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.tellerel.captiongenerator.ui.menu.MenuFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part, as Android does it: providers started, activities built, main looper idled. */
public final class AppHost {
    private static boolean providersStarted;

    private AppHost() {
    }

    /** Empties the stand-ins' process-wide state that earlier tests left, as a new process would. */
    public static void reset() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        for (String collection : new String[]{"Captions", "Tags", "Likes", "Favourites", "searches", "images_last_updated"}) {
            // getResult does not wait; Task.getResult throws IllegalStateException if the task has
            // not completed.
            db.collection(collection).get().getResult().forEach(doc -> db.collection(collection).document(doc.getId()).delete());
        }
        // Each test starts logged out, with MenuFragment's static user details cleared as well.
        FirebaseAuth.getInstance().signOut();
        MenuFragment.setUid(null);
        MenuFragment.setUserEmail(null);
        // Each test starts online; offline tests change the network after reset.
        online();
        // Home needs at least one caption: with none at all, Util.populateData fails on an empty list.
        put("Captions", "general", "caption", "General caption", "tags", Arrays.asList("general"), "type", "general");
    }

    /** A connected device: the default network has validated internet access. */
    public static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only the capabilities added above are present on the active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /**
     * Fields alternate name and value: put("c", "id", "a", 1, "b", 2) stores {a=1, b=2}. An odd
     * count throws ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
     */
    public static void put(String collection, String id, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], fields[i + 1]);
        // set replaces any document already stored under this id.
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
    }

    /** Starts the manifest's provider, then the launcher, and follows it to MainActivity. */
    public static ActivityController<MainActivity> launch() {
        if (!providersStarted) {
            // Android starts a process's providers once; this sandbox's statics live as long.
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.tellerel.captiongenerator.mlkitinitprovider");
            providersStarted = true;
        }
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // MainActivity is built from the intent the splash started, so any extras it put there
        // reach it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs the work MainActivity posted during setup before the caller looks at it.
        idle();
        return main;
    }

    /** The caption list that a screen shows, once its adapter is set. */
    public static RecyclerView list(MainActivity activity, int id) throws InterruptedException {
        // Waits for the adapter, not just the view, because the view can exist before it has an
        // adapter.
        idleUntil(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null;
        });
        return activity.findViewById(id);
    }

    public static ArrayList<Caption> captions(MainActivity activity) throws InterruptedException {
        // Throws ClassCastException if this list's adapter is not a RecyclerViewAdapter.
        return ((RecyclerViewAdapter) list(activity, R.id.recyclerView).getAdapter()).mItemList;
    }

    /** Puts a picture in the gallery, as a camera app does, and returns its Uri. */
    public static Uri galleryPicture(ContentResolver resolver, Bitmap picture) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Written through the resolver, so a later read of this Uri decodes this same picture.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /** Picks an item of the latest list dialog, as a tap does. */
    public static void chooseInDialog(int item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView with a null convertView builds a fresh row; the position also serves as the item
        // id.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    /** Pulls a SwipeRefreshLayout down, as a swipe does, and lets its delayed work run. */
    public static void pullToRefresh(SwipeRefreshLayout refresh) throws ReflectiveOperationException {
        // The listener has no getter, so reflection reads the private field, and the name must
        // match the SwipeRefreshLayout in use.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Sets the spinner first, as a real pull does, before the listener runs.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Advances the main looper clock by 1.6 s, so callbacks posted with up to that delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, letting background work (downloads) run. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 100 ms looper time and 20 ms real sleep: at most 20 s of looper time and
        // about 4 s of real time before it returns false.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads time; advancing the looper clock does not
            // move them.
            Thread.sleep(20);
        }
        return false;
    }
}
