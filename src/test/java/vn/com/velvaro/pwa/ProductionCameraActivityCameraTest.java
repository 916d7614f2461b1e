/*
 * Drives ProductionCameraActivity in camera mode through TicketScreen. TicketScreen grants or
 * withholds the camera permission, registers a back camera, marks the preview as streaming and
 * hands gray frames to the bound analyzer. The cases follow the status texts and buttons through
 * capture, a denied permission, a missing camera, the live corner guide, torch and exposure
 * control, cancelling, and a dismissed picker. The @After method shuts down the process-wide
 * CameraX provider, so no case inherits the camera another case bound.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.camera.core.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Camera mode, with a registered back camera standing in for the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductionCameraActivityCameraTest {
    /**
     * Runs after every case, including cases that never bound a camera.
     */
    @After public void shutDownCamera() throws Exception {
        TicketScreen.shutDownCamera();
    }

    @Test public void captureBindsTheCameraAndStartsProcessing() {
        ProductionCameraActivity activity = TicketScreen.startCamera(TicketScreen.REQUEST);
        assertTrue("the torch button shows", TicketScreen.findText(activity, "Đèn: Tắt") != null);
        Button shutter = (Button) TicketScreen.findText(activity, "Chụp phiếu");
        // The shutter stays disabled until the preview reports STREAMING.
        assertFalse(shutter.isEnabled());
        TicketScreen.streaming(activity);
        assertTrue(shutter.isEnabled());
        shutter.performClick();
        TicketScreen.awaitStatus(activity, "Đang xử lý ảnh phiếu…");
        // While a capture is in flight, the shutter and the library button are both disabled, so
        // neither a second capture nor an import can start.
        assertFalse(shutter.isEnabled());
        assertFalse(TicketScreen.findText(activity, "Chọn ảnh").isEnabled());
        // The stand-in camera takes no picture, so the capture stays pending until the user closes.
        for (int i = 0; i < 50; i++) TicketScreen.idle();
        assertFalse(activity.isFinishing());
        TicketScreen.findText(activity, "Đóng").performClick();
        // Closing while the capture is still pending cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test public void withoutPermissionTheSettingsButtonOpensTheAppDetails() {
        // A plain start grants nothing, so the activity asks for the camera permission itself.
        ProductionCameraActivity activity = TicketScreen.start("camera", TicketScreen.REQUEST);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The recorded request is answered by calling the callback directly with a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        TicketScreen.awaitStatus(activity, "Chưa có quyền camera. Bạn có thể chọn ảnh phiếu từ thư viện.");
        // A denial shows a settings button and keeps the library import available.
        View settings = TicketScreen.findText(activity, "Cài đặt");
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertTrue(TicketScreen.findText(activity, "Chọn ảnh").isEnabled());
        settings.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings button opens the app details page for the app's own package URI.
        assertEquals("package:vn.com.velvaro.pwa", opened.getDataString());
    }

    @Test public void deviceWithoutBackCameraSaysSo() {
        // The permission is granted but no camera is registered with the camera manager, so
        // binding finds no back camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProductionCameraActivity activity = TicketScreen.start("camera", TicketScreen.REQUEST);
        TicketScreen.awaitStatus(activity, "Thiết bị chưa có camera sau. Hãy chọn ảnh phiếu từ thư viện.");
        assertNull("the settings button is for a missing permission", TicketScreen.findText(activity, "Cài đặt"));
    }

    @Test public void liveGuideTurnsGreenAfterTwoFittingFrames() {
        ProductionCameraActivity activity = TicketScreen.startCamera(TicketScreen.REQUEST);
        TicketScreen.streaming(activity);
        // One fitting frame only shows the prompt; the ready status needs a second fitting frame
        // in a row.
        TicketScreen.feed(activity, TicketImages.ticket(480, 640, GUIDED));
        assertTrue(TicketScreen.findText(activity, "Đưa đủ 4 góc phiếu vào khung. Chạm để lấy nét.") != null);
        TicketScreen.feed(activity, TicketImages.ticket(480, 640, GUIDED));
        TicketScreen.awaitStatus(activity, "Đã nhận 4 góc. Bạn có thể chụp phiếu.");
        // A blank frame resets the count, so two more fitting frames are needed before the ready
        // status returns.
        TicketScreen.feed(activity, TicketImages.ticket(480, 640, null));
        TicketScreen.awaitStatus(activity, "Đưa đủ 4 góc phiếu vào khung. Chạm để lấy nét.");
        TicketScreen.feed(activity, TicketImages.ticket(480, 640, GUIDED));
        TicketScreen.feed(activity, TicketImages.ticket(480, 640, GUIDED));
        TicketScreen.awaitStatus(activity, "Đã nhận 4 góc. Bạn có thể chụp phiếu.");
        // No frame for 1.5 s clears the guide.
        TicketScreen.idleFor(2_000);
        TicketScreen.awaitStatus(activity, "Giữ phiếu rõ trong khung. Chạm màn hình để lấy nét.");
    }

    @Test public void torchAndExposureFollowTheControls() {
        ProductionCameraActivity activity = TicketScreen.startCamera(TicketScreen.REQUEST);
        TicketScreen.streaming(activity);
        // The registered camera lists a flash, so the torch control is offered and its label
        // follows each click.
        TicketScreen.findText(activity, "Đèn: Tắt").performClick();
        TicketScreen.awaitStatus(activity, "Đèn: Bật");
        Camera camera = TicketScreen.field(activity, "camera");
        assertEquals(0, camera.getCameraInfo().getExposureState().getExposureCompensationIndex());
        TicketScreen.idleFor(1_000); // exposure changes at most once a second
        // A blank frame is uniform gray 45 with no ticket, dark enough to raise the exposure
        // compensation by one step of the registered camera's 1/3 step.
        TicketScreen.feed(activity, TicketImages.ticket(480, 640, null));
        // A dark frame asks for floor(0.66 / (1/3)) = 1 step more.
        assertEquals(1, camera.getCameraInfo().getExposureState().getExposureCompensationIndex());
    }

    @Test public void closeAndBackCancelWithTheRequestId() {
        // Checks both ways out: the Close button after a camera start, and the back gesture on a
        // screen started with neither permission nor camera.
        for (boolean back : new boolean[]{false, true}) {
            ProductionCameraActivity activity = back ? TicketScreen.start("camera", TicketScreen.REQUEST) : TicketScreen.startCamera(TicketScreen.REQUEST);
            if (back) activity.getOnBackPressedDispatcher().onBackPressed();
            else TicketScreen.findText(activity, "Đóng").performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            // Either path echoes the canonical request id along with the cancel reason.
            assertEquals(TicketScreen.REQUEST, shadowOf(activity).getResultIntent().getStringExtra(ProductionCameraActivity.EXTRA_REQUEST_ID));
            assertEquals("Đã hủy chụp hoặc chọn ảnh.", shadowOf(activity).getResultIntent().getStringExtra(ProductionCameraActivity.EXTRA_REASON));
        }
    }

    @Test public void dismissedPickerReturnsToThePreview() {
        ProductionCameraActivity activity = TicketScreen.startCamera(TicketScreen.REQUEST);
        TicketScreen.findText(activity, "Chọn ảnh").performClick();
        // Opening the picker in camera mode unbinds the camera and leaves the field null.
        assertNull(TicketScreen.field(activity, "camera"));
        TicketScreen.pick(activity, null);
        assertFalse(activity.isFinishing());
        // A cancelled pick in camera mode keeps the screen open and binds the camera again.
        TicketScreen.awaitStatus(activity, "Đưa đủ 4 góc phiếu vào khung. Chạm màn hình để lấy nét.");
        assertTrue(TicketScreen.field(activity, "camera") != null);
    }

    /** Inside the portrait guide of the 320x470 screen, for a 480x640 frame. */
    private static final org.opencv.core.Point[] GUIDED = {new org.opencv.core.Point(120, 150),
            new org.opencv.core.Point(360, 165), new org.opencv.core.Point(350, 380), new org.opencv.core.Point(110, 370)};
}
