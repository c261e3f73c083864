/*
 * Opens the Favourites tab for one signed-in user and checks the list: only that user's
 * favourites, newest first, quoted, with like counts, ad slots and a closing "End" row. It also
 * checks search filtering, pull-to-refresh, and the polaroid flow that puts a picked image on a
 * caption and saves it to the gallery.
 */
package com.tellerel.captiongenerator.ui.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tellerel.captiongenerator.AppHost;
import com.tellerel.captiongenerator.Caption;
import com.tellerel.captiongenerator.MainActivity;
import com.tellerel.captiongenerator.R;
import com.tellerel.captiongenerator.Util;
import com.tellerel.captiongenerator.ui.menu.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        AppHost.reset();
        // The view model's map is a singleton that outlives each test, so it is emptied before the
        // next launch.
        FavouritesViewModel.getInstance().captionsMap.clear();
    }

    /** Signs in as u1 with favourites "Fav 1" (oldest) to "Fav n" (newest), and opens the tab. */
    private List<Caption> openFavourites(int n) throws Exception {
        for (int i = 1; i <= n; i++) {
            // Favourite i has timestamp 1000 + i and like count i, so Fav n is the newest and has
            // n likes. u2's entry must not appear.
            AppHost.put("Favourites", "f" + i, "uid", "u1", "caption", "Fav " + i, "ts", 1000 + i);
            AppHost.put("Likes", "Fav " + i, "count", i);
        }
        AppHost.put("Favourites", "other", "uid", "u2", "caption", "Not mine", "ts", 5000);
        // Sets the signed-in user directly, so the tab loads u1's favourites.
        MenuFragment.setUid("u1");
        MenuFragment.setUserEmail("a@b.c");
        activity = AppHost.launch().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_favourites);
        AppHost.list(activity, R.id.recyclerViewFavourites);
        return FavouritesFragment.getInstance().allCaptions;
    }

    private static List<String> texts(List<Caption> captions) {
        List<String> texts = new ArrayList<>();
        // Ad slots are null entries and stay null in the result.
        for (Caption caption : captions) texts.add(caption == null ? null : caption.getText());
        return texts;
    }

    @Test
    public void listsTheUsersFavouritesNewestFirstWithLikesAdSlotsAndEnd() throws Exception {
        List<Caption> list = openFavourites(17);
        List<String> texts = texts(list);
        // 17 favourites plus two ad slots and "End" give 20 entries: captions at 0 to 7, a slot at
        // 8, captions at 9 to 15, a slot at 16, captions at 17 and 18, and "End" at 19.
        assertEquals(20, texts.size());
        assertNull(texts.get(8));
        assertNull(texts.get(16));
        assertEquals("\"End\"", texts.get(19));
        int expected = 17;
        for (Caption caption : list) {
            if (caption == null || caption.getText().equals("\"End\"")) continue;
            assertEquals("\"Fav " + expected + "\"", caption.getText());
            assertEquals(expected, caption.getFavouriteCount());
            assertTrue(caption.isFavourite());
            expected--;
        }
        // Reaching 0 means all 17 were seen, in descending order, and nothing from u2 was listed.
        assertEquals(0, expected);
    }

    @Test
    public void typingFiltersIgnoringCaseAndSpacesAndClearingReloads() throws Exception {
        List<Caption> list = openFavourites(12);
        SearchView search = activity.findViewById(R.id.searchFavourites);
        // Case and surrounding spaces are ignored, so the query matches Fav 12, 11, 10 and 1, and
        // the filtered list has no ad slot or End row.
        search.setQuery("  FAV 1 ", false);
        // 12 favourites, one ad slot at 8 and End give 14, so a size under 14 shows that the
        // filter has run.
        AppHost.idleUntil(() -> FavouritesFragment.getInstance().allCaptions.size() < 14);
        assertEquals(List.of("\"Fav 12\"", "\"Fav 11\"", "\"Fav 10\"", "\"Fav 1\""), texts(FavouritesFragment.getInstance().allCaptions));
        search.setQuery("", false);
        AppHost.idleUntil(() -> FavouritesFragment.getInstance().allCaptions.size() == 14);
        assertEquals(14, FavouritesFragment.getInstance().allCaptions.size());
    }

    @Test
    public void swipeToRefreshRebindsAndStops() throws Exception {
        openFavourites(3);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.favouriteRefreshContainer);
        AppHost.pullToRefresh(refresh);
        assertFalse(refresh.isRefreshing());
        // Three captions and End give 4 rows; three captions are too few for an ad slot.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recyclerViewFavourites)).getAdapter().getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void polaroidTakesAPickedImageAndSavesWithAGreyBorder() throws Exception {
        openFavourites(2);
        // Each dialog is answered with its first item. After the second, the fragment starts an
        // activity for a result, and that result carries the gallery picture's Uri.
        activity.findViewById(R.id.polaroid_image_button).performClick();
        AppHost.chooseInDialog(0);
        RecyclerView list = activity.findViewById(R.id.recyclerViewFavourites);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        row.itemView.findViewById(R.id.polaroidAddImage).performClick();
        AppHost.chooseInDialog(0);
        ContentResolver resolver = activity.getContentResolver();
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A 40 by 30 red picture is put in the gallery, and its Uri becomes the result data.
        Uri picked = AppHost.galleryPicture(resolver, red);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.idle();
        assertEquals(picked, FavouritesFragment.getInstance().getSelectedImage());
        // The picked Uri is kept on the fragment, while the first caption's isPolaroidImage stays
        // false.
        assertFalse(FavouritesFragment.getInstance().allCaptions.get(0).isPolaroidImage());

        // The row is fetched again, since the list may have rebound it after the result.
        row = list.findViewHolderForAdapterPosition(0);
        row.itemView.findViewById(R.id.polaroidSave).performClick();
        assertTrue(ShadowToast.showedToast("Image saved in gallery"));
        Bitmap saved = null;
        try (Cursor rows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (rows.moveToNext()) {
                String path = rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
                // Only rows under DCIM/ followed by Util.IMAGES_FOLDER_NAME count, and the last
                // such row is the one decoded.
                if (path != null && path.startsWith("DCIM/" + Util.IMAGES_FOLDER_NAME)) {
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
                    saved = BitmapFactory.decodeStream(resolver.openInputStream(uri));
                }
            }
        }
        View card = row.itemView.findViewById(R.id.polaroidCard);
        // The saved image is 2 pixels wider than the card and has a grey top-left pixel: a grey
        // border drawn around the card.
        assertEquals(card.getWidth() + 2, saved.getWidth());
        assertEquals(Color.GRAY, saved.getPixel(0, 0));
    }
}
