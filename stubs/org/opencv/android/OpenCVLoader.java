// Stand-in for OpenCV's Android loader, whose native library exists only on Android. On the JVM
// host it loads the desktop natives that org.openpnp:opencv ships for this machine.
package org.opencv.android;

public final class OpenCVLoader {
    private OpenCVLoader() {}

    /** Loads the native library; false when this machine has none. */
    public static boolean initLocal() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            return false;
        }
    }
}
