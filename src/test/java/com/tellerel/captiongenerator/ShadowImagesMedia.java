package com.tellerel.captiongenerator;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's MediaStore.Images.Media.getBitmap, as Android does it: decodes the stream that the
 * ContentResolver opens for the Uri (Robolectric's own gives a blank bitmap whatever the Uri).
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
    /**
     * Replaces the static MediaStore.Images.Media.getBitmap only where Robolectric is configured
     * with this shadow.
     */
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        // The stream is closed even when decoding throws. decodeStream returns null for data it
        // cannot decode, and that null is returned as is.
        try (InputStream input = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
