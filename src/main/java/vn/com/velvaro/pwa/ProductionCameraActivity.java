/*
 * Runs a full-screen back-camera screen that binds preview, frame analysis and still capture
 * through CameraX, or imports a photo through the system document picker. Analysis frames are
 * throttled, reduced to their luminance plane, rotated upright and passed to NativeTicketDetector,
 * and the detected corners are drawn over a guide rectangle that turns green after two consecutive
 * fits. A captured or imported file is decoded upright, passed to NativeTicketDetector.prepare and
 * re-encoded as a size-capped JPEG in the cache directory, and its path goes back in the result
 * intent. The main thread and one background executor share volatile flags, while the counters
 * cameraVersion, geometryVersion and workVersion let each late callback see that it is stale and
 * drop itself. startCamera needs a laid-out preview and runs again after each unbindCamera.
 */
package vn.com.velvaro.pwa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Full-screen ticket capture. Live detection on the analysis stream guides the
 * user; the captured or imported photo is prepared into a JPEG whose path is
 * returned to the caller.
 */
public final class ProductionCameraActivity extends ComponentActivity {

    /**
     * Keys of the result intent. EXTRA_REQUEST_ID is also read from the launching intent, checked
     * in onCreate, and echoed back in both the OK and the cancel result so the caller can match
     * the answer to its request.
     */
    public static final String EXTRA_PATH = "native.ticket.path";
    public static final String EXTRA_CROPPED = "native.ticket.cropped";
    public static final String EXTRA_REASON = "native.ticket.reason";
    public static final String EXTRA_REQUEST_ID = "native.ticket.requestId";

