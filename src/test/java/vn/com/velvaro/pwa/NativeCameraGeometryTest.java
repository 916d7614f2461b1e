/*
 * Checks NativeCameraGeometry against worked numbers: fitting an image centred inside a view,
 * mapping points both ways, testing points and quads against the drawn image and the guide,
 * deriving an integer focus rectangle, and rotating pixels by right angles.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeCameraGeometryTest {
    @Test public void fitLetterboxesTheImageAndMapsBothWays() {
        // Scale is min(1080/480, 1920/640) = 2.25, so the image draws at 1080x1440 with (1920 −
        // 1440) / 2 = 240 above it. Image point (240, 320) then maps to (240·2.25, 320·2.25 + 240)
        // = (540, 960).
        NativeCameraGeometry geometry = NativeCameraGeometry.fit(1080, 1920, 480, 640, 0, 0, 1080, 1920, 0);
        assertEquals(2.25f, geometry.scale, 0f);
        assertEquals(240f, geometry.imageTop, 0f);
        assertEquals(1440f, geometry.imageBottom - geometry.imageTop, 0f);
        assertArrayEquals(new float[]{540f, 960f}, geometry.imageToView(240, 320), 0.001f);
        assertArrayEquals(new float[]{240f, 320f}, geometry.viewToImage(540, 960), 0.001f);
        // Row 240, the drawn top, is inside, while row 1680 = 240 + 1440, the drawn bottom, is
        // outside.
        assertTrue(geometry.containsImage(0, 240));
        assertFalse(geometry.containsImage(0, 239));
        assertFalse(geometry.containsImage(0, 1680));
    }

    @Test public void fitRefusesEmptySizesAndNonFiniteBounds() {
        // Each call breaks one input, and fit answers null instead of a geometry.
        assertNull(NativeCameraGeometry.fit(0, 1920, 480, 640, 0, 0, 10, 10, 0));
        assertNull(NativeCameraGeometry.fit(1080, 1920, 480, -1, 0, 0, 10, 10, 0));
        assertNull(NativeCameraGeometry.fit(1080, 1920, 480, 640, Float.NaN, 0, 10, 10, 0));
        assertNull(NativeCameraGeometry.fit(1080, 1920, 480, 640, 0, 0, Float.POSITIVE_INFINITY, 10, 0));
        assertNull(NativeCameraGeometry.fit(1080, 1920, 480, 640, 0, 0, 10, 10, -1));
    }

    @Test public void containsGuideCountsTheEdgesAsInside() {
        NativeCameraGeometry geometry = NativeCameraGeometry.fit(1080, 1920, 480, 640, 100, 300, 900, 1500, 4);
        assertTrue(geometry.hasGuide());
        // Quads are eight floats, x then y for each corner. Points on the edge count as inside,
        // while a point past the edge, a NaN, six floats or null do not.
        assertTrue(geometry.containsGuide(new float[]{100, 300, 900, 300, 900, 1500, 100, 1500}));
        assertFalse(geometry.containsGuide(new float[]{99.9f, 300, 900, 300, 900, 1500, 100, 1500}));
        assertFalse(geometry.containsGuide(new float[]{100, 300, 900, 300, 900, 1500.1f, 100, 1500}));
        assertFalse(geometry.containsGuide(new float[]{100, 300, 900, 300, 900, Float.NaN, 100, 1500}));
        assertFalse(geometry.containsGuide(new float[]{100, 300, 900, 300, 900, 1500}));
        assertFalse(geometry.containsGuide(null));
        // A guide wholly outside the drawn image is empty and holds nothing.
        NativeCameraGeometry empty = NativeCameraGeometry.fit(1080, 1920, 480, 640, 0, 0, 1080, 200, 0);
        // That guide ends at row 200, which is above the image top at 240.
        assertFalse(empty.hasGuide());
        assertNull(empty.imageFocus());
        assertFalse(empty.containsGuide(new float[]{0, 0, 0, 0, 0, 0, 0, 0}));
    }

    @Test public void imageFocusRoundsInwardAndStaysInTheImage() {
        // Scale 0.5: left 10.2 gives ceil(20.4) = 21, right 300.3 gives floor(600.6) = 600.
        NativeCameraGeometry geometry = NativeCameraGeometry.fit(320, 240, 640, 480, 10.2f, 5.1f, 300.3f, 500, 0);
        // Scale is 0.5 with no offset. The expected array reads as left, top, width and height:
        // 600 − 21 = 579, and the bottom of 1000 is clamped to 480, so 480 − 11 = 469.
        assertArrayEquals(new int[]{21, 11, 579, 469}, geometry.imageFocus());
    }

    @Test public void rotatePixelTurnsClockwise() {
        // A quarter turn sends (x, y) to (479 − y, x). Half and three-quarter turns give (639 − x,
        // 479 − y) and (y, 639 − x). At 45 degrees the point is left unchanged.
        assertArrayEquals(new float[]{479, 0}, NativeCameraGeometry.rotatePixel(0, 0, 640, 480, 90), 0f);
        assertArrayEquals(new float[]{629, 469}, NativeCameraGeometry.rotatePixel(10, 10, 640, 480, 180), 0f);
        assertArrayEquals(new float[]{10, 629}, NativeCameraGeometry.rotatePixel(10, 10, 640, 480, 270), 0f);
        assertArrayEquals(new float[]{10, 20}, NativeCameraGeometry.rotatePixel(10, 20, 640, 480, 45), 0f);
    }
}
