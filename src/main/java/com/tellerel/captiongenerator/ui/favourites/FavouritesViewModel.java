/*
 * Keeps the signed-in user's favourite captions and the Firestore like counts in step, and hands
 * both to the home, search and favourites screens. populate reads the user's Favourites documents,
 * newest first, into the shared captionsMap, where each key is wrapped in double quotes and has
 * the value 1. It then calls fetchFromDB, which reads every Likes document with a count of at
 * least 1 and sends captionsMap and the resulting like map to the screen chosen by the FRAGMENT
 * value. addCaption and deleteCaption add or remove a Favourites document, then change that
 * caption's Likes count in a transaction keyed by the caption without quotes. One shared instance
 * from getInstance keeps captionsMap between calls, so entries build up until deleteCaption
 * removes them.
 */
package com.tellerel.captiongenerator.ui.favourites;

import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.ViewModel;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.Source;
import com.tellerel.captiongenerator.GlobalState;
import com.tellerel.captiongenerator.Util;
import com.tellerel.captiongenerator.ui.menu.MenuFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FavouritesViewModel extends ViewModel {

    /**
     * The single instance that getInstance returns; the screens share its captionsMap through it.
     */
    private static final FavouritesViewModel favouriteModel = new FavouritesViewModel();
    /**
     * Keys are captions wrapped in double quotes, matching the keys fetchFromDB builds for likes.
     * As a LinkedHashMap it keeps the order of the Favourites query, newest first.
     */
    Map<String, Integer> captionsMap = new LinkedHashMap<>();

    public static FavouritesViewModel getInstance() { return favouriteModel; }

    /**
     * Loads like counts for every caption with count at least 1 and hands them, keyed with the
     * same quoted form as captionsMap, to the consumer chosen by fragment.
     */
    public void fetchFromDB(Source source, Util.FRAGMENT fragment, ArrayList<String> captions) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // likes is filled only inside the success callback, and the consumer is called after the
        // loop, so it always gets the complete map.
        Map<String, Integer> likes = new HashMap<>();
        // The caller picks server or cache through source; populate always passes Source.SERVER.
        // Captions with a count of 0 or less are not returned, so they are absent from likes
        // rather than mapped to 0.
        db.collection("Likes").whereGreaterThanOrEqualTo("count", 1).get(source)
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        try {
                            String caption = document.getId();
                            // A document whose data or count is missing, or whose count is not
                            // numeric, throws here and is only logged, so it is left out of likes.
                            int count = Integer.parseInt(Objects.requireNonNull(Objects.requireNonNull(document.getData()).get("count")).toString());
                            // Quoting the document id makes the key match captionsMap; for example
                            // the id Sunny day becomes "Sunny day".
                            likes.put("\"" + caption + "\"", count);
                        } catch (Exception e) {
                            Log.d("ContentValues", "Exception caught for" + document.getId());
                        }
                    }
                    // Any FRAGMENT value other than these three cases leaves the result unused.
                    switch (fragment) {
                        case HOME:
                            Util.populateData(captions, captionsMap, likes, Util.FRAGMENT.HOME);
                            break;
                        case SEARCH:
                            Util.populateData(captions, captionsMap, likes, Util.FRAGMENT.SEARCH);
                            break;
                        case FAVOURITE:
                            // For FAVOURITE, captions is not used; the fragment gets captionsMap
                            // and likes directly.
                            FavouritesFragment.getInstance().populateData(captionsMap, likes);
                            break;
                    }
                })
                .addOnFailureListener(e -> Log.d("ContentValues", "Error getting documents: " + e.getMessage()));
    }

    /**
     * Fills captionsMap from the signed-in user's favourites before likes are fetched. With no
     * uid, that step is skipped and fetchFromDB runs with whatever captionsMap already holds.
     */
    public void populate(ArrayList<String> captions, Util.FRAGMENT fragment) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String uid = MenuFragment.getUid();
        if(uid!=null) {
            // Filtering on uid and ordering by ts descending puts the newest favourites first;
            // Firestore needs a composite index for a filter on one field combined with an order
            // on another.
            db.collection("Favourites").whereEqualTo("uid", uid).orderBy("ts", Query.Direction.DESCENDING).get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            try {
                                String caption = Objects.requireNonNull(document.get("caption")).toString();
                                // A caption that is already present keeps its first position,
                                // because putting an existing key again does not change a
                                // LinkedHashMap's order.
                                captionsMap.put("\"" + caption + "\"", 1);
                            } catch (Exception e) {
                                Log.d("Constraints", "Exception caught for:" + document.getId());
                            }
                        }
                        // Likes are fetched only after the loop, so captionsMap is complete when
                        // it is passed on. If the query fails, fetchFromDB is not called and the
                        // screen receives no data.
                        fetchFromDB(Source.SERVER, fragment, captions);
                    })
                    .addOnFailureListener(e -> {
                        Log.d("Constraints", "Error getting documents: ", e);
                        Toast.makeText(GlobalState.getInstance().getMainActivity(), "An error occurred. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    });
        }
        else
            fetchFromDB(Source.SERVER, fragment, captions);
    }

    /**
     * Returns true once the write is queued for a user with a uid and a non-blank email, before
     * Firestore confirms it; otherwise writes nothing and returns false. ts is Unix time in
     * seconds, the field populate orders by.
     */
    public boolean addCaption(String caption) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String uid = MenuFragment.getUid();
        String email = MenuFragment.getUserEmail();
        long ts = System.currentTimeMillis() / 1000;

        // Removing every double quote turns the display form "Sunny day" back into Sunny day,
        // which is both the stored caption and the Likes document id.
        caption = caption.replace("\"", "");

        Map<String, Object> data = new HashMap<>();
        data.put("caption", caption);
        data.put("uid", uid);
        data.put("ts", ts);

        if (uid != null && email != null && !email.trim().isEmpty()) {
            String finalCaption = caption;
            db.collection("Favourites").add(data)
                    .addOnSuccessListener(documentReference -> {
                        Log.d("Constraints", "DocumentSnapshot written with ID: " + documentReference.getId());
                        // The Likes count is changed only after the Favourites write succeeds, so
                        // a failed write never raises it.
                        DocumentReference ref = db.collection("Likes").document(finalCaption);
                        // Update the count in Likes collection
                        db.runTransaction(transaction -> {
                            DocumentSnapshot snapshot = transaction.get(ref);
                            // A missing Likes document is created with count 1 in the transaction.
                            if (snapshot.getData() == null) {
                                Map<String, Object> likes = new HashMap<>();
                                likes.put("count", 1);
                                transaction.set(ref, likes);
                            } else {
                                // Firestore returns integer fields as Long, hence the cast. A
                                // document without count makes requireNonNull throw, which fails
                                // the transaction; the failure is logged below.
                                transaction.update(ref, "count", ((Long) Objects.requireNonNull(snapshot.get("count"))).intValue() + 1);
                            }
                            return null;
                        }).addOnSuccessListener(documentSnapshot -> {}).addOnFailureListener(e -> Log.w("Constraints", "Transaction failure.", e));
                    })
                    .addOnFailureListener(e -> Toast.makeText(GlobalState.getInstance().getMainActivity(), "Error occurred! Please try again after sometime.", Toast.LENGTH_LONG).show());
            return true;
        }
        return false;
    }

    /**
     * Deletes every Favourites document with this caption and uid, and lowers the Likes count by
     * one for each delete that succeeds, so duplicate favourites lower it once each.
     */
    public void deleteCaption(String caption) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String uid = MenuFragment.getUid();
        // Quotes are stripped as in addCaption to match the stored caption and the Likes id; the
        // quoted form is rebuilt afterwards to remove the captionsMap key.
        caption = caption.replace("\"", "");
        String finalCaption = caption;
        db.collection("Favourites").whereEqualTo("caption", caption).whereEqualTo("uid", uid)
                .get().addOnCompleteListener(task -> {
                    // If the query fails, nothing is deleted and captionsMap keeps the caption.
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            String id = document.getId();
                            // The loop does not wait for each delete, so the count transactions
                            // for several documents can finish in any order.
                            db.collection("Favourites").document(id).delete()
                                    .addOnSuccessListener(aVoid -> {
                                        Log.d("Constraints", "DocumentSnapshot successfully deleted!");
                                        DocumentReference ref = db.collection("Likes").document(finalCaption);
                                        // Update the count in Likes collection
                                        db.runTransaction(transaction -> {
                                            DocumentSnapshot snapshot = transaction.get(ref);
                                            // A missing Likes document is created with count 0
                                            // rather than a negative value, in the transaction.
                                            if (snapshot.getData() == null) {
                                                Map<String, Object> likes = new HashMap<>();
                                                likes.put("count", 0);
                                                transaction.set(ref, likes);
                                            } else {
                                                // The count is read and written inside one
                                                // transaction, so Firestore retries it instead of
                                                // losing a change made at the same time.
                                                transaction.update(ref, "count", ((Long) Objects.requireNonNull(snapshot.get("count"))).intValue() - 1);
                                            }
                                            return null;
                                        }).addOnSuccessListener(documentSnapshot -> {}).addOnFailureListener(e -> Log.w("Constraints", "Transaction failure.", e));
                                    }).addOnFailureListener(e -> {
                                        Log.w("Constraints", "Error deleting document", e);
                                        Toast.makeText(GlobalState.getInstance().getMainActivity(), "Error occurred! Please try again after sometime.", Toast.LENGTH_LONG).show();
                                    });

                        }
                        // Remove from the dictionary
                        captionsMap.remove("\"" + finalCaption + "\"");
                    } else
                        Toast.makeText(GlobalState.getInstance().getMainActivity(), "An error occurred. Please try again after sometime.", Toast.LENGTH_LONG).show();
                });
    }
}
