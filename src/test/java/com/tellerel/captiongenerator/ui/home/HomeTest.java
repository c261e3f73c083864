/*
 * Robolectric tests that drive MainActivity's home screen through the AppHost helpers. setUp
 * writes eight grey PNGs named home_img0 to home_img7 into the app's files directory. Most tests
 * then seed collections such as Captions, Likes and Favourites with AppHost.put before launching,
 * because the first page of captions is read straight after launch. They then inspect the
 * adapter's caption list, bound rows, toasts, the clipboard or started intents, after draining
 * asynchronous work with AppHost.idle or idleUntil. Sign-in state is set through MenuFragment's
 * static setters before launch.
 */
package com.tellerel.captiongenerator.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tellerel.captiongenerator.AppHost;
import com.tellerel.captiongenerator.Caption;
import com.tellerel.captiongenerator.MainActivity;
import com.tellerel.captiongenerator.R;
import com.tellerel.captiongenerator.ui.menu.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Called before anything is seeded, so each test builds on the same starting state.
        AppHost.reset();
        // Grey home images, as finished downloads leave them, so Home's picture labels "Monochrome".
        Bitmap grey = picture(Color.GRAY, Color.GRAY);
        // Eight files, home_img0 to home_img7, so each home image file the screen can load is
        // grey.
        for (int i = 0; i < 8; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "home_img" + i))) {
                // PNG is lossless and ignores the quality of 100, so the decoded pixels stay
                // exactly Color.GRAY.
                grey.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** A 640x480 picture: its top third one colour, the rest another. */
    private static Bitmap picture(int top, int rest) {
        // 640 * 480 = 307200 ARGB ints in row-major order.
        int[] pixels = new int[640 * 480];
        Arrays.fill(pixels, rest);
        // Overwrites the first 640 * 160 = 102400 entries, rows 0 to 159, the top third of 480
        // rows; picture(RED, YELLOW) has red at (0, 0) and yellow at (0, 479).
        Arrays.fill(pixels, 0, 640 * 160, top);
        return Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
    }

    /**
     * Seeds documents m0 to m(count-1) whose tag and type are "monochrome", the label the grey
     * home image gets, so they are among the launched screen's captions.
     */
    private static void monochromeCaptions(int count) {
        for (int i = 0; i < count; i++) {
            AppHost.put("Captions", "m" + i, "caption", "Mono " + i, "tags", Collections.singletonList("monochrome"), "type", "monochrome");
        }
    }

    private static List<String> texts(List<Caption> captions) {
        // Nulls are kept rather than skipped, so the result keeps the size and positions of the
        // caption list; one test waits for a non-null last entry.
        return captions.stream().map(c -> c == null ? null : c.getText()).collect(Collectors.toList());
    }

    private static RecyclerView.ViewHolder row(MainActivity activity, int position) throws Exception {
        RecyclerView list = AppHost.list(activity, R.id.recyclerView);
        // Scrolling and idling lay out and bind the row at that position;
        // findViewHolderForAdapterPosition gives null for a position with no bound view.
        list.scrollToPosition(position);
        AppHost.idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void labelsTheImageAndListsItsCaptionsWithFavouritesLikesAndAds() throws Exception {
        monochromeCaptions(12);
        for (int i = 0; i < 12; i++) {
            // Likes are keyed by the caption text without quotes, with count i + 1, so "Mono 0"
            // has 1 and "Mono 11" has 12.
            AppHost.put("Likes", "Mono " + i, "count", i + 1);
            // Only even i become favourites of u1: Mono 0, 2, 4, 6, 8 and 10.
            if (i % 2 == 0) AppHost.put("Favourites", "f" + i, "uid", "u1", "caption", "Mono " + i, "ts", i);
        }
        // Set before launch so u1's favourites are marked when the first page is bound.
        MenuFragment.setUid("u1");
        MainActivity activity = AppHost.launch().get();
        ArrayList<Caption> shown = AppHost.captions(activity);
        // Only a first page of ten of the twelve captions is loaded on launch.
        assertEquals(10, shown.size());
        for (Caption caption : shown) {
            // Strips every non-digit, so "\"Mono 11\"" gives 11; which ten of the twelve appear is
            // not assumed.
            int i = Integer.parseInt(caption.getText().replaceAll("\\D", ""));
            assertEquals("\"Mono " + i + "\"", caption.getText());
            // The favourite count shown comes from the Likes count, i + 1.
            assertEquals(i + 1, caption.getFavouriteCount());
            assertEquals(i % 2 == 0, caption.isFavourite());
        }
        // Adapter position 8 is bound as an ad view; the idle afterwards lets the ad load posted
        // to the main thread set its label before it is read.
        TemplateView ad = (TemplateView) row(activity, 8).itemView;
        AppHost.idle();
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void scrollingToTheEndAddsThePageWithGeneralCaptionsBeforeOneEnd() throws Exception {
        // 3 monochrome captions plus 12 tagged general below, all of which the grey image's query
        // finds.
        monochromeCaptions(3);
        for (int i = 0; i < 12; i++) {
            AppHost.put("Captions", "g" + i, "caption", "General " + i, "tags", Arrays.asList("general", "fun"), "type", "general");
        }
        MainActivity activity = AppHost.launch().get();
        ArrayList<Caption> shown = AppHost.captions(activity);
        assertEquals(10, shown.size());
        // Bringing row 9, the last of the first page, on screen is what makes the next page load.
        row(activity, 9);
        // Waits until the list has grown past ten and its last entry is no longer null.
        AppHost.idleUntil(() -> shown.size() > 10 && shown.get(shown.size() - 1) != null);
        List<String> texts = texts(shown);
        // 17 = the 15 captions put here, the "General caption" other tests find without putting
        // it, and one "End" last.
        assertEquals(17, texts.size());
        assertEquals("\"End\"", texts.get(16));
        // After two pages the end marker still appears once in the whole list.
        assertEquals(1, Collections.frequency(texts, "\"End\""));
        for (int i = 0; i < 3; i++) assertTrue(texts.contains("\"Mono " + i + "\""));
    }

    @Test
    public void topEightLabelsBecomeLowerCaseTagsAndNoLabelsQueryGeneralTags() throws Exception {
        MainActivity activity = AppHost.launch().get();
        Map<String, Float> predictions = new LinkedHashMap<>();
        for (int i = 1; i <= 10; i++) {
            // Confidences run from 0.99 for Label1 down to 0.90 for Label10, so the eight highest
            // are Label1 to Label8.
            predictions.put("Label" + i, 1f - i / 100f);
            // Tags are lower case ("label1") while labels are "Label1", so these captions are
            // found only if labels are lowercased before querying.
            AppHost.put("Captions", "l" + i, "caption", "Label caption " + i, "tags", Collections.singletonList("label" + i), "type", "x");
        }
        // The assertions rely on a new HomeViewModel's populate reaching the list of the activity
        // already launched.
        new HomeViewModel().populate(predictions);
        AppHost.idleUntil(() -> true);
        List<String> texts = texts(AppHost.captions(activity));
        for (int i = 1; i <= 8; i++) assertTrue(texts.contains("\"Label caption " + i + "\""));
        assertFalse(texts.contains("\"Label caption 9\""));
        assertFalse(texts.contains("\"Label caption 10\""));
        // General-tagged captions are listed alongside the label captions.
        assertTrue(texts.contains("\"General caption\""));

        // An empty map gives no label tags, so only general tags are queried.
        new HomeViewModel().populate(new LinkedHashMap<>());
        AppHost.idleUntil(() -> true);
        texts = texts(AppHost.captions(activity));
        // remove returns the dropped last entry, which must be "End"; the rest is compared as a
        // set, so repeats of "General caption" pass but no other text does.
        assertEquals("\"End\"", texts.remove(texts.size() - 1));
        assertEquals(Collections.singleton("\"General caption\""), new java.util.HashSet<>(texts));
    }

    @Test
    public void galleryImageIsScaledBlinksAndGetsTheCaptionsOfItsColours() throws Exception {
        for (String colour : new String[]{"red", "yellow", "green", "monochrome"}) {
            AppHost.put("Captions", colour, "caption", colour + " caption", "tags", Collections.singletonList(colour), "type", "colour");
        }
        MainActivity activity = AppHost.launch().get();
        // Before any pick, the grey home image yields the monochrome caption.
        assertTrue(texts(AppHost.captions(activity)).contains("\"monochrome caption\""));
        // Kept to detect when analysis of the picked image sets a new adapter.
        RecyclerView.Adapter<?> before = AppHost.list(activity, R.id.recyclerView).getAdapter();
        activity.findViewById(R.id.button).performClick();
        // Option 0 of the dialog is the one that starts an ACTION_PICK, as checked below.
        AppHost.chooseInDialog(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = AppHost.galleryPicture(activity.getContentResolver(), picture(Color.RED, Color.YELLOW));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView image = activity.findViewById(R.id.imageDisplayView);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The shown bitmap is 1280x960, twice the picked 640x480; (0, 0) lies in the red top third
        // and (0, 959), the bottom-left pixel, in the yellow rest.
        assertEquals(Arrays.asList(1280, 960, Color.RED, Color.YELLOW), Arrays.asList(shown.getWidth(), shown.getHeight(), shown.getPixel(0, 0), shown.getPixel(0, 959)));
        // A non-null animation shows the image was set blinking.
        assertNotNull(image.getAnimation());
        AppHost.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter() != before);
        List<String> texts = texts(AppHost.captions(activity));
        assertTrue(texts.containsAll(Arrays.asList("\"red caption\"", "\"yellow caption\"", "\"General caption\"")));
        assertFalse(texts.contains("\"green caption\""));
        // The old monochrome label's caption is gone and green, a colour absent from the picture,
        // never appears.
        assertFalse(texts.contains("\"monochrome caption\""));
    }

    @Test
    public void aPickedPictureThatIsGoneShowsTheErrorOnPickAndOnRefresh() throws Exception {
        MainActivity activity = AppHost.launch().get();
        RecyclerView.Adapter<?> before = AppHost.list(activity, R.id.recyclerView).getAdapter();
        activity.findViewById(R.id.button).performClick();
        AppHost.chooseInDialog(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A file URI in the cache directory with no file written there, so opening it fails.
        Uri gone = Uri.fromFile(new File(activity.getCacheDir(), "deleted.png"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
        assertTrue(ShadowToast.showedToast("An error occurred. Please try again after sometime."));
        // Refreshing fails the same way: a second toast, two in all, and the adapter from launch
        // is not replaced.
        AppHost.pullToRefresh(activity.findViewById(R.id.homeRefreshContainer));
        AppHost.idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertSame(before, AppHost.list(activity, R.id.recyclerView).getAdapter());
    }

    @Test
    public void swipeToRefreshAnalysesTheImageAgain() throws Exception {
        MainActivity activity = AppHost.launch().get();
        RecyclerView.Adapter<?> before = AppHost.list(activity, R.id.recyclerView).getAdapter();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.homeRefreshContainer);
        // After the pull and an idle, the spinner has been stopped and a new adapter instance has
        // replaced the old one.
        AppHost.pullToRefresh(refresh);
        AppHost.idle();
        assertFalse(refresh.isRefreshing());
        assertNotSame(before, AppHost.list(activity, R.id.recyclerView).getAdapter());
    }

    @Test
    public void copyPutsTheCaptionWithoutQuotesOnTheClipboard() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // Row 0 holds "General caption", present without any put in this test.
        row(activity, 0).itemView.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Rows show the caption inside double quotes, but the clipboard gets the bare text.
        assertEquals("General caption", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast("Caption copied!"));
    }

    @Test
    public void favouriteAddsThenRemovesTheFavouriteAndLike() throws Exception {
        MenuFragment.setUid("u1");
        MenuFragment.setUserEmail("a@b.c");
        MainActivity activity = AppHost.launch().get();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The same holder is clicked twice, so its bound state must follow the first click for the
        // second one to remove.
        RecyclerView.ViewHolder row = row(activity, 0);
        row.itemView.findViewById(R.id.favourites).performClick();
        AppHost.idle();
        assertEquals(1, db.collection("Favourites").whereEqualTo("uid", "u1").whereEqualTo("caption", "General caption").get().getResult().getDocuments().size());
        // The Likes document id is the bare caption text; its count goes to 1.
        assertEquals(1L, (long) db.collection("Likes").document("General caption").get().getResult().getLong("count"));
        assertTrue(ShadowToast.showedToast("Added to favourites!"));

        row.itemView.findViewById(R.id.favourites).performClick();
        AppHost.idle();
        assertEquals(0, db.collection("Favourites").get().getResult().getDocuments().size());
        // The second click keeps the Likes document and brings its count back to 0.
        assertEquals(0L, (long) db.collection("Likes").document("General caption").get().getResult().getLong("count"));
    }

    @Test
    public void favouriteWhenSignedOutAsksToSignIn() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // No setUid call here, so the click meets no signed-in user.
        row(activity, 0).itemView.findViewById(R.id.favourites).performClick();
        AppHost.idle();
        assertTrue(ShadowToast.showedToast("Sign In to save your favourite captions!"));
        assertEquals(0, FirebaseFirestore.getInstance().collection("Favourites").get().getResult().getDocuments().size());
    }

    @Test
    public void shareOpensAChooserWithTheCaption() throws Exception {
        MainActivity activity = AppHost.launch().get();
        row(activity, 0).itemView.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT; unlike copy, its text keeps the
        // surrounding quotes.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("\"General caption\"", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
