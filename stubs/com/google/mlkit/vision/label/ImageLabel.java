// Stand-in for ML Kit's ImageLabel (no served package labels pictures): one label with its
// confidence and index; toString goes through zzc as ML Kit's does.
package com.google.mlkit.vision.label;

import com.google.android.gms.internal.mlkit_vision_label_common.zzd;

public class ImageLabel {
    private final String text;
    private final float confidence;
    private final int index;

    ImageLabel(String text, float confidence, int index) {
        this.text = text;
        this.confidence = confidence;
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return zzd.zza("ImageLabel").zza("text", text).zzb("confidence", confidence).zzc("index", index).toString();
    }
}
