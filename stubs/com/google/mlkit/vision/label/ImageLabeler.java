// Stand-in for ML Kit's ImageLabeler (no served package labels pictures): computes labels from
// the pixels. A picture with no coloured pixel is "Monochrome"; otherwise up to three colour names
// (Red, Yellow, Green, Cyan, Blue, Magenta), most pixels first, each with its share of the
// picture's pixels as confidence.
package com.google.mlkit.vision.label;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class ImageLabeler {
    private static final String[] COLOURS = {"Red", "Yellow", "Green", "Cyan", "Blue", "Magenta"};
    /** Pixels below this saturation or value count as grey. */
    private static final float MIN_SATURATION = 0.2f;
    private static final float MIN_VALUE = 0.15f;
    private static final int MAX_SAMPLES_PER_SIDE = 200;

    ImageLabeler() {
    }

    public Task<List<ImageLabel>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        // Only bitmaps are labelled here; ML Kit also accepts other InputImage sources.
        if (bitmap == null) {
            return Tasks.forException(new IllegalArgumentException("Only bitmap images can be labelled"));
        }
        // The task is already complete here, unlike ML Kit's asynchronous one.
        return Tasks.forResult(label(bitmap));
    }

    private static List<ImageLabel> label(Bitmap bitmap) {
        int[] counts = new int[COLOURS.length];
        int total = 0;
        int stepX = Math.max(1, bitmap.getWidth() / MAX_SAMPLES_PER_SIDE);
        int stepY = Math.max(1, bitmap.getHeight() / MAX_SAMPLES_PER_SIDE);
        float[] hsv = new float[3];
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                total++;
                Color.colorToHSV(bitmap.getPixel(x, y), hsv);
                if (hsv[1] >= MIN_SATURATION && hsv[2] >= MIN_VALUE) {
                    // Six hue sectors of 60 degrees, centred on red at 0.
                    counts[(int) ((hsv[0] + 30) / 60) % COLOURS.length]++;
                }
            }
        }
        List<ImageLabel> labels = new ArrayList<>();
        while (labels.size() < 3) {
            int best = 0;
            for (int i = 1; i < counts.length; i++) {
                if (counts[i] > counts[best]) best = i;
            }
            if (counts[best] == 0) break;
            labels.add(new ImageLabel(COLOURS[best], (float) counts[best] / total, best));
            counts[best] = 0;
        }
        if (labels.isEmpty()) {
            labels.add(new ImageLabel("Monochrome", 1f, COLOURS.length));
        }
        return labels;
    }
}
