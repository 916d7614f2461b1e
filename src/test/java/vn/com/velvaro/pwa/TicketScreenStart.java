/*
 * Runs the screen once from the command line and prints what it shows. start reads the mode,
 * request id and image path from system properties. Library mode sends the file's bytes through
 * the picker, waits for a result or the failure status, prints the result extras and copies the
 * JPEG out. Any other mode starts the camera, reports the preview as streaming, prints the
 * buttons, feeds the image twice if one is given, then closes and prints the cancel result.
 */
package vn.com.velvaro.pwa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the screen the way the app's page does, with Robolectric as the Android host.
 * The default test run leaves it out; the README gives its command:
 * mvn test -Dtest=TicketScreenStart -Dticket.mode=library|camera -Dticket.requestId=ID [-Dticket.image=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketScreenStart {
    @Test public void start() throws Exception {
        String mode = System.getProperty("ticket.mode", "library");
        String requestId = System.getProperty("ticket.requestId", TicketScreen.REQUEST);
        // An empty image path means no image, and camera mode then feeds no frames.
        String image = System.getProperty("ticket.image", "");
        // Any mode other than library, including a misspelt one, takes the camera path.
        if ("library".equals(mode)) library(requestId, image);
        else camera(requestId, image);
    }

    private static void library(String requestId, String image) throws IOException {
        byte[] bytes;
        // RuntimeException is caught as well, since Path.of throws InvalidPathException for a
        // malformed path. Either failure prints a message and stops before the screen starts.
        try {
            bytes = Files.readAllBytes(Path.of(image));
        } catch (IOException | RuntimeException error) {
            System.out.println("Cannot read the image file '" + image + "': " + error);
            return;
        }
        ProductionCameraActivity activity = TicketScreen.start("library", requestId);
        TicketScreen.pick(activity, bytes);
        String failure = "Chưa xử lý được ảnh. Hãy chụp lại hoặc chọn ảnh rõ hơn.";
        // Allows up to 3000 idles of at least 40 ms each. The loop also stops on the failure
        // status, because a failed import leaves the screen open instead of finishing.
        for (int i = 0; i < 3000 && !activity.isFinishing() && TicketScreen.findText(activity, failure) == null; i++) {
            TicketScreen.idle();
        }
        if (!activity.isFinishing()) {
            System.out.println("The screen stays open. Status: " + status(activity));
            return;
        }
        printResult(activity);
        String path = shadowOf(activity).getResultIntent().getStringExtra(ProductionCameraActivity.EXTRA_PATH);
        if (path != null) {
            // The host's cache folder is removed when Robolectric ends: keep a copy.
            Path kept = Path.of("target", "tickets", Path.of(path).getFileName().toString()).toAbsolutePath();
            Files.createDirectories(kept.getParent());
            // REPLACE_EXISTING lets a repeated run overwrite a kept file of the same name.
            Files.copy(Path.of(path), kept, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("JPEG kept at " + kept);
        }
    }

    private static void camera(String requestId, String image) throws Exception {
        Mat frame = null;
        if (!image.isEmpty()) {
            NativeTicketDetector.initialize();
            // initialize loads OpenCV before imread. The frame is read as gray because feed copies
            // one byte per pixel into the luminance plane.
            frame = Imgcodecs.imread(image, Imgcodecs.IMREAD_GRAYSCALE);
            // imread returns an empty Mat instead of throwing when the file cannot be decoded.
            if (frame.empty()) {
                System.out.println("Cannot read the image file '" + image + "' as an image.");
                return;
            }
        }
        try {
            ProductionCameraActivity activity = TicketScreen.startCamera(requestId);
            System.out.println("Camera bound. Status: " + status(activity));
            TicketScreen.streaming(activity);
            System.out.println("Preview reported as streaming.");
            printButtons(activity);
            if (frame != null) {
                // Feeds two frames because the guide turns ready only after two fitting frames in
                // a row.
                for (int i = 1; i <= 2; i++) {
                    TicketScreen.feed(activity, frame);
                    System.out.println("Frame " + i + " analysed. Status: " + status(activity));
                }
            }
            TicketScreen.findText(activity, "Đóng").performClick();
            printResult(activity);
        } finally {
            // Shuts down the CameraX provider even when a step throws, so a later run in the same
            // process starts without a bound camera.
            TicketScreen.shutDownCamera();
        }
    }

    private static void printResult(Activity activity) {
        int code = shadowOf(activity).getResultCode();
        // Result codes other than OK and CANCELED print as their number.
        System.out.println("Result: " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code));
        Intent result = shadowOf(activity).getResultIntent();
        for (String key : new String[]{ProductionCameraActivity.EXTRA_PATH, ProductionCameraActivity.EXTRA_CROPPED,
                ProductionCameraActivity.EXTRA_REASON, ProductionCameraActivity.EXTRA_REQUEST_ID}) {
            // When the result Intent or its extras bundle is missing, every key prints as null.
            System.out.println("  " + key + " = " + (result == null || result.getExtras() == null ? null : result.getExtras().get(key)));
        }
    }

    private static void printButtons(Activity activity) {
        for (String text : new String[]{"Đóng", "Cài đặt", "Đèn: Tắt", "Đèn: Bật", "Chọn ảnh", "Chụp phiếu"}) {
            TextView button = TicketScreen.findText(activity, text);
            // Prints only Buttons, so a status TextView with the same text is skipped.
            if (button instanceof Button) System.out.println("Button '" + text + "' shown, " + (button.isEnabled() ? "enabled" : "disabled"));
        }
    }

    private static String status(ProductionCameraActivity activity) {
        // Reads the private status TextView through reflection.
        return ((TextView) TicketScreen.field(activity, "status")).getText().toString();
    }
}
