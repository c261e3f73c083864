/*
 * Turns search words into a Firestore caption lookup: populate keeps at most ten lower-cased
 * words, passes them through Util.organiseTags, and fetchFromDB reads the whole "Captions"
 * collection, first from the local cache. A document matches when any tag is a whole word of its
 * caption, equals its type, or is in its tags list. Each match is added once in quotes, and a
 * quoted "End" entry goes last. If the cache gives too few entries, the same read is repeated
 * against the server, and any list with a match goes to FavouritesViewModel for the search screen.
 */
package com.tellerel.captiongenerator.ui.search;

import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.tellerel.captiongenerator.GlobalState;
import com.tellerel.captiongenerator.Util;
import com.tellerel.captiongenerator.ui.favourites.FavouritesViewModel;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchViewModel extends ViewModel {

    private static final String TAG = "ContentValues";

    private final MutableLiveData<String> mText;

    public SearchViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("");
    }

    /**
     * Regex to have better matching for the provided tags
     *
     * @param caption captions fetched from Firestore
     * @param s       TAGS passed
     * @return Whether TAG was found in the provided caption
     */
    boolean isQueryTagPresent(String caption, String s) {
        // Word boundary, the literal tag, an optional period or comma, then a boundary; e.g. "cat"
        // matches in "my cat." but not in "catalog". Pattern.quote makes regex characters in the
        // tag literal.
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(s) + "[.,]?\\b");
        Matcher matcher = pattern.matcher(caption);
        return matcher.find();
    }

    /**
     * Fetch the captions from Firestore
     *
     * @param source The source from where to fetch. Eg: cache || server
     * @param TAGS   TAGS to use for querying
     */
    private void fetchFromDB(Source source, ArrayList<String> TAGS) {
        ArrayList<String> predictedCaptions = new ArrayList<>();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference captionsRef = db.collection("Captions");

        captionsRef.get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for (DocumentSnapshot document :
                                queryDocumentSnapshots.getDocuments()) {
                            try {
                                // A document with a missing or ill-typed caption, type or tags
                                // field throws as soon as that field is reached and is skipped by
                                // the catch below.
                                ArrayList listOfTags = (ArrayList) document.getData().get("tags");
                                for (String candidateTag :
                                        TAGS) {
                                    candidateTag = candidateTag.toLowerCase();
                                    // A caption is added once, at the first tag it matches.
                                    if (isQueryTagPresent(document.getData().get("caption").toString().toLowerCase(), candidateTag) || document.getData().get("type").toString().toLowerCase().equals(candidateTag) || listOfTags.contains(candidateTag)) {
                                        predictedCaptions.add("\"" + document.getData().get("caption").toString() + "\"");
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "Exception caught for" + document.getId());
                            }
                        }

                        // Always appended, so the size is one more than the number of matches; a
                        // size below 2 means nothing matched.
                        predictedCaptions.add("\"End\"");

                        // The server fallback happens only after a cache read, so a thin server
                        // result cannot trigger another fetch.
                        if (predictedCaptions.size() < Util.MIN_SEARCH_QUERY_CAPTIONS && source == Source.CACHE) {
                            fetchFromDB(Source.SERVER, TAGS);
                        } else if (predictedCaptions.size() < 2) {
                            Toast.makeText(GlobalState.getInstance().getMainActivity(), "An error occurred. Please try again after sometime.", Toast.LENGTH_LONG).show();
                        }

                        // Runs even when a server retry was just started, so cache matches show
                        // first and the server result can call populate again later.
                        if (predictedCaptions.size() > 1)
                            FavouritesViewModel.getInstance().populate(predictedCaptions, Util.FRAGMENT.SEARCH);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "Error getting documents: " + e.getMessage());
                        Toast.makeText(GlobalState.getInstance().getMainActivity(), "An error occurred. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Initiate search for the captions
     *
     * @param queryTags search tags
     */
    public void populate(Map<String, Float> queryTags) {

        ArrayList<String> TAGS = new ArrayList<>();

        for (Map.Entry<String, Float> queryToken :
                queryTags.entrySet()) {
            // Keeps the first ten keys in HashMap iteration order, which is unspecified, so with
            // more than ten words which ones are kept is not defined.
            if (TAGS.size() < 10) TAGS.add(queryToken.getKey().toLowerCase());
        }

        ArrayList<String> collectiveTags = Util.organiseTags(TAGS);

        // Starts from the cache; fetchFromDB decides whether to go to the server.
        fetchFromDB(Source.CACHE, collectiveTags);
    }
}
