// Stand-in for CameraX's ImageProxy (a device API): a camera frame; the app only passes null.
package androidx.camera.core;

public interface ImageProxy {
}
