/*
 * Downloads every image under the home_images folder of Firebase Storage into the app's internal
 * files directory, and later reads one back into an ImageView. downloadImagesFromFirebase lists
 * the folder, resolves each item's download URL and hands it to downloadImage, which fetches and
 * decodes it off the main thread and posts the bitmap to the main-thread handler for saving. Saved
 * files are named from the URL by getImageFilename and written as PNG. Storage and network
 * failures are only printed.
 */
package com.tellerel.captiongenerator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseImageDownloader {
    private final Context context;
    private final FirebaseStorage storage;
    /**
     * Bound to the main looper, so saving a downloaded bitmap runs on the main thread.
     */
    private final Handler handler;

    public FirebaseImageDownloader(Context context) {
        this.context = context;
        this.storage = FirebaseStorage.getInstance();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void downloadImagesFromFirebase() {
        StorageReference listRef = storage.getReference().child("home_images");
        listRef.listAll()
                .addOnSuccessListener(listResult -> {
                    // Each item gets its own URL request and download, with no ordering between
                    // them.
                    for (StorageReference item : listResult.getItems()) {
                        item.getDownloadUrl().addOnSuccessListener(uri -> {
                            String downloadUrl = uri.toString();
                            downloadImage(downloadUrl);
                        }).addOnFailureListener(Throwable::printStackTrace);
                    }
                })
                .addOnFailureListener(Throwable::printStackTrace);
    }

    private void downloadImage(String url) {
        // Each download runs on its own new single-thread executor, whose thread ends after it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                URL firebaseUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) firebaseUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // A stream that cannot be decoded gives a null bitmap, and nothing is saved for
                // it.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                handler.post(() -> {
                    if (bitmap != null) {
                        saveImageToInternalStorage(url, bitmap);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }

    private void saveImageToInternalStorage(String url, Bitmap bitmap) {
        try {
            // Decoding turns an encoded path such as home_images%2Fbeach.jpeg back into
            // home_images/beach.jpeg so the pattern can match it.
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            String filename = getImageFilename(decodedUrl);
            File file = new File(context.getFilesDir(), filename);
            // When Util.checkFilesInStorage returns true, the old file is deleted before the new
            // one is written.
            if (Util.checkFilesInStorage(context, filename)) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getImageFilename(String s) {
        // Non-greedy, so the name runs up to the first .jpeg after home_images/:
        // home_images/beach.jpeg yields beach, without extension, and a URL with no such match
        // yields an empty string.
        String pattern = "home_images/(.*?)\\.jpeg";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(s);
        if (m.find()) {
            return m.group(1);
        } else {
            return "";
        }
    }

    /**
     * Returns the file's Uri when the file exists and is read without an IOException; otherwise it
     * returns null and leaves the view unchanged.
     */
    public Uri loadImageFromStorage(String filename, ImageView view) {
        try {
            File file = new File(context.getFilesDir(), filename);
            if (file.exists()) {
                FileInputStream input = new FileInputStream(file);
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                view.setImageBitmap(bitmap);
                return Uri.fromFile(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
