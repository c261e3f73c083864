// Stand-in for CameraX's ImageAnalysis (a device API; only early alphas had this form of the
// analyzer, and none is served): the one interface the app implements.
package androidx.camera.core;

public class ImageAnalysis {
    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }
}
