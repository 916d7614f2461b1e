/*
 * Fits a camera image into a view with uniform scaling and centring, then intersects a
 * caller-given guide rectangle with the visible image, inset by a safety margin. fit validates the
 * inputs and builds the immutable result. imageToView and viewToImage convert coordinates with the
 * same scale and offsets. containsGuide tests detected corners against the guide, and imageFocus
 * maps the guide back to an image-pixel crop.
 */
package vn.com.velvaro.pwa;

public final class NativeCameraGeometry {
    public final int viewWidth;
    public final int viewHeight;
    public final int imageWidth;
    public final int imageHeight;
    public final float scale;
    public final float imageLeft;
    public final float imageTop;
    public final float imageRight;
    public final float imageBottom;
    public final float guideLeft;
    public final float guideTop;
    public final float guideRight;
    public final float guideBottom;

    private NativeCameraGeometry(int viewWidth, int viewHeight, int imageWidth, int imageHeight,
                                 float guideMinLeft, float guideMinTop, float guideMaxRight,
                                 float guideMaxBottom, float safeMargin) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // The smaller ratio lets the whole image fit. For a 1080x1920 view and a 1080x1440 image
        // the ratios are 1.0 and 1.333, so scale is 1.0 and imageTop is (1920-1440)/2 = 240.
        scale = Math.min(viewWidth / (float) imageWidth, viewHeight / (float) imageHeight);
        imageLeft = (viewWidth - imageWidth * scale) / 2f;
        imageTop = (viewHeight - imageHeight * scale) / 2f;
        imageRight = imageLeft + imageWidth * scale;
        imageBottom = imageTop + imageHeight * scale;
        // A large margin or tight min/max bounds can make the guide empty or inverted; hasGuide
        // reports that case.
        guideLeft = Math.max(guideMinLeft, imageLeft + safeMargin);
        guideTop = Math.max(guideMinTop, imageTop + safeMargin);
        guideRight = Math.min(guideMaxRight, imageRight - safeMargin);
        guideBottom = Math.min(guideMaxBottom, imageBottom - safeMargin);
    }

    public static NativeCameraGeometry fit(int viewWidth, int viewHeight, int imageWidth,
                                    int imageHeight, float guideMinLeft, float guideMinTop,
                                    float guideMaxRight, float guideMaxBottom, float safeMargin) {
        // Returns null instead of throwing; a zero size would make scale infinite or NaN.
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0
                || !Float.isFinite(guideMinLeft) || !Float.isFinite(guideMinTop)
                || !Float.isFinite(guideMaxRight) || !Float.isFinite(guideMaxBottom)
                || !Float.isFinite(safeMargin) || safeMargin < 0f) return null;
        return new NativeCameraGeometry(viewWidth, viewHeight, imageWidth, imageHeight,
                guideMinLeft, guideMinTop, guideMaxRight, guideMaxBottom, safeMargin);
    }

    public float[] imageToView(double imageX, double imageY) {
        return new float[]{(float) (imageLeft + imageX * scale), (float) (imageTop + imageY * scale)};
    }

    public float[] viewToImage(float viewX, float viewY) {
        // Results can lie outside the image; containsImage tests the view point first.
        return new float[]{(viewX - imageLeft) / scale, (viewY - imageTop) / scale};
    }

    public boolean containsImage(float x, float y) {
        // Half-open bounds: a point exactly on the right or bottom edge counts as outside.
        return Float.isFinite(x) && Float.isFinite(y)
                && x >= imageLeft && x < imageRight && y >= imageTop && y < imageBottom;
    }

    public boolean hasGuide() {
        return guideRight > guideLeft && guideBottom > guideTop;
    }

    public boolean containsGuide(float[] viewCorners) {
        // Expects four flattened x,y pairs; here the guide edges are inclusive.
        if (!hasGuide() || viewCorners == null || viewCorners.length != 8) return false;
        for (int i = 0; i < viewCorners.length; i += 2) {
            if (!Float.isFinite(viewCorners[i]) || !Float.isFinite(viewCorners[i + 1])
                    || viewCorners[i] < guideLeft || viewCorners[i] > guideRight
                    || viewCorners[i + 1] < guideTop || viewCorners[i + 1] > guideBottom) return false;
        }
        return true;
    }

    public int[] imageFocus() {
        if (!hasGuide()) return null;
        // Ceil on left/top and floor on right/bottom keep the crop inside the guide, while the
        // clamps keep it in the image and at least one pixel wide. With guideLeft 40, imageLeft 0
        // and scale 0.5, left is 80.
        int left = Math.max(0, Math.min(imageWidth - 1, (int) Math.ceil((guideLeft - imageLeft) / scale)));
        int top = Math.max(0, Math.min(imageHeight - 1, (int) Math.ceil((guideTop - imageTop) / scale)));
        int right = Math.max(left + 1, Math.min(imageWidth, (int) Math.floor((guideRight - imageLeft) / scale)));
        int bottom = Math.max(top + 1, Math.min(imageHeight, (int) Math.floor((guideBottom - imageTop) / scale)));
        return new int[]{left, top, right - left, bottom - top};
    }

    // Maps a raw frame pixel into the frame rotated clockwise by the given degrees.
    public static float[] rotatePixel(int x, int y, int rawWidth, int rawHeight, int rotation) {
        // For a 640x480 frame at 90 degrees, pixel (0,0) maps to (479,0); any other rotation value
        // returns the pixel unchanged.
        if (rotation == 90) return new float[]{rawHeight - 1 - y, x};
        if (rotation == 180) return new float[]{rawWidth - 1 - x, rawHeight - 1 - y};
        if (rotation == 270) return new float[]{y, rawWidth - 1 - x};
        return new float[]{x, y};
    }
}
