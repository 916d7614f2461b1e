/*
 * Runs NativeTicketDetector on drawn ticket images under Robolectric with native graphics. detect
 * must return the four corners in order, or a reason, and may be limited to a guide rectangle.
 * prepare must straighten and crop a decoded photo, or return it whole together with the reason.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeTicketDetectorTest {
    @Test public void detectFindsTheDrawnCornersInOrder() {
        NativeTicketDetector.Result result = NativeTicketDetector.detect(TicketImages.ticket(640, 480, TicketImages.CORNERS), null);
        assertTrue(result.reason, result.detected());
        // Corners come back in the drawn order, top-left, top-right, bottom-right, bottom-left,
        // and each must lie within 6 px of where it was drawn.
        for (int i = 0; i < 4; i++) {
            Point found = result.corners[i], drawn = TicketImages.CORNERS[i];
            assertTrue(found + " vs " + drawn, Math.hypot(found.x - drawn.x, found.y - drawn.y) < 6);
        }
    }

    @Test public void blankImageGivesNoCornersAndAReason() {
        NativeTicketDetector.Result result = NativeTicketDetector.detect(TicketImages.ticket(640, 480, null), null);
        assertFalse(result.detected());
        assertEquals("Chưa nhận đủ bốn góc phiếu.", result.reason);
    }

    @Test public void ticketOutsideTheGuideAsksForAllFourCorners() {
        // The guide spans x 220 to 420 and y 100 to 380, but the drawn corners reach x 185 and 450
        // and y 90 to 400, so the ticket is not wholly inside it.
        NativeTicketDetector.Result result = NativeTicketDetector.detect(TicketImages.ticket(640, 480, TicketImages.CORNERS), new Rect(220, 100, 200, 280));
        assertFalse(result.detected());
        assertEquals("Đưa đủ bốn góc phiếu vào khung.", result.reason);
    }

    @Test public void prepareCropsAndStraightensTheTicket() {
        // prepare takes an Android Bitmap, so the drawn image goes through a JPEG encode and
        // decode first.
        Bitmap photo = decode(TicketImages.ticket(640, 480, TicketImages.CORNERS));
        NativeTicketDetector.Prepared prepared = NativeTicketDetector.prepare(photo, null);
        assertTrue(prepared.cropped);
        // A successful crop reports an empty reason, not null.
        assertEquals("", prepared.reason);
        // The drawn ticket is about 250 wide and 290 tall.
        assertEquals(250 / 290.0, prepared.bitmap.getWidth() / (double) prepared.bitmap.getHeight(), 0.05);
    }

    @Test public void prepareWithoutTicketKeepsTheWholePhotoWithTheReason() {
        NativeTicketDetector.Prepared prepared = NativeTicketDetector.prepare(decode(TicketImages.ticket(640, 480, null)), null);
        assertFalse(prepared.cropped);
        assertEquals("Chưa nhận đủ bốn góc phiếu.", prepared.reason);
        assertEquals(640, prepared.bitmap.getWidth());
        assertEquals(480, prepared.bitmap.getHeight());
    }

    /**
     * Round-trips an OpenCV image through JPEG bytes into an Android Bitmap.
     */
    private static Bitmap decode(Mat image) {
        byte[] jpeg = TicketImages.jpeg(image);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