    /**
     * MAX_INPUT_BYTES caps the bytes copied from a picked document (24 MiB). MAX_OUTPUT_BYTES is
     * the ceiling for the final JPEG, which finishFile shrinks toward. MAX_IMAGE_EDGE bounds the
     * decoded edge: a 9000 px edge is sampled by 2 (4500, still too long), then by 4 (2250).
     */
    private static final long MAX_INPUT_BYTES = 24L * 1024L * 1024L;
    private static final long MAX_OUTPUT_BYTES = 8L * 1024L * 1024L;
    private static final int MAX_IMAGE_EDGE = 4096;
    // About 8 analyzed frames per second.
    private static final long ANALYSIS_INTERVAL_MS = 125L;
    /**
     * One thread runs detector setup, cache cleanup, every analyzed frame and every capture or
     * import job, so these never overlap. A running import delays analysis frames. shutdownNow in
     * onDestroy interrupts the current job, and the import copy loop checks for that interrupt.
     */
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A refusal does not close the screen. It only shows a message, so the library button remains
     * the way forward.
     */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) startCamera();
                else showUnavailable("Chưa có quyền camera. Bạn có thể chọn ảnh phiếu từ thư viện.");
            });
    /**
     * A null uri means the picker was dismissed. In library-only mode nothing else can be done, so
     * the capture is cancelled. Otherwise the camera that openLibrary unbound is started again.
     */
    private final ActivityResultLauncher<String[]> imagePicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // Cleared before anything else so that startCamera, which refuses to run while the
                // picker is marked open, can proceed.
                libraryOpen = false;
                if (uri == null) {
                    if (this.libraryOnly) cancelCapture();
                    else { processing = false; refreshButtons(); startCamera(); }
                } else importPhoto(uri);
            });

    private FrameLayout root;
    private PreviewView previewView;
    private TicketOverlay overlay;
    private LinearLayout buttons;
    private TextView status;
    private Button settings;
    private Button torch;
    private Button library;
    private Button shutter;
    private ProcessCameraProvider provider;
    private Camera camera;
    private ImageAnalysis analysis;
    private ImageCapture imageCapture;
    private DisplayManager displays;
    /**
     * Written by layoutControls on the main thread and read by analyze on the executor, hence
     * volatile. analyze and capturePhoto take a local snapshot of it.
     */
    private volatile Guide guide;
    /**
     * Polls every 500 ms while resumed. If no new frame has arrived, or no detector result has
     * been produced, for more than 1.5 s, it clears the outline and the fit streak so a frozen
     * green border is never left on screen. onResume starts it and onPause and onDestroy remove
     * it.
     */
    private final Runnable staleFrames = new Runnable() {
        @Override public void run() {
            if (!resumed || ending) return;
            long now = SystemClock.elapsedRealtime();
            if (!processing && !libraryOpen && camera != null
                    && (now - lastFreshFrameAt > 1_500L || now - lastResultAt > 1_500L)) {
                consecutiveFits = 0;
                overlay.show(null, false);
                status.setText("Giữ phiếu rõ trong khung. Chạm màn hình để lấy nét.");
            }
            // Reposts itself unconditionally while resumed, so one post from onResume keeps the
            // check running.
            main.postDelayed(this, 500L);
        }
    };
    /**
     * Geometry of the last analysis result the main thread accepted. The overlay draws the guide
     * from it, focusAt uses it to reject taps outside the image, and capturePhoto snapshots it. It
     * is null after every invalidateGeometry until a new result is accepted.
     */
    private volatile NativeCameraGeometry displayedGeometry;
    private volatile boolean detectorReady;
    private volatile boolean resumed;
    private volatile boolean processing;
    private volatile boolean ending;
    private volatile boolean zoomReady;
    /**
     * Bumped by each capture or import job and by cancelCapture. Background work carries its own
     * job number, and results or failures whose number no longer matches are dropped.
     */
    private volatile long workVersion;
    private String requestId;
    /**
     * libraryOnly comes from the launch mode. libraryLaunched is saved so a recreated activity
     * does not open the picker a second time. libraryOpen is true while the picker is showing and
     * blocks camera start and rebinds.
     */
    private boolean libraryOnly;
    private boolean libraryLaunched;
    private boolean libraryOpen;
    private boolean torchOn;
    private volatile boolean previewStreaming;
    private volatile long lastAnalysisAt;
    /**
     * previousFrameTimestamp is only touched on the executor and drops repeated or older frames
     * before analysis. acceptedFrameTimestamp is only touched on the main thread and keeps the
     * overlay from going back to an older frame if posted results arrive out of order.
     */
    private long previousFrameTimestamp;
    private long acceptedFrameTimestamp;
    private volatile long lastFreshFrameAt;
    private volatile long lastResultAt;
    /**
     * Counts consecutive accepted results whose corners contain the guide. Two in a row mark the
     * guide ready. Any miss, geometry reset or image-size change sets it back to zero.
     */
    private int consecutiveFits;
    private long lastExposureAt;
    private int exposureTarget;
    /**
     * The layout insets start at -1 so the first real layout always runs layoutControls, even when
     * both system insets are zero.
     */
    private int layoutWidth;
    private int layoutHeight;
    private int windowInsetTop;
    private int windowInsetBottom;
    private int layoutInsetTop = -1;
    private int layoutInsetBottom = -1;
    // Bumped on every bind and unbind; callbacks carrying an older value are
    // ignored.
    private volatile int cameraVersion;
    /**
     * Bumped by invalidateGeometry. An analysis result is posted with the value it started under
     * and is discarded if any invalidation happened meanwhile.
     */
    private volatile int geometryVersion;
    /**
     * Display rotation at bind time. The display listener compares against it to rebind on a
     * rotation that reaches the display without the activity seeing a size change.
     */
    private int boundRotation;
    /**
     * Retries while the preview has no view port yet: up to 12 tries, 100 ms apart, before giving
     * up with a message.
     */
    private int bindAttempts;
    /**
     * NaN until the first zoom state of a binding, so that first value is never counted as a zoom
     * change.
     */
    private float observedZoomRatio = Float.NaN;
    /**
     * Together with minimumZoomRequested, this limits the request for the minimum zoom ratio to
     * once per binding. It also tracks when that request has completed.
     */
    private boolean zoomPending;
    private boolean minimumZoomRequested;
    /**
     * Prevents a second ProcessCameraProvider request while the first is still pending.
     */
    private boolean providerPending;
    /**
     * Rebinds only for the display showing the preview, and only when its rotation differs from
     * the bound one. It stays idle during processing so an in-flight capture is not aborted.
     */
    private final DisplayManager.DisplayListener rotationChanges =
            new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) {}
        @Override public void onDisplayRemoved(int displayId) {}
        @Override public void onDisplayChanged(int displayId) {
            if (!resumed || processing || ending || camera == null || previewView == null
                    || previewView.getDisplay() == null || previewView.getDisplay().getDisplayId() != displayId) return;
            if (boundRotation != previewView.getDisplay().getRotation()) {
                unbindCamera();
                previewView.post(ProductionCameraActivity.this::startCamera);
            }
        }
    };

    /**
     * Snapshot taken at the shutter press. finishFile reuses the guide on the captured photo only
     * if the photo's aspect ratio is within 4% of the aspect of the analyzed image this records.
     */
    private static final class CaptureFrame {
        final Guide guide;
        final double aspect;
        CaptureFrame(Guide guide, NativeCameraGeometry geometry) {
            this.guide = guide;
            // The geometry's image size is that of the rotated, upright analysis frame, so the
            // aspect is in display orientation, like the EXIF-corrected photo it is later compared
            // with.
            this.aspect = (double) geometry.imageWidth / geometry.imageHeight;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during framing and draws edge to edge. The root insets listener then
        // feeds the real system bar sizes into layoutControls.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        libraryOnly = "library".equals(getIntent().getStringExtra("native.ticket.mode"));
        requestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
        // Keeps the request id only if it is a canonical UUID string. UUID.fromString also accepts
        // some non-canonical spellings, so the round trip is compared (ignoring case) to reject
        // those. An unparsable or non-canonical id becomes null and is echoed back as null.
        try {
            if (requestId != null && !UUID.fromString(requestId).toString().equalsIgnoreCase(requestId)) {
                requestId = null;
            }
        } catch (IllegalArgumentException error) {
            requestId = null;
        }
        // Restores the picker flags after recreation, so a picker result still pending when the
        // activity returns is not followed by a second picker or an early camera start.
        libraryLaunched = savedInstanceState != null && savedInstanceState.getBoolean("ticket.library.launched");
        libraryOpen = savedInstanceState != null && savedInstanceState.getBoolean("ticket.library.open");
        createViews();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { cancelCapture(); }
        });
        // Detector setup and removal of old cache files run off the main thread. analyze returns
        // early until detectorReady is set.
        imageExecutor.execute(() -> {
            detectorReady = NativeTicketDetector.initialize();
            removeExpiredCache();
        });
        // The picker is posted so it launches after the first layout pass. Camera mode only asks
        // for permission here. When permission is already granted, onResume starts the camera.
        if (libraryOnly && !libraryLaunched) root.post(this::openLibrary);
        else if (!libraryOnly && !hasCameraPermission()) cameraPermission.launch(Manifest.permission.CAMERA);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createViews() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        previewView = new PreviewView(this);
        // FIT_CENTER shows the whole frame inside the view instead of cropping it. COMPATIBLE mode
        // renders through a TextureView, so the overlay view drawn above it stacks normally.
        previewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        root.addView(previewView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        overlay = new TicketOverlay();
        // Hidden from accessibility services. The status text, a polite live region, carries the
        // same information.
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        close = button("Đóng", Color.argb(190, 25, 32, 36), Color.WHITE);
        close.setContentDescription("Đóng camera");
        close.setOnClickListener(view -> cancelCapture());
        root.addView(close);

        settings = button("Cài đặt", Color.argb(190, 25, 32, 36), Color.WHITE);
        settings.setContentDescription("Mở cài đặt quyền camera của ứng dụng");
        settings.setVisibility(View.GONE);
        // Opens the app's settings page so camera permission can be granted. The button is shown
        // only by showUnavailable, and only when the permission is missing.
        settings.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException error) {
                showUnavailable("Chưa mở được cài đặt. Hãy chọn ảnh từ thư viện.");
            }
        });
        root.addView(settings);

        torch = button("Đèn: Tắt", Color.argb(190, 25, 32, 36), Color.WHITE);
        torch.setVisibility(View.GONE);
        // Only sends the request. The label and torchOn are updated by the TorchState observer in
        // startCamera, so they follow the camera's actual state.
        torch.setOnClickListener(view -> {
            if (camera == null || !camera.getCameraInfo().hasFlashUnit() || processing) return;
            camera.getCameraControl().enableTorch(!torchOn);
        });
        root.addView(torch);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(8), dp(8), dp(8), dp(8));
        status.setBackground(round(Color.argb(185, 15, 25, 30), 12));
        status.setText("Đưa đủ 4 góc phiếu vào khung. Chạm để lấy nét.");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);

        buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        library = button("Chọn ảnh", Color.rgb(36, 53, 60), Color.WHITE);
        library.setContentDescription("Chọn ảnh phiếu từ thư viện");
        library.setOnClickListener(view -> openLibrary());
        shutter = button("Chụp phiếu", Color.rgb(255, 211, 48), Color.rgb(25, 30, 32));
        shutter.setContentDescription("Chụp phiếu, kể cả khi viền còn đỏ");
        shutter.setOnClickListener(view -> capturePhoto());
        buttons.addView(library);
        buttons.addView(shutter);
        root.addView(buttons);
        setContentView(root);

        // Stores the system bar insets and requests a layout only when they change. The layout
        // listener below then reapplies the controls with them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            if (top != windowInsetTop || bottom != windowInsetBottom) {
                windowInsetTop = top;
                windowInsetBottom = bottom;
                view.requestLayout();
            }
            return insets;
        });
        // Skips empty and unchanged layouts. Otherwise it places the controls for the new size and
        // rebinds the camera so the view port matches, unless a job or the picker is active.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            if (width <= 0 || height <= 0) return;
            if (width == layoutWidth && height == layoutHeight
                    && windowInsetTop == layoutInsetTop && windowInsetBottom == layoutInsetBottom) return;
            layoutWidth = width;
            layoutHeight = height;
            layoutInsetTop = windowInsetTop;
            layoutInsetBottom = windowInsetBottom;
            layoutControls(width, height, layoutInsetTop, layoutInsetBottom);
            if (resumed && !processing && !libraryOpen) {
                // Rebind so the camera picks up the new view port.
                unbindCamera();
                previewView.post(this::startCamera);
            }
        });

        // DOWN is consumed so the matching UP is delivered. A tap focuses where the finger lifts.
        previewView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
                focusAt(event.getX(), event.getY());
                return true;
            }
            return event.getAction() == MotionEvent.ACTION_DOWN;
        });
        // Leaving the STREAMING state clears the outline and streak. refreshButtons disables the
        // shutter, since capture requires a streaming preview.
        previewView.getPreviewStreamState().observe(this, streamState -> {
            previewStreaming = streamState == PreviewView.StreamState.STREAMING;
            if (!previewStreaming) {
                consecutiveFits = 0;
                overlay.show(null, false);
            }
            refreshButtons();
        });
        refreshButtons();
    }

    private Button close;

    /**
     * Places the controls and the capture guide for the current size and
     * system insets.
     */
    private void layoutControls(int width, int height, int top, int bottom) {
        // The guide rectangle is in root-view pixels. In portrait at density 3 with a 90 px top
        // inset and no bottom inset, a 1080x2340 view gives left 48, top 90+234=324, right 1032
        // and bottom 2340-522=1818, between the top buttons and the status and button row.
        boolean landscape = width > height;
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(76), dp(48), Gravity.LEFT | Gravity.TOP);
        closeParams.leftMargin = dp(12);
        closeParams.topMargin = top + dp(10);
        close.setLayoutParams(closeParams);
        FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams(dp(100), dp(48), Gravity.RIGHT | Gravity.TOP);
        settingsParams.topMargin = top + dp(10);
        settingsParams.rightMargin = dp(12);
        settings.setLayoutParams(settingsParams);
        FrameLayout.LayoutParams torchParams = new FrameLayout.LayoutParams(dp(104), dp(48),
                (landscape ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL) | Gravity.TOP);
        torchParams.topMargin = top + dp(landscape ? 70 : 10);
        if (landscape) torchParams.leftMargin = dp(4);
        torch.setLayoutParams(torchParams);

        FrameLayout.LayoutParams buttonsParams;
        FrameLayout.LayoutParams statusParams;
        if (landscape) {
            // Buttons form a vertical rail on the right edge.
            buttons.setOrientation(LinearLayout.VERTICAL);
            buttonsParams = new FrameLayout.LayoutParams(dp(156), FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            buttonsParams.rightMargin = dp(12);
            statusParams = new FrameLayout.LayoutParams(dp(156), FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.RIGHT);
            statusParams.topMargin = top + dp(10);
            statusParams.rightMargin = dp(12);
            LinearLayout.LayoutParams libraryParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
            libraryParams.bottomMargin = dp(12);
            library.setLayoutParams(libraryParams);
            shutter.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(72)));
            // The landscape guide starts at 92 dp from the left, leaving space for the torch
            // button, and ends 184 dp from the right, where the 156 dp rail and its 12 dp margin
            // sit.
            guide = new Guide(dp(92), top + dp(12), width - dp(184), height - bottom - dp(12), width, height, dp(4));
        } else {
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttonsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(72),
                    Gravity.BOTTOM);
            buttonsParams.leftMargin = dp(16);
            buttonsParams.rightMargin = dp(16);
            buttonsParams.bottomMargin = bottom + dp(24);
            statusParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            statusParams.leftMargin = dp(16);
            statusParams.rightMargin = dp(16);
            statusParams.bottomMargin = bottom + dp(110);
            LinearLayout.LayoutParams libraryParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            libraryParams.rightMargin = dp(12);
            library.setLayoutParams(libraryParams);
            shutter.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 2));
            guide = new Guide(dp(16), top + dp(78), width - dp(16), height - bottom - dp(174), width, height, dp(4));
        }
        buttons.setLayoutParams(buttonsParams);
        status.setLayoutParams(statusParams);
        // A new guide object also makes pending analysis results stale, since analyze posts only
        // when its guide snapshot is still the current one.
        overlay.invalidate();
    }

    /**
     * The display listener is registered only while resumed. The settings button is hidden again
     * if permission was granted while away. startCamera is posted so it runs after the preview has
     * a size.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        displays = getSystemService(DisplayManager.class);
        if (displays != null) displays.registerDisplayListener(rotationChanges, main);
        if (hasCameraPermission()) settings.setVisibility(View.GONE);
        main.removeCallbacks(staleFrames);
        main.postDelayed(staleFrames, 500L);
        if (!libraryOnly && !libraryOpen && !processing) previewView.post(this::startCamera);
    }

    /**
     * The camera is released while paused. onResume starts it again.
     */
    @Override protected void onPause() {
        resumed = false;
        if (displays != null) displays.unregisterDisplayListener(rotationChanges);
        main.removeCallbacks(staleFrames);
        unbindCamera();
        super.onPause();
    }

    /**
     * ending is set first so queued main-thread posts and running executor jobs drop their
     * results. shutdownNow interrupts the current job.
     */
    @Override protected void onDestroy() {
        ending = true;
        main.removeCallbacks(staleFrames);
        unbindCamera();
        imageExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // No rebind while a photo is processed; unbinding would abort an in-flight capture.
        if (processing) return;
        // Rebinding here picks up the new orientation's target rotation and view port.
        unbindCamera();
        previewView.post(this::startCamera);
    }

    /**
     * Saves the picker flags that onCreate restores.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ticket.library.launched", libraryLaunched);
        outState.putBoolean("ticket.library.open", libraryOpen);
        super.onSaveInstanceState(outState);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns at once unless the screen is resumed and idle, the camera mode has permission, the
     * preview has a non-zero size and nothing is bound yet. Callers can therefore post it freely
     * and repeatedly.
     */
    private void startCamera() {
        if (!resumed || ending || processing || libraryOpen || libraryOnly
                || !hasCameraPermission() || previewView.getWidth() == 0
                || previewView.getHeight() == 0 || camera != null) return;
        // The provider is fetched asynchronously once. Its listener calls startCamera again on the
        // main executor, which then passes this branch.
        if (provider == null) {
            if (providerPending) return;
            providerPending = true;
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
            future.addListener(() -> {
                providerPending = false;
                if (ending) return;
                try {
                    provider = future.get();
                    startCamera();
                } catch (Exception error) {
                    showUnavailable("Không mở được camera. Bạn có thể chọn ảnh từ thư viện.");
                }
            }, ContextCompat.getMainExecutor(this));
            return;
        }
        try {
            if (!provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                showUnavailable("Thiết bị chưa có camera sau. Hãy chọn ảnh phiếu từ thư viện.");
                return;
            }
            // The view port is null until the preview is attached and sized. All three use cases
            // share it, so their crop rectangles match what the view shows.
            ViewPort viewPort = previewView.getViewPort();
            if (viewPort == null) {
                if (++bindAttempts <= 12) previewView.postDelayed(this::startCamera, 100L);
                else showUnavailable("Camera chưa sẵn sàng. Bạn có thể chọn ảnh từ thư viện.");
                return;
            }
            bindAttempts = 0;
            // Falls back to ROTATION_0 when the preview has no display yet.
            int rotation = previewView.getDisplay() == null ? Surface.ROTATION_0
                    : previewView.getDisplay().getRotation();
            boundRotation = rotation;
            ResolutionSelector displaySelector = new ResolutionSelector.Builder()
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY).build();
            // Analysis is aimed at 1280x960 (4:3) and takes the closest lower size first, which
            // keeps the per-frame copy and detection cost small.
            ResolutionSelector analysisSelector = new ResolutionSelector.Builder()
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                    .setResolutionStrategy(new ResolutionStrategy(new Size(1280, 960),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)).build();
            Preview preview = new Preview.Builder().setResolutionSelector(displaySelector)
                    .setTargetRotation(rotation).build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            ImageAnalysis newAnalysis = new ImageAnalysis.Builder()
                    .setResolutionSelector(analysisSelector).setTargetRotation(rotation)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            // Capture uses the preview's selector and target rotation, so the photo's framing
            // matches the analyzed frames that the CaptureFrame aspect comes from.
            ImageCapture newCapture = new ImageCapture.Builder()
                    .setResolutionSelector(displaySelector).setTargetRotation(rotation)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setJpegQuality(95).build();
            // Generation of this binding; callbacks compare against it.
            int version = ++cameraVersion;
            // Per-binding state starts fresh. The frame timestamps reset so the first frame of a
            // new binding is not dropped as older, and the zoom flags reset so the minimum-zoom
            // request runs again.
            lastAnalysisAt = 0L;
            previousFrameTimestamp = 0L;
            acceptedFrameTimestamp = 0L;
            lastFreshFrameAt = SystemClock.elapsedRealtime();
            lastResultAt = lastFreshFrameAt;
            consecutiveFits = 0;
            exposureTarget = 0;
            minimumZoomRequested = false;
            zoomPending = false;
            zoomReady = false;
            observedZoomRatio = Float.NaN;
            invalidateGeometry();
            // The analyzer carries this binding's version, so frames still queued after an unbind
            // stop at analyze's first check.
            newAnalysis.setAnalyzer(imageExecutor, imageProxy -> analyze(imageProxy, version));
            UseCaseGroup group = new UseCaseGroup.Builder().setViewPort(viewPort)
                    .addUseCase(preview).addUseCase(newAnalysis).addUseCase(newCapture).build();
            Camera newCamera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, group);
            camera = newCamera;
            analysis = newAnalysis;
            imageCapture = newCapture;
            // The torch button is shown only when the bound camera has a flash unit.
            torch.setVisibility(!newCamera.getCameraInfo().hasFlashUnit() ? View.GONE : View.VISIBLE);
            // Observers are tied to this binding's version and are removed again in unbindCamera.
            camera.getCameraInfo().getTorchState().observe(this, state -> {
                if (version != cameraVersion) return;
                torchOn = state != null && state == TorchState.ON;
                torch.setText(torchOn ? "Đèn: Bật" : "Đèn: Tắt");
                torch.setContentDescription(torchOn ? "Tắt đèn camera" : "Bật đèn camera");
            });
            camera.getCameraInfo().getZoomState().observe(this,
                    zoomState -> updateZoom(zoomState, version));
            status.setText("Đưa đủ 4 góc phiếu vào khung. Chạm màn hình để lấy nét.");
            refreshButtons();
        } catch (Exception error) {
            unbindCamera();
            showUnavailable("Không mở được camera. Bạn vẫn có thể chọn ảnh phiếu từ thư viện.");
        }
    }

    /**
     * Can run repeatedly and before the camera was ever bound, since each step checks for null.
     * Afterwards startCamera's camera == null guard lets a new bind through.
     */
    private void unbindCamera() {
        // Bump the version first so callbacks from this binding are ignored.
        cameraVersion++;
        previewStreaming = false;
        // Clearing the analyzer stops new frames from reaching analyze before the use cases are
        // released.
        if (analysis != null) analysis.clearAnalyzer();
        if (camera != null) {
            // The camera info outlives the binding, so this binding's observers are removed here.
            camera.getCameraInfo().getTorchState().removeObservers(this);
            camera.getCameraInfo().getZoomState().removeObservers(this);
        }
        // unbindAll releases every use case from this lifecycle, including preview and capture.
        if (provider != null) provider.unbindAll();
        analysis = null;
        imageCapture = null;
        camera = null;
        zoomReady = false;
        zoomPending = false;
        // Dropping the geometry clears the guide border until the next binding yields an accepted
        // result.
        invalidateGeometry();
        torchOn = false;
        if (torch != null) {
            torch.setVisibility(View.GONE);
            torch.setText("Đèn: Tắt");
        }
        consecutiveFits = 0;
        acceptedFrameTimestamp = 0L;
        if (overlay != null) overlay.show(null, false);
        refreshButtons();
    }

    /**
     * Makes every in-flight analysis result stale through geometryVersion. It also clears the
     * outline and streak, so the border turns red until a new result arrives under the current
     * geometry.
     */
    private void invalidateGeometry() {
        geometryVersion++;
        displayedGeometry = null;
        consecutiveFits = 0;
        acceptedFrameTimestamp = 0L;
        if (overlay != null) overlay.show(null, false);
    }

    /**
     * The first zoom state of a binding asks the camera for its minimum zoom ratio, and analysis
     * and capture wait until that request settles. With min 0.6 and current 1.0, the request is
     * sent and zoomReady is set when its future completes. The following state at 0.6 differs from
     * the observed 1.0, so the geometry is invalidated again.
     */
    private void updateZoom(ZoomState zoomState, int version) {
        if (camera == null || zoomState == null || version != cameraVersion || ending) return;
        float ratio = zoomState.getZoomRatio();
        if (Float.isFinite(ratio) && Float.isFinite(observedZoomRatio)
                && Math.abs(ratio - observedZoomRatio) > 0.0001f) {
            // A zoom change moves the preview transform; drop the current geometry.
            invalidateGeometry();
        }
        observedZoomRatio = ratio;
        // Once the request has been made, later states only mark the zoom ready, and only if no
        // request is still outstanding.
        if (minimumZoomRequested) {
            if (!zoomPending) zoomReady = true;
            refreshButtons();
            return;
        }
        minimumZoomRequested = true;
        float minimum = zoomState.getMinZoomRatio();
        float maximum = zoomState.getMaxZoomRatio();
        // Unusable ranges, or a ratio already at the minimum, need no request, so the zoom is
        // marked ready at once.
        if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || minimum <= 0.0f
                || maximum < minimum || !Float.isFinite(ratio)
                || Math.abs(ratio - minimum) < 0.0001f) {
            zoomReady = true;
            invalidateGeometry();
            refreshButtons();
            return;
        }
        // Hold detection and capture until the minimum zoom has been applied.
        zoomPending = true;
        zoomReady = false;
        invalidateGeometry();
        refreshButtons();
        Camera targetCamera = camera;
        ListenableFuture<Void> wideZoom = targetCamera.getCameraControl().setZoomRatio(minimum);
        // The completion is ignored if the camera was unbound or rebound meanwhile, checked by
        // both version and camera identity.
        wideZoom.addListener(() -> {
            if (version != cameraVersion || camera != targetCamera || ending) return;
            try {
                wideZoom.get();
            } catch (Exception ignored) {
                // A rejected zoom request still leaves the camera usable.
            }
            zoomPending = false;
            zoomReady = true;
            invalidateGeometry();
            refreshButtons();
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Runs on the executor for each frame. It filters, copies the luminance inside the crop,
     * rotates it upright, fits the guide, runs detection and exposure sampling, and posts the
     * outcome to the main thread, where every condition is checked again. The proxy is always
     * closed in finally.
     */
    private void analyze(@NonNull ImageProxy imageProxy, int version) {
        Mat source = null;
        Mat image = null;
        try {
            // Until zoomReady the frames are dropped, so no outline is shown while the camera is
            // still moving to its minimum zoom.
            if (version != cameraVersion || !resumed || processing || ending || !detectorReady || !zoomReady) return;
            int analyzedGeometryVersion = geometryVersion;
            long frameTimestamp = imageProxy.getImageInfo().getTimestamp();
            // Skip frames that are not newer than the last one seen.
            if (frameTimestamp <= previousFrameTimestamp) return;
            previousFrameTimestamp = frameTimestamp;
            // The freshness time is set before throttling, so skipped frames still count as live
            // for the stale-frame check.
            long now = SystemClock.elapsedRealtime();
            lastFreshFrameAt = now;
            // At 30 fps (frames about 33 ms apart) roughly every fourth frame passes the 125 ms
            // gap.
            if (now - lastAnalysisAt < ANALYSIS_INTERVAL_MS) return;
            lastAnalysisAt = now;
            // Copy the luminance plane inside the crop rectangle into a tight buffer.
            Rect crop = new Rect(imageProxy.getCropRect());
            // The crop rectangle is clipped to the image. An empty or thinner-than-2-pixel crop is
            // dropped.
            if (!crop.intersect(0, 0, imageProxy.getWidth(), imageProxy.getHeight())
                    || crop.width() < 2 || crop.height() < 2) return;
            ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
            // The duplicate shares the bytes but has its own position, so moving it leaves the
            // proxy's buffer untouched.
            ByteBuffer input = plane.getBuffer().duplicate();
            int inputOffset = input.position();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            byte[] luminance = new byte[crop.width() * crop.height()];
            // Each row starts at offset + (crop.top + row) * rowStride + crop.left * pixelStride.
            // With rowStride 1344, left 16, top 0 and pixelStride 1, row 2 starts at 2688 + 16 =
            // 2704.
            for (int row = 0; row < crop.height(); row++) {
                int sourcePosition = inputOffset + (crop.top + row) * rowStride
                        + crop.left * pixelStride;
                int lastReadPosition = sourcePosition + (crop.width() - 1) * pixelStride;
                // Drop the frame if a row would read outside the buffer.
                if (sourcePosition < 0 || lastReadPosition >= input.limit()) return;
                // Packed rows are copied in bulk. Otherwise every pixelStride-th byte is gathered
                // one by one.
                if (pixelStride == 1) {
                    input.position(sourcePosition);
                    input.get(luminance, row * crop.width(), crop.width());
                } else {
                    for (int column = 0; column < crop.width(); column++) {
                        luminance[row * crop.width() + column] =
                                input.get(sourcePosition + column * pixelStride);
                    }
                }
            }
            source = new Mat(crop.height(), crop.width(), CvType.CV_8UC1);
            source.put(0, 0, luminance);
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            image = source;
            // Rotates by the frame's rotation so the image is upright as displayed. 90 maps to
            // clockwise and 180 to a half turn, and any other non-zero value is treated as 270,
            // counterclockwise.
            if (rotationDegrees != 0) {
                image = new Mat();
                int rotation = rotationDegrees == 90 ? Core.ROTATE_90_CLOCKWISE
                        : rotationDegrees == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE;
                Core.rotate(source, image, rotation);
            }

            // The guide is read once so the fit and the later main-thread check both use the same
            // object.
            Guide currentGuide = guide;
            if (currentGuide == null) return;
            // The fit uses the rotated size, so geometry, focus and detected corners all share
            // upright image coordinates.
            NativeCameraGeometry geometry = currentGuide.fit(image.cols(), image.rows());
            if (geometry == null || !geometry.hasGuide()) return;
            // The focus rectangle in image pixels limits detection to the guide area and may be
            // null.
            org.opencv.core.Rect focus = cvFocus(geometry);
            NativeTicketDetector.Result result = NativeTicketDetector.detect(image, focus);
            float[] viewCorners = null;
            // Only a result with exactly four corners can produce an outline.
            if (result != null && result.detected() && result.corners != null
                    && result.corners.length == 4) {
                float[] converted = new float[8];
                for (int i = 0; i < 4; i++) {
                    Point point = result.corners[i];
                    // Any corner missing or outside the image means no corners are shown.
                    if (point == null || !Double.isFinite(point.x) || !Double.isFinite(point.y)
                            || point.x < 0 || point.y < 0
                            || point.x >= image.cols() || point.y >= image.rows()) {
                        converted = null;
                        break;
                    }
                    float[] mapped = geometry.imageToView(point.x, point.y);
                    converted[i * 2] = mapped[0];
                    converted[i * 2 + 1] = mapped[1];
                }
                viewCorners = converted;
            }
            // Exposure is sampled from the unrotated buffer. The rotation is passed so each sample
            // is mapped into the upright coordinates of the focus rectangle.
            int exposure = exposureSuggestion(luminance, crop.width(), crop.height(),
                    rotationDegrees, focus);
            lastResultAt = SystemClock.elapsedRealtime();
            float[] cornersForUi = viewCorners;
            // State may have changed during detection, so binding, geometry, zoom, lifecycle,
            // stream, guide and frame order are all checked again before anything is shown.
            main.post(() -> {
                if (version == cameraVersion
                        && analyzedGeometryVersion == geometryVersion && zoomReady && resumed && !ending && !processing
                        && previewStreaming
                        && currentGuide == guide && frameTimestamp > acceptedFrameTimestamp) {
                    acceptedFrameTimestamp = frameTimestamp;
                    // Reset the streak when the analyzed image size changes.
                    if (displayedGeometry != null
                            && (displayedGeometry.imageWidth != geometry.imageWidth
                            || displayedGeometry.imageHeight != geometry.imageHeight)) {
                        consecutiveFits = 0;
                    }
                    displayedGeometry = geometry;
                    // Null corners count as a miss. At about eight analyzed frames per second, two
                    // fits in a row turn the guide green after roughly a quarter second.
                    consecutiveFits = geometry.containsGuide(cornersForUi) ? consecutiveFits + 1 : 0;
                    boolean ready = consecutiveFits >= 2;
                    overlay.show(cornersForUi, ready);
                    String message = ready ? "Đã nhận 4 góc. Bạn có thể chụp phiếu."
                            : "Đưa đủ 4 góc phiếu vào khung. Chạm để lấy nét.";
                    if (!message.contentEquals(status.getText())) status.setText(message);
                    // Exposure is adjusted only for results that were shown, and adjustExposure
                    // throttles itself.
                    adjustExposure(exposure, version);
                }
            });
        } catch (RuntimeException ignored) {
            main.post(() -> { if (version == cameraVersion && !processing) {
                consecutiveFits = 0; overlay.show(null, false);
            }});
        } finally {
            if (image != null && image != source) image.release();
            if (source != null) source.release();
            imageProxy.close();
        }
    }

    /**
     * Builds a luminance histogram over a sparse grid inside the focus rectangle. It returns 0
     * when the area is bright enough, 1 when it is dark, and -1 for in-between values, which
     * adjustExposure ignores. With p85 60 and p98 150 it returns 1. With p85 100 and p98 180 it
     * returns -1. A p98 of 210 gives 0.
     */
    private int exposureSuggestion(byte[] luminance, int width, int height,
            int rotationDegrees, org.opencv.core.Rect focus) {
        if (focus == null) return 0;
        int[] histogram = new int[256];
        // The step keeps about 160 samples along the long edge. For 1280x960, step 8 gives up to
        // 160x120 samples.
        int step = Math.max(1, Math.max(width, height) / 160);
        int samples = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int visibleX = x;
                int visibleY = y;
                // Maps a buffer point to its place in the rotated image. At 90 degrees, (x, y) in
                // a width x height buffer lands at (height-1-y, x), matching the clockwise
                // rotation in analyze.
                if (rotationDegrees == 90) {
                    visibleX = height - 1 - y;
                    visibleY = x;
                } else if (rotationDegrees == 180) {
                    visibleX = width - 1 - x;
                    visibleY = height - 1 - y;
                } else if (rotationDegrees == 270) {
                    visibleX = y;
                    visibleY = width - 1 - x;
                }
                if (visibleX < focus.x || visibleY < focus.y
                        || visibleX >= focus.x + focus.width
                        || visibleY >= focus.y + focus.height) continue;
                histogram[luminance[y * width + x] & 0xFF]++;
                samples++;
            }
        }
        // With no sample inside the focus, neutral exposure is suggested.
        if (samples == 0) return 0;
        int p85 = percentile(histogram, samples, 0.85);
        int p98 = percentile(histogram, samples, 0.98);
        if (p98 >= 205 || p85 >= 125) return 0;
        return p85 < 75 && p98 < 170 ? 1 : -1;
    }

    /**
     * Returns the first value whose cumulative count reaches the fraction. For 100 samples and
     * 0.85, it is the value of the 85th darkest sample. If rounding never reaches it, 255 is
     * returned.
     */
    private static int percentile(int[] histogram, int samples, double percentile) {
        int seen = 0;
        for (int value = 0; value < histogram.length; value++) {
            seen += histogram[value];
            if (seen >= samples * percentile) return value;
        }
        return 255;
    }

    /**
     * Negative requests leave exposure alone. 0 restores index 0, and 1 asks for about +0.66 EV as
     * a whole index: with a 1/3 EV step that is floor(1.98) = 1, and with a 1/6 EV step it is 3.
     * The result is clamped to the supported range, sent at most once a second, and skipped when
     * unchanged.
     */
    private void adjustExposure(int request, int version) {
        if (camera == null || version != cameraVersion || request < 0
                || SystemClock.elapsedRealtime() - lastExposureAt < 1_000L) return;
        ExposureState state = camera.getCameraInfo().getExposureState();
        if (!state.isExposureCompensationSupported()) return;
        double step = state.getExposureCompensationStep().doubleValue();
        int desired = request == 0 || step <= 0 ? 0
                : Math.min(state.getExposureCompensationRange().getUpper(),
                        Math.max(0, (int) Math.floor(0.66 / step)));
        desired = Math.max(state.getExposureCompensationRange().getLower(), desired);
        if (desired == exposureTarget) return;
        lastExposureAt = SystemClock.elapsedRealtime();
        exposureTarget = desired;
        camera.getCameraControl().setExposureCompensationIndex(desired);
    }

    /**
     * Taps count only while streaming and zoom-ready, and only inside the image area of the
     * displayed geometry. Focus and exposure are metered at that point and auto-cancel after three
     * seconds.
     */
    private void focusAt(float x, float y) {
        if (camera == null || processing || !previewStreaming) return;
        NativeCameraGeometry currentGeometry = displayedGeometry;
        if (!zoomReady || currentGeometry == null || !currentGeometry.containsImage(x, y)) return;
        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(x, y);
        FocusMeteringAction action = new FocusMeteringAction.Builder(point,
                FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
        camera.getCameraControl().startFocusAndMetering(action);
    }

    // Capture is allowed even before the guide turns green.
    private void capturePhoto() {
        if (processing || ending || imageCapture == null || camera == null
                || !previewStreaming || !zoomReady) return;
        processing = true;
        final long job = ++workVersion;
        CaptureFrame captureFrame = guide == null || displayedGeometry == null ? null
                : new CaptureFrame(guide, displayedGeometry);
        overlay.show(null, false);
        status.setText("Đang xử lý ảnh phiếu…");
        refreshButtons();
        final File output;
        try {
            output = cacheFile("capture-");
        } catch (IOException error) {
            processingFailure(job);
            return;
        }
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(output).build();
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override public void onImageSaved(@NonNull ImageCapture.OutputFileResults results) {
                        unbindCamera();
                        processFile(output, captureFrame, job);
                    }
                    @Override public void onError(@NonNull ImageCaptureException exception) {
                        output.delete();
                        processingFailure(job);
                    }
                });
    }

    /**
     * The camera is unbound while the picker is open. If the picker cannot launch, libraryOpen is
     * reset so the button works again. The camera restarts on the next resume or layout change.
     */
    private void openLibrary() {
        if (processing || ending || libraryOpen) return;
        libraryLaunched = true;
        libraryOpen = true;
        unbindCamera();
        try {
            imagePicker.launch(new String[]{"image/*"});
        } catch (RuntimeException error) {
            libraryOpen = false;
            showUnavailable("Chưa mở được thư viện ảnh. Hãy thử lại.");
        }
    }

    /**
     * Streams the picked document into a cache file on the executor, 64 KiB at a time. The copy
     * stops over 24 MiB, or once the screen is ending, the job is superseded or the thread is
     * interrupted. Any failure deletes the partial file and reports a failure for this job.
     */
    private void importPhoto(Uri uri) {
        if (ending || processing) return;
        processing = true;
        final long job = ++workVersion;
        unbindCamera();
        status.setText("Đang xử lý ảnh đã chọn…");
        refreshButtons();
        submit(() -> {
            File output = null;
            try {
                output = cacheFile("import-");
                try (InputStream input = getContentResolver().openInputStream(uri);
                     FileOutputStream target = new FileOutputStream(output)) {
                    if (input == null) throw new IOException("Không đọc được ảnh");
                    byte[] buffer = new byte[65_536];
                    long copied = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Stop the copy once this job is cancelled or superseded.
                        if (ending || job != workVersion || Thread.currentThread().isInterrupted()) {
                            throw new IOException("Đã hủy chọn ảnh");
                        }
                        copied += read;
                        if (copied > MAX_INPUT_BYTES) throw new IOException("Ảnh quá lớn");
                        target.write(buffer, 0, read);
                    }
                }
                finishFile(output, null, job);
            } catch (Exception | OutOfMemoryError error) {
                if (output != null) output.delete();
                processingFailure(job);
            }
        }, job);
    }

    /**
     * The captured file is finished on the executor. On any error, including running out of
     * memory, it is deleted and the failure is reported.
     */
    private void processFile(File source, CaptureFrame frame, long job) {
        submit(() -> {
            try {
                finishFile(source, frame, job);
            } catch (Exception | OutOfMemoryError error) {
                source.delete();
                processingFailure(job);
            }
        }, job);
    }

    /**
     * After shutdown the executor rejects work. The failure then posted is dropped because ending
     * is already set.
     */
    private void submit(Runnable work, long job) {
        try {
            imageExecutor.execute(work);
        } catch (RejectedExecutionException error) {
            processingFailure(job);
        }
    }

    /**
     * Decodes the file upright and applies the captured guide only when the photo's shape matches.
     * It prepares the ticket, writes it as JPEG under the size cap and posts the result. A
     * 4000x3000 photo against a 4:3 analysis frame matches, while a 16:9 photo (1.778/1.333 is
     * about 1.33) falls outside 4% and gets no focus.
     */
    private void finishFile(File source, CaptureFrame frame, long job) throws IOException {
        Bitmap original = null, prepared = null;
        File output = null;
        try {
            if (ending || job != workVersion || Thread.currentThread().isInterrupted()) return;
            original = decodeUpright(source);
            NativeTicketDetector.Prepared result;
            org.opencv.core.Rect imageFocus = null;
            NativeCameraGeometry geometry;
            if (frame != null && Math.abs((double) original.getWidth() / original.getHeight()
                    / frame.aspect - 1.0) <= 0.04
                    && (geometry = frame.guide.fit(original.getWidth(), original.getHeight())) != null
                    && geometry.hasGuide()) {
                imageFocus = cvFocus(geometry);
            }
            result = NativeTicketDetector.prepare(original, imageFocus);
            // When prepare returns no bitmap, the upright original is written instead.
            prepared = result.bitmap == null ? original : result.bitmap;
            output = cacheFile("ticket-");
            Bitmap writable = prepared;
            // Each pass writes at quality 92. An oversized file is shrunk to 80% per edge and
            // written again, so 4000 becomes 3200, then 2560, and so on, until it fits. A longest
            // edge under 900 ends in failure.
            while (true) {
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    if (!writable.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                        throw new IOException("Không lưu được ảnh");
                    }
                }
                if (output.length() <= MAX_OUTPUT_BYTES) break;
                if (Math.max(writable.getWidth(), writable.getHeight()) < 900) {
                    throw new IOException("Ảnh còn quá lớn");
                }
                Bitmap smaller = Bitmap.createScaledBitmap(writable,
                        Math.max(1, (int) (writable.getWidth() * 0.80)),
                        Math.max(1, (int) (writable.getHeight() * 0.80)), true);
                // Only intermediate scaled bitmaps are recycled here. The prepared and original
                // bitmaps are released in finally.
                if (writable != prepared && writable != original) writable.recycle();
                writable = smaller;
            }
            if (writable != prepared && writable != original) writable.recycle();

            final File ticketFile = output;
            final boolean cropped = result.cropped;
            final String reason = result.reason == null ? "" : result.reason;
            final String detectionReason = reason.length() > 240 ? reason.substring(0, 240) : reason;
            // The result is delivered on the main thread. If the screen is ending or a newer job
            // has started, the new file is deleted instead. Setting ending first makes any later
            // callback drop its work.
            main.post(() -> {
                if (ending || isDestroyed() || job != workVersion) {
                    ticketFile.delete();
                    return;
                }
                ending = true;
                unbindCamera();
                Intent answer = new Intent()
                        .putExtra(EXTRA_PATH, ticketFile.getAbsolutePath())
                        .putExtra(EXTRA_CROPPED, cropped)
                        .putExtra(EXTRA_REASON, detectionReason)
                        .putExtra(EXTRA_REQUEST_ID, requestId);
                setResult(RESULT_OK, answer);
                finish();
            });
            // The ticket file now belongs to the posted result.
            output = null;
        } finally {
            source.delete();
            if (prepared != null && prepared != original) prepared.recycle();
            if (original != null) original.recycle();
            if (output != null) output.delete();
        }
    }

    /**
     * Reads the size first and rejects empty images or more than 150 million pixels. It then
     * decodes with a power-of-two sample that keeps the longest edge at or under 4096, and applies
     * the EXIF orientation so the result is upright.
     */
    private Bitmap decodeUpright(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 150_000_000L) {
            throw new IOException("Ảnh không hợp lệ");
        }
        int sample = 1;
        while (Math.max(bounds.outWidth / sample, bounds.outHeight / sample) > MAX_IMAGE_EDGE) {
            sample *= 2;
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (source == null) throw new IOException("Không đọc được ảnh");
        final int orientation;
        try {
            orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException error) {
            source.recycle();
            throw error;
        }
        Matrix matrix = new Matrix();
        // Each EXIF orientation is mapped to the rotation, mirror or both that restores the
        // upright image.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270); matrix.postScale(-1, 1); }
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
            // Normal or unknown orientations return the decoded bitmap unchanged.
            default -> { return source; }
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                    source.getHeight(), matrix, true);
            // createBitmap may return the same bitmap, which must then not be recycled.
            if (rotated != source) source.recycle();
            return rotated;
        } catch (RuntimeException | OutOfMemoryError error) {
            source.recycle();
            throw error;
        }
    }

    /**
     * The prefixes capture-, import- and ticket- plus a random UUID match the pattern that
     * removeExpiredCache deletes.
     */
    private File cacheFile(String prefix) throws IOException {
        File directory = new File(getCacheDir(), "native-tickets");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Không tạo được thư mục ảnh");
        return new File(directory, prefix + UUID.randomUUID() + ".jpg");
    }

    /**
     * Deletes this screen's cache files older than 24 hours. Only regular files whose names match
     * the three prefixes followed by a 36-character UUID are removed.
     */
    private void removeExpiredCache() {
        File directory = new File(getCacheDir(), "native-tickets");
        File[] files = directory.listFiles();
        if (files == null) return;
        long expiredBefore = System.currentTimeMillis() - 24L * 60L * 60L * 1_000L;
        for (File candidate : files) {
            String name = candidate.getName();
            if (candidate.isFile() && name.matches("(ticket|capture|import)-[0-9a-f-]{36}\\.jpg")
                    && candidate.lastModified() < expiredBefore) candidate.delete();
        }
    }

    /**
     * Ignored once the screen is ending or a newer job exists. Otherwise it unlocks the controls,
     * shows a retry message and, in camera mode, binds the camera again.
     */
    private void processingFailure(long job) {
        main.post(() -> {
            if (ending || isDestroyed() || job != workVersion) return;
            processing = false;
            status.setText("Chưa xử lý được ảnh. Hãy chụp lại hoặc chọn ảnh rõ hơn.");
            refreshButtons();
            if (!libraryOnly) startCamera();
        });
    }

    /**
     * Runs once. Bumping workVersion makes any job still running drop its result, and the cancel
     * result still carries the request id.
     */
    private void cancelCapture() {
        if (ending) return;
        ending = true;
        workVersion++;
        unbindCamera();
        setResult(RESULT_CANCELED, new Intent()
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_REASON, "Đã hủy chụp hoặc chọn ảnh."));
        finish();
    }

    /**
     * The settings button is offered only when the missing camera permission could be the cause.
     */
    private void showUnavailable(String message) {
        status.setText(message);
        consecutiveFits = 0;
        overlay.show(null, false);
        settings.setVisibility(hasCameraPermission() ? View.GONE : View.VISIBLE);
        refreshButtons();
    }

    /**
     * The shutter uses the same conditions as capturePhoto's guard. A disabled shutter is dimmed
     * to 55% opacity.
     */
    private void refreshButtons() {
        if (shutter == null) return;
        shutter.setEnabled(!processing && !ending && resumed && camera != null
                && previewStreaming && zoomReady);
        library.setEnabled(!processing && !ending && !libraryOpen);
        shutter.setAlpha(shutter.isEnabled() ? 1.0f : 0.55f);
    }

    private Button button(String text, int color, int textColor) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setBackground(round(color, 16));
        button.setPadding(dp(8), dp(6), dp(8), dp(6));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        return button;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Rounds density-scaled values, so at density 2.75 dp(78) is 214.5, which rounds to 215.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A guide rectangle in root-view pixels, together with the root size and an inset in pixels.
     * fit builds the geometry for a given analyzed or captured image size.
     */
    private static final class Guide {
        final float left;
        final float top;
        final float right;
        final float bottom;
        final int width;
        final int height;
        final float imageInset;

        Guide(float left, float top, float right, float bottom,
                int width, int height, float imageInset) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.width = width;
            this.height = height;
            this.imageInset = imageInset;
        }

        NativeCameraGeometry fit(int imageWidth, int imageHeight) {
            return NativeCameraGeometry.fit(width, height, imageWidth, imageHeight,
                    left, top, right, bottom, imageInset);
        }
    }

    /**
     * Reads the four values of imageFocus as x, y, width and height for an OpenCV Rect. A null
     * focus passes through as null.
     */
    private static org.opencv.core.Rect cvFocus(NativeCameraGeometry geometry) {
        int[] rect = geometry.imageFocus();
        return rect == null ? null : new org.opencv.core.Rect(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Draws a dark scrim with a hole over the guide, a guide border that is green when ready and
     * red otherwise, and the detected quadrilateral with dots at its corners. show copies the
     * corners, so later changes to the caller's array are not drawn.
     */
    private final class TicketOverlay extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[] corners;
        private boolean ready;

        TicketOverlay() { super(ProductionCameraActivity.this); }

        void show(float[] nextCorners, boolean nextReady) {
            corners = nextCorners == null ? null : nextCorners.clone();
            ready = nextReady;
            invalidate();
        }

        @Override protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            NativeCameraGeometry currentGeometry = displayedGeometry;
            // Nothing is drawn until an analysis result has been accepted for the current
            // geometry.
            if (currentGeometry == null || !currentGeometry.hasGuide()) return;
            Path scrim = new Path();
            // With even-odd fill, the inner guide rectangle becomes a hole in the full-screen
            // scrim.
            scrim.setFillType(Path.FillType.EVEN_ODD);
            scrim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            scrim.addRect(currentGeometry.guideLeft, currentGeometry.guideTop, currentGeometry.guideRight,
                    currentGeometry.guideBottom, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x4D000000);
            canvas.drawPath(scrim, paint);

            int stroke = ready ? Color.rgb(48, 222, 117) : Color.rgb(255, 94, 88);
            paint.setColor(stroke);
            paint.setStrokeWidth(dp(2));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(new RectF(currentGeometry.guideLeft, currentGeometry.guideTop,
                    currentGeometry.guideRight, currentGeometry.guideBottom), dp(10), dp(10), paint);

            // The outline uses the same color as the border, so the corners also turn green once
            // the guide is ready.
            if (corners == null || corners.length != 8) return;
            paint.setStrokeWidth(dp(3));
            Path outline = new Path();
            outline.moveTo(corners[0], corners[1]);
            for (int i = 2; i < 8; i += 2) outline.lineTo(corners[i], corners[i + 1]);
            outline.close();
            canvas.drawPath(outline, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 8; i += 2) {
                canvas.drawCircle(corners[i], corners[i + 1], dp(4), paint);
            }
        }
    }
}
