// Stand-in for ML Kit's default ImageLabelerOptions: the stand-in labeller has no options.
package com.google.mlkit.vision.label.defaults;

public class ImageLabelerOptions {
    /**
     * Carries no confidence threshold, unlike ML Kit's options.
     */
    public static final ImageLabelerOptions DEFAULT_OPTIONS = new ImageLabelerOptions();

    private ImageLabelerOptions() {
    }
}
