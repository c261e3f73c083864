/*
 * Search screen: a SearchView suggests tags that are loaded once from the Firestore "Tags"
 * collection, and a submitted query is split into lower-cased words that a SearchViewModel looks
 * up asynchronously. Each submit also logs the raw query with a seconds timestamp to the
 * "searches" collection, shows a spinner and empties the current result lists. Results arrive
 * through the public initAdapter, reachable via the static getInstance, which hides the spinner,
 * stores both lists and binds them to a RecyclerView. Scrolling to the last row appends up to ten
 * more captions from the full list after a delay, showing a null placeholder row while waiting.
 */
package com.tellerel.captiongenerator.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.tellerel.captiongenerator.Caption;
import com.tellerel.captiongenerator.GlobalState;
import com.tellerel.captiongenerator.R;
import com.tellerel.captiongenerator.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SearchFragment extends Fragment {

    private static final String TAG = "ContentValues";
    /**
     * Set to the newest instance in onCreateView and returned by getInstance; it is null until a
     * view has been created.
     */
    private static SearchFragment fragment;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    RecyclerViewAdapter recyclerViewAdapter = null;
    /**
     * captions is the list the adapter shows and grows by paging; allCaptions holds every result
     * that paging copies from.
     */
    ArrayList<Caption> captions = new ArrayList<>();
    ArrayList<Caption> allCaptions = new ArrayList<>();
    /**
     * Blocks new loadMore calls while one is pending; the delayed task in loadMore sets it back to
     * false.
     */
    boolean isLoading = false;
    private CursorAdapter adapter;
    private View view;
    SearchView searchView;
    /**
     * Empty until the tag fetch completes, so suggestions typed before then find nothing.
     */
    private ArrayList<String> TAGS = new ArrayList<>();

    public SearchFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        fragment = this;

        FirebaseFirestore db = FirebaseFirestore.getInstance();

// fetch all tags
        db.collection("Tags")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // A new list replaces the old one, and documents with no "tag" value are
                        // skipped.
                        TAGS = new ArrayList<>();
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            if (document.getData().get("tag") != null)
                                TAGS.add(Objects.requireNonNull(document.getData().get("tag")).toString());
                        }
                    } else {
                        Log.d(TAG, "Error getting documents: ", task.getException());
                    }
                });

        // The suggestion cursor's "query" column is shown in the text1 view of the built-in
        // one-line list item.
        String[] from = {"query"};
        int[] to = {android.R.id.text1};

// Create cursor adapter for displaying the records in the list
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        SearchViewModel searchViewModel =
                ViewModelProviders.of(this).get(SearchViewModel.class);

        view = inflater.inflate(R.layout.fragment_search, container, false);
        searchView = view.findViewById(R.id.search);
        searchView.setSuggestionsAdapter(adapter);
        searchView.setIconifiedByDefault(false);
        // Looks up the SearchView's built-in text field by its resource name so the threshold can
        // be set to 1, which makes suggestions appear after one typed character.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView textView = searchView.findViewById(id);
        textView.setThreshold(1);

