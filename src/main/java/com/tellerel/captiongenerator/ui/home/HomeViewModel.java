package com.tellerel.captiongenerator.ui.home;

import android.widget.Toast;

import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.tellerel.captiongenerator.GlobalState;
import com.tellerel.captiongenerator.Util;
import com.tellerel.captiongenerator.ui.favourites.FavouritesViewModel;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class HomeViewModel extends ViewModel {
    /**
     * Upper bound on documents returned per tag query.
     */
    private static final int QUERY_LIMIT = 90;
    /**
     * At most this many top labels are used as tags.
     */
    private static final int MIN_TAGS = 8;
    /**
     * Fewer captions than this from the labels triggers a second query on general tags.
     */
    private static final int MIN_PREDICTED_CAPTIONS = 10;

    /**
     * Extracts relevant tags from the given prediction map.
     *
     * @param predictionsMap A map containing predicted labels and their confidence scores.
     * @return A list of relevant tags extracted from the predictions.
     */
    private ArrayList<String> extractTags(Map<String, Float> predictionsMap) {
        ArrayList<String> predictedLabelsLst = new ArrayList<>();
        for (Map.Entry<String, Float> entry : predictionsMap.entrySet()) {
            // Entries come in highest-confidence order, so the first MIN_TAGS are the strongest
            // labels.
            if (predictedLabelsLst.size() < MIN_TAGS) {
                predictedLabelsLst.add(entry.getKey().toLowerCase());
            } else
                break;
        }

        // With no labels, the general tags are queried instead.
        if (predictedLabelsLst.isEmpty())
            predictedLabelsLst = Util.generalTags;

        return Util.organiseTags(predictedLabelsLst);
    }

    /**
     * Performs a query to the Firestore database for captions based on the specified tags.
     *
     * @param db        The Firestore database instance.
     * @param predictedLabelsLst The list of predicted tags to search for in the database.
     * @param onCompleteListener The listener to handle the query completion.
     */
    private void queryCaptionsByTags(FirebaseFirestore db, ArrayList<String> predictedLabelsLst, OnCompleteListener<QuerySnapshot> onCompleteListener) {
        // array-contains-any matches a caption having any one of the tags.
        db.collection("Captions")
                .whereArrayContainsAny("tags", predictedLabelsLst)
                .limit(QUERY_LIMIT)
                .get()
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * Populates captions based on the given predictions.
     *
     * @param predictionsMap A map containing predicted labels and their confidence scores.
     */
    public void populate(Map<String, Float> predictionsMap) {
        ArrayList<String> captions = new ArrayList<>();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        ArrayList<String> predictedTagsList = extractTags(predictionsMap);

        Runnable handOn = () -> {
            // "End" closes the list only when captions exist; an empty result gets no marker.
            if (!captions.isEmpty())
                captions.add("\"End\"");
            FavouritesViewModel fvm = FavouritesViewModel.getInstance();
            // Hands the list on so favourites and like counts can be merged before it is
            // shown.
            fvm.populate(captions, Util.FRAGMENT.HOME);
        };

        queryCaptionsByTags(db, predictedTagsList, task -> {
            if (task.isSuccessful()) {
                for (QueryDocumentSnapshot document : task.getResult()) {
                    try {
                        String caption = Objects.requireNonNull(Objects.requireNonNull(document.getData()).get("caption")).toString();
                        // Quotes wrap each caption to match keys used by FavouritesViewModel.
                        captions.add("\"" + caption + "\"");
                    } catch (Exception e) {
                        displayErrorMessage();
                    }
                }
                // Check if captions size less than MIN_PREDICTED_CAPTIONS
                if (captions.size() < MIN_PREDICTED_CAPTIONS) {
                    // Handle the query without "predictions"
                    if (captions.size() > 0 && captions.get(0).equals("\"End\""))
                        captions.clear();

                    // The list is passed on once this query has completed.
                    queryCaptionsByTags(db, Util.generalTags, task2 -> {
                        if (task2.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task2.getResult()) {
                                try {
                                    String caption = Objects.requireNonNull(Objects.requireNonNull(document.getData()).get("caption")).toString();
                                    captions.add("\"" + caption + "\"");
                                } catch (Exception e) {
                                    displayErrorMessage();
                                }
                            }
                        } else {
                            displayErrorMessage();
                        }
                        handOn.run();
                    });
                } else
                    handOn.run();
            } else {
                displayErrorMessage();
            }
        });
    }

    /**
     * Displays an error message to the user indicating that an error occurred.
     */
    private void displayErrorMessage() {
        Toast.makeText(GlobalState.getInstance().getMainActivity(), "An error occurred. Please try again after sometime.", Toast.LENGTH_LONG).show();
    }
}
