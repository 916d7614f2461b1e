/*
 * Drives ProductionCameraActivity in library mode. TicketScreen answers the document picker with
 * JPEG bytes, non-image bytes or a cancel. The cases read back the result Intent, the JPEG it
 * names under the cache's native-tickets folder, and the status text when the screen stays open. A
 * final case seeds that folder with aged files to check the cleanup that runs at start.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Library mode: the picker, the import and its answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductionCameraActivityImportTest {
    @Test public void importedTicketComesBackCroppedAsJpeg() {
        ProductionCameraActivity activity = TicketScreen.start("library", TicketScreen.REQUEST);
        TicketScreen.pick(activity, TicketImages.jpeg(TicketImages.ticket(640, 480, TicketImages.CORNERS)));
        TicketScreen.awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File jpeg = new File(result.getStringExtra(ProductionCameraActivity.EXTRA_PATH));
        // The result file sits directly in the cache's native-tickets folder.
        assertEquals(new File(activity.getCacheDir(), "native-tickets"), jpeg.getParentFile());
        assertTrue(result.getBooleanExtra(ProductionCameraActivity.EXTRA_CROPPED, false));
        assertEquals("", result.getStringExtra(ProductionCameraActivity.EXTRA_REASON));
        assertEquals(TicketScreen.REQUEST, result.getStringExtra(ProductionCameraActivity.EXTRA_REQUEST_ID));
        // A real JPEG of the upright ticket (about 250 wide, 290 tall); the copied import is gone.
        Bitmap ticket = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(250 / 290.0, ticket.getWidth() / (double) ticket.getHeight(), 0.05);
        assertEquals(1, jpeg.getParentFile().list().length);
    }

    @Test public void photoWithoutTicketComesBackUncroppedWithTheReason() {
        ProductionCameraActivity activity = TicketScreen.start("library", TicketScreen.REQUEST);
        TicketScreen.pick(activity, TicketImages.jpeg(TicketImages.ticket(640, 480, null)));
        TicketScreen.awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A default of true makes the assertion fail when the extra is missing, instead of passing
        // on a default.
        assertFalse(result.getBooleanExtra(ProductionCameraActivity.EXTRA_CROPPED, true));
        assertEquals("Chưa nhận đủ bốn góc phiếu.", result.getStringExtra(ProductionCameraActivity.EXTRA_REASON));
        Bitmap photo = BitmapFactory.decodeFile(result.getStringExtra(ProductionCameraActivity.EXTRA_PATH));
        // The uncropped result keeps the full 640 width of the picked photo.
        assertEquals(640, photo.getWidth());
    }

    @Test public void fileThatIsNoImageLeavesTheScreenOpen() {
        ProductionCameraActivity activity = TicketScreen.start("library", TicketScreen.REQUEST);
        TicketScreen.pick(activity, "not an image".getBytes());
        // Undecodable bytes leave the screen open with a failure status rather than returning a
        // result.
        TicketScreen.awaitStatus(activity, "Chưa xử lý được ảnh. Hãy chụp lại hoặc chọn ảnh rõ hơn.");
        assertFalse(activity.isFinishing());
        // A failed import leaves no file behind.
        assertEquals(0, new File(activity.getCacheDir(), "native-tickets").list().length);
        Button library = (Button) TicketScreen.findText(activity, "Chọn ảnh");
        assertTrue(library.isEnabled());
        library.performClick();
        // The library button opens a fresh ACTION_OPEN_DOCUMENT picker so the user can try again.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void dismissedPickerCancelsAndEchoesOnlyCanonicalRequestIds() {
        // A request id of dashed digits is not echoed: the id extra comes back null while the
        // cancel reason is still set.
        ProductionCameraActivity activity = TicketScreen.start("library", "1-2-3-4-5");
        TicketScreen.pick(activity, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNull(result.getStringExtra(ProductionCameraActivity.EXTRA_REQUEST_ID));
        assertEquals("Đã hủy chụp hoặc chọn ảnh.", result.getStringExtra(ProductionCameraActivity.EXTRA_REASON));
        // Upper case is still canonical.
        activity = TicketScreen.start("library", TicketScreen.REQUEST.toUpperCase());
        TicketScreen.pick(activity, null);
        assertEquals(TicketScreen.REQUEST.toUpperCase(), shadowOf(activity).getResultIntent()
                .getStringExtra(ProductionCameraActivity.EXTRA_REQUEST_ID));
    }

    @Test public void startRemovesOnlyExpiredTicketFiles() throws IOException {
        File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "native-tickets");
        assertTrue(directory.mkdirs());
        // Sets up an import- file aged 25 h, a ticket- file aged 23 h and a notes- file aged 25 h.
        // Only the first may go, so the age limit lies between 23 and 25 hours and the notes-
        // prefix is left alone.
        File expired = file(directory, "import-0b7c9a52-1d2e-4f3a-8b4c-5d6e7f8a9b0c.jpg", 25);
        File recent = file(directory, "ticket-1b7c9a52-1d2e-4f3a-8b4c-5d6e7f8a9b0c.jpg", 23);
        File other = file(directory, "notes-0b7c9a52-1d2e-4f3a-8b4c-5d6e7f8a9b0c.jpg", 25);
        ProductionCameraActivity activity = TicketScreen.start("library", TicketScreen.REQUEST);
        // Cleanup finishes asynchronously, so the loop polls up to 500 idles until the expired
        // file is gone.
        for (int i = 0; i < 500 && expired.exists(); i++) TicketScreen.idle();
        assertFalse(expired.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());
        // Cleanup alone does not finish the screen.
        assertFalse(activity.isFinishing());
    }

    private static File file(File directory, String name, int hoursOld) throws IOException {
        File file = new File(directory, name);
        assertTrue(file.createNewFile());
        // 3_600_000L is one hour in milliseconds, and the long literal keeps the product in long
        // arithmetic.
        assertTrue(file.setLastModified(System.currentTimeMillis() - hoursOld * 3_600_000L));
        return file;
    }
}
