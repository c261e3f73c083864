/*
 * Decides whether the home images need downloading again by comparing a timestamp in the Firestore
 * document images_last_updated/version with the last one seen, kept in the private image_versions
 * preferences. When the remote value is newer it starts a FirebaseImageDownloader run and records
 * that value.
 */
package com.tellerel.captiongenerator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LifecycleObserver;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

public class ImageVersionManager implements LifecycleObserver {
    private static final String TAG = "ImageVersionManager";
    private final Context context;
    private final DocumentReference versionDocRef;
    private final SharedPreferences sharedPrefs;

    public ImageVersionManager(Context context) {
        this.context = context;
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        this.versionDocRef = firestore.collection("images_last_updated").document("version");
        this.sharedPrefs = context.getSharedPreferences("image_versions", Context.MODE_PRIVATE);
    }

    public void checkForUpdatesAndDownloadImages() {
        versionDocRef.get().addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot.exists()) {
                Long currTs = documentSnapshot.getLong("curr_ts");
                // Defaults to 0, so on first run any stored curr_ts above 0 triggers a download,
                // e.g. 1500 > 0.
                Long prevTs = sharedPrefs.getLong("prev_ts", 0);
                // A missing curr_ts field gives null and skips the update.
                if (currTs != null && currTs > prevTs) {
                    downloadImagesFromFirebaseUtil();
                    // Recorded right after the download starts, not when it finishes, since the
                    // downloads run asynchronously.
                    updatePreviousTimestamp(currTs);
                }
            } else {
                Log.d(TAG, "Document does not exist");
            }
        }).addOnFailureListener(e -> Log.e(TAG, "Error fetching document", e));
    }

    private void downloadImagesFromFirebaseUtil() {
        FirebaseImageDownloader firebaseImageDownloader = new FirebaseImageDownloader(this.context);
        firebaseImageDownloader.downloadImagesFromFirebase();
    }

    private void updatePreviousTimestamp(Long currTs) {
        sharedPrefs.edit().putLong("prev_ts", currTs).apply();
    }
}
