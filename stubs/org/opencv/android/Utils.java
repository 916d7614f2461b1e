// Stand-in for OpenCV's Android bitmap bridge, whose native part exists only on Android. On the
// JVM host it copies an 8-bit gray Mat into an Android Bitmap of the same size through setPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {
    private Utils() {}

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols(), height = mat.rows();
        if (mat.type() != CvType.CV_8UC1 || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Expects an 8-bit gray Mat of the bitmap's size");
        }
        byte[] gray = new byte[width * height];
        mat.get(0, 0, gray);
        int[] pixels = new int[gray.length];
        for (int i = 0; i < gray.length; i++) {
            int value = gray[i] & 0xff;
            pixels[i] = 0xff000000 | value << 16 | value << 8 | value;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
