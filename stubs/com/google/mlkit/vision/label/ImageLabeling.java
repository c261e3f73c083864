// Stand-in for ML Kit's ImageLabeling entry point: gives the stand-in labeller.
package com.google.mlkit.vision.label;

import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

public class ImageLabeling {
    /**
     * Options are ignored here; ML Kit applies their confidence threshold.
     */
    public static ImageLabeler getClient(ImageLabelerOptions options) {
        return new ImageLabeler();
    }
}
