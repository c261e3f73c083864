/*
 * Robolectric tests of the search tab. Each resets AppHost, seeds Tags or Captions, launches
 * MainActivity and switches to search through the bottom navigation. It then types or submits in
 * the SearchView and checks the suggestions, the listed results, the stored search record and the
 * error toast. The last test calls SearchViewModel.isQueryTagPresent directly to pin down its
 * whole-word matching.
 */
package com.tellerel.captiongenerator.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tellerel.captiongenerator.AppHost;
import com.tellerel.captiongenerator.Caption;
import com.tellerel.captiongenerator.MainActivity;
import com.tellerel.captiongenerator.R;
import com.tellerel.captiongenerator.RecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    private static SearchView openSearch(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_search);
        // Idling lets the tab switch complete so findViewById can find the SearchView.
        AppHost.idle();
        return activity.findViewById(R.id.search);
    }

    @Test
    public void typingSuggestsTagsStartingWithTheText() {
        for (String tag : Arrays.asList("beach", "Berry", "coffee", "maybe")) AppHost.put("Tags", tag, "tag", tag);
        SearchView search = openSearch(AppHost.launch().get());
        // false types without submitting, so only suggestions update.
        search.setQuery("be", false);
        Cursor cursor = search.getSuggestionsAdapter().getCursor();
        Set<String> suggested = new HashSet<>();
        while (cursor.moveToNext()) suggested.add(cursor.getString(cursor.getColumnIndex("query")));
        // The prefix match ignores case, so "Berry" is included; "maybe" contains "be" but does
        // not start with it.
        assertEquals(new HashSet<>(Arrays.asList("beach", "Berry")), suggested);
    }

    @Test
    public void submitFindsCaptionsByTextTypeOrTagAndStoresTheKeyword() throws Exception {
        // a matches "sand" in its text, b has tag sand and type sea, c has type sand, and d only
        // has "Sandwich", which is not a whole word.
        AppHost.put("Captions", "a", "caption", "Sunny sand, happy me.", "tags", Arrays.asList("summer"), "type", "summer");
        AppHost.put("Captions", "b", "caption", "Waves all day", "tags", Arrays.asList("sand"), "type", "sea");
        AppHost.put("Captions", "c", "caption", "City lights", "tags", Arrays.asList("city"), "type", "sand");
        AppHost.put("Captions", "d", "caption", "Sandwich time", "tags", Arrays.asList("food"), "type", "food");
        MainActivity activity = openSearchActivity();
        SearchView search = activity.findViewById(R.id.search);
        // Outer spaces and a capital S: the query must be trimmed, split into words and matched
        // regardless of case.
        search.setQuery("  Sand sea ", true);
        List<Caption> results = ((RecyclerViewAdapter) AppHost.list(activity, R.id.recyclerViewSearch).getAdapter()).mItemList;
        Set<String> texts = new HashSet<>();
        for (Caption caption : results) texts.add(caption.getText());
        // "Waves all day" matches both words and is listed once.
        assertEquals(new HashSet<>(Arrays.asList("\"Sunny sand, happy me.\"", "\"Waves all day\"", "\"City lights\"", "\"End\"")), texts);
        // Three captions plus "End"; b matches both words yet is counted once.
        assertEquals(4, results.size());
        List<DocumentSnapshot> searches = FirebaseFirestore.getInstance().collection("searches").get().getResult().getDocuments();
        assertEquals(1, searches.size());
        // The keyword is stored exactly as typed, spaces included.
        assertEquals("  Sand sea ", searches.get(0).get("keyword"));
        // ts is stored as a string of epoch seconds, checked to be within a minute of now.
        long ts = Long.parseLong((String) searches.get(0).get("ts"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ts) < 60);
    }

    @Test
    public void submitWithoutMatchAfterResultsShowsTheErrorAndAnEmptyList() throws Exception {
        AppHost.put("Captions", "a", "caption", "Sunny sand", "tags", Arrays.asList("summer"), "type", "summer");
        MainActivity activity = openSearchActivity();
        SearchView search = activity.findViewById(R.id.search);
        search.setQuery("sand", true);
        RecyclerView list = AppHost.list(activity, R.id.recyclerViewSearch);
        // Two rows: the one caption and the End entry.
        assertEquals(2, list.getChildCount());
        search.setQuery("zebra", true);
        // Scrolling and idling force a layout pass so the child count reflects the emptied
        // adapter.
        list.scrollBy(0, 10);
        AppHost.idle();
        assertTrue(ShadowToast.showedToast("An error occurred. Please try again after sometime."));
        // The failed search leaves no rows at all, not even End, instead of the earlier results.
        assertEquals(0, list.getChildCount());
    }

    private static MainActivity openSearchActivity() {
        MainActivity activity = AppHost.launch().get();
        openSearch(activity);
        return activity;
    }

    @Test
    public void queryTagMatchesWholeWordsWithATrailingStopOrCommaLiterally() {
        SearchViewModel model = new SearchViewModel();
        // A match needs the tag as a whole word, optionally followed by "," or "."; "beaches" and
        // "sandbeach" fail.
        assertTrue(model.isQueryTagPresent("a day at the beach", "beach"));
        assertTrue(model.isQueryTagPresent("beach, sun and sea", "beach"));
        assertTrue(model.isQueryTagPresent("off to the beach.", "beach"));
        assertFalse(model.isQueryTagPresent("beaches all day", "beach"));
        assertFalse(model.isQueryTagPresent("sandbeach", "beach"));
        // Regex characters in the tag match literally, so "c+c" misses "ccc" and "a*b" misses
        // "a.b".
        assertTrue(model.isQueryTagPresent("i love c+c music", "c+c"));
        assertFalse(model.isQueryTagPresent("i love ccc music", "c+c"));
        assertFalse(model.isQueryTagPresent("a.b", "a*b"));
    }
}