// Setup the SearchView to listen for events
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Handle item selection here
                return true;
            }

            // Reads the chosen tag from the "query" column and sets it with submit true, which
            // runs onQueryTextSubmit just as if the user had typed and submitted it.
            @Override
            public boolean onSuggestionClick(int position) {
                // Get the selected item
                Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor != null) {
                    int index = cursor.getColumnIndex("query");
                    if (index >= 0) {
                        String suggestion = cursor.getString(index);
                        searchView.setQuery(suggestion, true);
                    }
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A fresh SearchViewModel is created for every submit.
                SearchViewModel searchViewModel = new SearchViewModel();

                Map<String, Float> tokens = new HashMap<>();
                // Splits on runs of whitespace and drops empty pieces, e.g. "  Happy  Birthday "
                // gives "Happy" and "Birthday", stored as keys "happy" and "birthday" with weight
                // 10; repeated words collapse into one map key.
                String[] words = Arrays.stream(query.split("\\s+"))
                        .filter(s -> !s.trim().isEmpty())
                        .toArray(String[]::new);

                for (String word : words) {
                    tokens.put(word.toLowerCase(), 10F);
                }

                displayProgressBar(true);
                searchViewModel.populate(tokens);
                storeKeywords(query);
                // The lists are cleared after the asynchronous fetch starts; results arrive later
                // through initAdapter, which replaces both lists. The shown list is told at once.
                captions.clear();
                allCaptions.clear();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                populateAdapter(s);
                // Returning false lets the SearchView keep its default handling of the text
                // change.
                return false;
            }
        });

        return view;
    }

    /**
     * Store the search keywords
     *
     * @param completeSearchQuery search phrase typed by the user
     */
    private void storeKeywords(String completeSearchQuery) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> docData = new HashMap<>();
        // Seconds since the epoch, stored as a string.
        long epochSeconds = System.currentTimeMillis() / 1000;
        String formattedDate = Long.toString(epochSeconds);
        docData.put("keyword", completeSearchQuery);
        docData.put("ts", formattedDate);

        db.collection("searches")
                .add(docData)
                .addOnSuccessListener(documentReference -> Log.d("Constraints", "Keyword saved with ID: " + documentReference.getId()))
                .addOnFailureListener(e -> Log.w("Constraints", "Transaction failure.", e));
    }

    /**
     * Show or hide the progress bar while the search is being done
     *
     * @param displayProgress The state of the progress bar
     */
    public void displayProgressBar(boolean displayProgress) {
        // A new spinner is made only when none exists or the last one is GONE, so repeated show
        // calls while one is visible add nothing; hiding removes it from the layout and marks it
        // GONE so the next show builds a new one.
        RelativeLayout mRlView = view.findViewById(R.id.search_view);

        if (displayProgress && (progressBar == null || progressBar.getVisibility() == View.GONE)) {
            progressBar = new ProgressBar(GlobalState.getInstance().getMainActivity(), null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);

            // 100 by 100 pixels, centred in the search layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            mRlView.addView(progressBar, params);
            progressBar.setVisibility(View.VISIBLE);
        } else if (!displayProgress && progressBar != null) {
            mRlView.removeView(progressBar);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the query suggestions
     *
     * @param s search phrase
     */
    private void populateAdapter(String s) {
        // Case-insensitive prefix match, e.g. "ha" matches "Happy" and "hat"; an empty string
        // matches every tag. The row id is the tag's index in TAGS, and changeCursor closes the
        // previous cursor.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{BaseColumns._ID, "query"});
        for (int i = 0; i < TAGS.size(); i++) {
            if (TAGS.get(i).toLowerCase().startsWith(s.toLowerCase())) {
                matrixCursor.addRow(new Object[]{i, TAGS.get(i)});
            }
        }
        adapter.changeCursor(matrixCursor);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard when the view goes away, but only if some view in the activity
        // still has focus.
        View currentFocus = requireActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Get an instance of this fragment
     *
     * @return SearchFragment Instance of this Fragment
     */
    public static SearchFragment getInstance() {
        return fragment;
    }

    /**
     * Initiates RecyclerViewAdapter to display search results
     *
     * @param activeCaptions Captions of the search results
     * @param allCaptions    All captions of the search results
     */
    public void initAdapter(ArrayList<Caption> activeCaptions, ArrayList<Caption> allCaptions) {
        displayProgressBar(false);
        // captions now refers to the same list the new adapter shows, so rows that loadMore
        // appends to it appear in the list.
        this.allCaptions = allCaptions;
        captions = activeCaptions;
        recyclerViewAdapter = new RecyclerViewAdapter(activeCaptions);
        recyclerView = view.findViewById(R.id.recyclerViewSearch);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Each call replaces the scroll listener of the results before.
        recyclerView.clearOnScrollListeners();
        initScrollListener();
    }

    /**
     * Listen for scroll and take actionable steps
     */
    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (!isLoading && linearLayoutManager != null) {
                    // Fires when the last fully visible row is the final item, e.g. index 9 of 10
                    // items; lists with zero or one item never page.
                    if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == captions.size() - 1) {
                        if (captions.size() > 1) {
                            //bottom of list!
                            loadMore();
                            // Set after loadMore, which only posts a delayed task, so the flag is
                            // already true before any of that work runs.
                            isLoading = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Manages loadMore functionality of search
     */
    private void loadMore() {
        // A null entry is the loading row, shown until the delayed task removes it.
        captions.add(null);
        recyclerViewAdapter.notifyItemInserted(captions.size() - 1);

        // The Handler uses the looper of the calling thread, here the main thread, and the task
        // runs after 1100 ms.
        new Handler().postDelayed(() -> {
            //remove loading item
            if (captions.size() > 0) {
                captions.remove(captions.size() - 1);
            }
            int scrollPosition = captions.size();
            recyclerViewAdapter.notifyItemRemoved(scrollPosition);
            int currentSize = scrollPosition;
            // Up to 10 items are added, e.g. size 10 copies indices 10 through 19, bounded by
            // allCaptions.
            int nextLimit = currentSize + 10;
            //add items one by one
            while (currentSize < nextLimit && currentSize < allCaptions.size()) {
                captions.add(allCaptions.get(currentSize));
                currentSize++;
            }

            recyclerView.post(() -> {
                recyclerViewAdapter.notifyDataSetChanged();
            });

            // Cleared so the next scroll to the bottom can page again; once allCaptions is used
            // up, each scroll still adds and removes the loading row but copies nothing.
            isLoading = false;
        }, 1100);
    }
}
