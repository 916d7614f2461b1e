package vn.com.velvaro.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.MutableLiveData;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Plays the host's part for the screen under Robolectric, as tests and the start need it: the
 * caller's Intent, the document picker, the permission, the camera device and its frames.
 */
final class TicketScreen {
    static final String REQUEST = "3f2b8c4e-9a1d-4e5f-8b7c-6d5e4f3a2b1c";

    private TicketScreen() {}

    /** Starts the screen as the app's page does: with the mode and request id extras. */
    static ProductionCameraActivity start(String mode, String requestId) {
        Intent intent = new Intent().putExtra("native.ticket.mode", mode)
                .putExtra(ProductionCameraActivity.EXTRA_REQUEST_ID, requestId);
        ProductionCameraActivity activity = Robolectric.buildActivity(ProductionCameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Camera mode with the permission granted and a back camera registered. */
    static ProductionCameraActivity startCamera(String requestId) {
        grantAndAddBackCamera();
        ProductionCameraActivity activity = start("camera", requestId);
        awaitStatus(activity, "Đưa đủ 4 góc phiếu vào khung. Chạm màn hình để lấy nét.");
        return activity;
    }

    /**
     * Grants the permission and registers the camera device's stand-in: a back camera with a
     * flash, as the camera service lists it.
     */
    private static void grantAndAddBackCamera() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(640, 480), new Size(320, 240)}) {
            streams.addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size)
                    .addOutputSize(0x21, size); // JPEG, as the HAL lists it (BLOB)
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadowOf(application.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** CameraX keeps one provider a process: shut it down between runs. */
    static void shutDownCamera() throws Exception {
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get(10, TimeUnit.SECONDS)
                .shutdownAsync().get(10, TimeUnit.SECONDS);
    }

    /** The preview has no surface on this host: report its stream as a device would. */
    @SuppressWarnings("unchecked")
    static void streaming(ProductionCameraActivity activity) {
        PreviewView preview = field(activity, "previewView");
        ((MutableLiveData<PreviewView.StreamState>) preview.getPreviewStreamState()).setValue(PreviewView.StreamState.STREAMING);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a gray camera frame to the analyzer that the screen bound, then runs what it posts. */
    static void feed(ProductionCameraActivity activity, Mat gray) {
        idleFor(150); // past the analysis interval, and a newer timestamp
        ImageAnalysis analysis = field(activity, "analysis");
        assertNotNull("no analysis bound", analysis);
        ImageAnalysis.Analyzer analyzer = field(analysis, "mSubscribedAnalyzer");
        int width = gray.cols(), height = gray.rows();
        byte[] luminance = new byte[width * height];
        gray.get(0, 0, luminance);
        Object plane = proxy(ImageProxy.PlaneProxy.class, Map.of("getRowStride", width, "getPixelStride", 1,
                "getBuffer", ByteBuffer.wrap(luminance)));
        Object info = proxy(ImageInfo.class, Map.of("getTimestamp", System.nanoTime(), "getRotationDegrees", 0));
        analyzer.analyze((ImageProxy) proxy(ImageProxy.class, Map.of("getCropRect", new Rect(0, 0, width, height),
                "getWidth", width, "getHeight", height, "getFormat", ImageFormat.YUV_420_888,
                "getPlanes", new ImageProxy.PlaneProxy[]{(ImageProxy.PlaneProxy) plane}, "getImageInfo", info)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the document picker that the screen opened: a content:// file of these bytes, or none. */
    static void pick(Activity activity, byte[] bytes) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        if (bytes == null) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        } else {
            Uri uri = Uri.parse("content://documents/ticket.jpg");
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitFinish(Activity activity) {
        for (int i = 0; i < 1500 && !activity.isFinishing(); i++) idle();
        assertTrue("the screen did not finish", activity.isFinishing());
    }

    static void awaitStatus(Activity activity, String text) {
        TextView view = findText(activity, text);
        for (int i = 0; i < 1500 && view == null; i++) { idle(); view = findText(activity, text); }
        assertNotNull("no status " + text, view);
    }

    /** Lets background work run, then the main looper 20 ms on. */
    static void idle() {
        try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        idleFor(20);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The visible view whose whole text is this, or null. */
    static TextView findText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (text.contentEquals(((TextView) view).getText())) return (TextView) view;
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    private static Object proxy(Class<?> type, Map<String, Object> answers) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, arguments) -> answers.get(method.getName()));
    }
}
