/*
 * Drives a live plate lookup screen: CameraX streams back-camera frames to an analyzer on one
 * background thread, ML Kit's Chinese text recognizer reads each accepted frame, PlateParser
 * extracts plates from the text, and the first is looked up in VehicleStore on that same thread
 * before the result is shown on the main thread. The volatile holdUntil timestamp and the
 * frameBusy flag are the shared throttle: one frame at a time, then a pause of 4000 ms after a
 * match or 1500 ms after a miss. Manual entry and a debug-only image file feed the same lookup and
 * display.
 */
package com.brilero;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Image;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any other
     * code.
     */
    private static final int REQ_CAMERA = 101;
    /** After a plate is found, hold the result this long before re-scanning. */
    private static final long HOLD_FOUND_MS = 4000;
    /** When nothing matches, retry sooner. */
    private static final long HOLD_MISS_MS = 1500;

    private PreviewView previewView;
    private TextView tvStatus, tvStatusDot, tvPlate, tvOwner, tvPhone, tvHint;
    private View permissionPanel;
    private ImageButton btnTorch;
    private Button btnCall;

    private TextRecognizer recognizer;
    private ExecutorService bgExecutor;     // DB lookups + frame analysis (single worker => serialized frames)
    private VehicleStore store;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    /**
     * Both are read and written only on the main thread; cameraStarting covers the gap between
     * requesting the provider and its future completing, so a second startCamera call in that gap
     * does nothing.
     */
    private boolean cameraStarting, torchOn;
    /** At most one frame in flight. */
    private final AtomicBoolean frameBusy = new AtomicBoolean(false);
    /** Cooldown after a result, so we don't recognize continuously. */
    private volatile long holdUntil = 0;
    /**
     * currentPlate is the plate last shown, null until the first result, and suppresses a repeat
     * lookup of the same plate inside the hold window; currentPhone is what the call button dials
     * and is null after a miss.
     */
    private String currentPlate, currentPhone;
    private String lastFoundPlate;          // for haptic feedback on new finds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        previewView     = findViewById(R.id.preview);
        tvStatus        = findViewById(R.id.tvStatus);
        tvStatusDot     = findViewById(R.id.tvStatusDot);
        tvPlate         = findViewById(R.id.tvPlate);
        tvOwner         = findViewById(R.id.tvOwner);
        tvPhone         = findViewById(R.id.tvPhone);
        tvHint          = findViewById(R.id.tvHint);
        permissionPanel = findViewById(R.id.permissionPanel);
        btnTorch        = findViewById(R.id.btnTorch);
        btnCall         = findViewById(R.id.btnCall);
        ImageButton btnLibrary = findViewById(R.id.btnLibrary);
        Button btnManual = findViewById(R.id.btnManual);
        Button btnGrant  = findViewById(R.id.btnGrant);

        // Frame analysis, demo seeding, file decoding and store lookups all run here in submission
        // order, so none of them run concurrently with another.
        bgExecutor = Executors.newSingleThreadExecutor();
        store = VehicleStore.get(this);

        // The Chinese-script model is needed because every plate starts with a Chinese province
        // character, which PlateParser uses as its anchor.
        recognizer = TextRecognition.getClient(
                new ChineseTextRecognizerOptions.Builder().build());

        // Seed demo rows off the main thread when the store is empty.
        bgExecutor.execute(() -> {
            // The count is read before seeding so the toast appears only when the store started
            // empty; because this task is queued first, later lookups on the same thread see the
            // seeded rows.
            boolean wasEmpty = store.count() == 0;
            store.seedDemoIfEmpty();
            if (wasEmpty) runOnUiThread(() ->
                    Toast.makeText(this, R.string.toast_seeded, Toast.LENGTH_LONG).show());
        });

        btnLibrary.setOnClickListener(v -> startActivity(new Intent(this, VehicleListActivity.class)));
        btnManual.setOnClickListener(v -> showManualInput());
        btnCall.setOnClickListener(v -> dial(currentPhone));
        btnTorch.setOnClickListener(v -> toggleTorch());
        btnGrant.setOnClickListener(v -> requestCamera());

        // Without permission the panel's grant button starts the request, and
        // onRequestPermissionsResult or onResume later starts the camera.
        if (hasCameraPermission()) startCamera();
        else showPermissionPanel();

        // Test hook: scan a file given via the "test_image" intent extra (debug builds only).
        String testImage = getIntent().getStringExtra("test_image");
        // The extra is ignored unless FLAG_DEBUGGABLE is set on the application.
        if (testImage != null && isDebuggable()) recognizeFile(testImage);
    }

    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void recognizeFile(String path) {
        bgExecutor.execute(() -> {
            // Decoding runs on the worker thread; a null bitmap means the path could not be read
            // or decoded and is reported with a toast.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp == null) {
                runOnUiThread(() -> Toast.makeText(this, "图片读取失败: " + path, Toast.LENGTH_LONG).show());
                return;
            }
            // Rotation 0 treats the file as already upright.
            InputImage image = InputImage.fromBitmap(bmp, 0);
            recognizer.process(image)
                    .addOnSuccessListener(text -> {
                        holdUntil = 0;        // process this image even inside the hold window
                        currentPlate = null;  // ensure we re-query rather than dedupe
                        onTextRecognized(text);
                    })
                    .addOnFailureListener(e -> setStatus("识别失败: " + e.getMessage(), R.color.danger));
        });
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCamera() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    private void showPermissionPanel() {
        permissionPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which Android returns when the request is interrupted,
        // counts as a denial; on denial the panel stays visible so the user can ask again.
        if (requestCode != REQ_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionPanel.setVisibility(View.GONE);
            startCamera();
        } else {
            Toast.makeText(this, R.string.perm_title, Toast.LENGTH_SHORT).show();
        }
    }

    private void startCamera() {
        if (cameraProvider != null || cameraStarting) return;   // already running/binding -> don't re-bind
        cameraStarting = true;
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the flag reset and the bind happen on the UI
        // thread; if the provider future fails, cameraProvider stays null and onResume can try
        // again.
        future.addListener(() -> {
            cameraStarting = false;
            try {
                cameraProvider = future.get();
                bindUseCases();
            } catch (Exception e) {
                setStatus(getString(R.string.no_camera), R.color.danger);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindUseCases() {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy; 1280x720 is a
        // requested size that CameraX may replace with the closest supported one.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(new Size(1280, 720))
                .build();
        // The analyzer shares bgExecutor with store lookups, so a lookup queued by
        // onTextRecognized waits behind any analyze call already queued, and vice versa.
        analysis.setAnalyzer(bgExecutor, this::analyze);

        // Clears any earlier binding so exactly this preview and analysis pair is attached to the
        // activity lifecycle.
        cameraProvider.unbindAll();
        try {
            camera = cameraProvider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        } catch (Exception e) {
            setStatus(getString(R.string.no_camera), R.color.danger);
            return;
        }
        // Runs only after a successful bind, since it reads the flash capability from camera.
        updateTorchButton();
    }

    private void toggleTorch() {
        if (camera == null) return;
        if (!camera.getCameraInfo().hasFlashUnit()) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        // torchOn is flipped before the request, so the button's alpha follows this flag rather
        // than a confirmation from the camera.
        torchOn = !torchOn;
        camera.getCameraControl().enableTorch(torchOn);
        updateTorchButton();
    }

    private void updateTorchButton() {
        // The button stays hidden until a camera with a flash unit is bound.
        boolean hasFlash = camera != null && camera.getCameraInfo().hasFlashUnit();
        btnTorch.setVisibility(hasFlash ? View.VISIBLE : View.GONE);
        btnTorch.setAlpha(torchOn ? 1f : 0.55f);
    }

    @androidx.camera.core.ExperimentalGetImage
    private void analyze(ImageProxy proxy) {
        // Skip during the hold window, or while a frame is already being processed.
        if (System.currentTimeMillis() < holdUntil || !frameBusy.compareAndSet(false, true)) {
            // Every early exit closes the proxy, because ImageAnalysis delivers no new frame until
            // the current one is closed.
            proxy.close();
            return;
        }
        Image media = proxy.getImage();
        if (media == null) {
            // The busy flag was just taken by compareAndSet, so it must be released here too, or
            // no later frame would ever be processed.
            frameBusy.set(false);
            proxy.close();
            return;
        }
        // The rotation from the frame metadata lets ML Kit read the text upright whatever the
        // sensor orientation.
        InputImage image = InputImage.fromMediaImage(media, proxy.getImageInfo().getRotationDegrees());
        // process is asynchronous: analyze returns at once and the worker moves on, so frameBusy,
        // not the executor, keeps a second frame out until this one completes; the proxy stays
        // open until then because the InputImage reads from its Image.
        recognizer.process(image)
                .addOnSuccessListener(this::onTextRecognized)
                // Always release the frame lock and the frame.
                .addOnCompleteListener(task -> {
                    frameBusy.set(false);
                    proxy.close();
                });
    }

    private void onTextRecognized(Text result) {
        // A recognition can finish after onDestroy has shut the executor down.
        if (isDestroyed()) return;
        // Plates found line by line are listed before those found only in the whole text, so
        // plates.get(0) is the first plate on the earliest line that holds a complete one.
        List<String> plates = PlateParser.extract(result.getText());
        if (plates.isEmpty()) {
            // Idle status is shown only while no plate has been displayed, so a frame with no
            // plate does not erase an earlier result.
            if (currentPlate == null) setStatus(getString(R.string.status_idle), R.color.text_secondary);
            return;
        }
        String plate = plates.get(0);
        if (plate.equals(currentPlate) && System.currentTimeMillis() < holdUntil) return; // dedupe within window

        // DB lookup off the main thread to keep the preview smooth.
        bgExecutor.execute(() -> {
            // Runs on the worker thread; the match, which may be null, is handed back to the main
            // thread for display.
            VehicleStore.Match match = store.findByVariants(plate);
            runOnUiThread(() -> applyResult(plate, match));
        });
    }

    private void applyResult(String plate, VehicleStore.Match match) {
        // Results that arrive while the activity is finishing are dropped so views are not touched
        // during teardown.
        if (isFinishing() || isDestroyed()) return;
        // Set before branching so a miss is deduped too: an in-flight recognition of the same
        // unmatched plate is not looked up again inside the 1500 ms window.
        currentPlate = plate;
        if (match != null) {
            showFound(match);
            // Example: a match at time t blocks analysis until t + 4000 ms, while a miss at t
            // blocks it only until t + 1500 ms.
            holdUntil = System.currentTimeMillis() + HOLD_FOUND_MS;
            // Haptic only when this is a different plate than last time we found one.
            if (!match.matchedPlate.equals(lastFoundPlate)) {
                lastFoundPlate = match.matchedPlate;
                vibrate();
            }
        } else {
            showNotFound(plate);
            holdUntil = System.currentTimeMillis() + HOLD_MISS_MS; // retry sooner
        }
    }

    private void showFound(VehicleStore.Match m) {
        // Shows the stored plate from the match, which can differ from the recognized text, with a
        // dot after the second character, e.g. 京A12345 becomes 京A·12345.
        tvPlate.setText(PlateParser.format(m.matchedPlate));
        tvPlate.setBackgroundResource(R.drawable.bg_plate);
        tvPlate.setTextColor(Color.WHITE);
        tvOwner.setText(m.vehicle.owner);
        tvPhone.setText(m.vehicle.phone);
        // Kept for the call button, which is visible only while a match is shown.
        currentPhone = m.vehicle.phone;
        btnCall.setVisibility(View.VISIBLE);
        tvHint.setVisibility(View.GONE);
        setStatus(getString(R.string.status_found), R.color.success);
    }

    private void showNotFound(String plate) {
        tvPlate.setText(PlateParser.format(plate));
        tvPlate.setBackgroundResource(R.drawable.bg_plate_empty);
        tvPlate.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        tvOwner.setText(R.string.empty_value);
        tvPhone.setText(R.string.empty_value);
        // Cleared along with hiding the call button, so dial has nothing to call after a miss.
        currentPhone = null;
        btnCall.setVisibility(View.GONE);
        tvHint.setVisibility(View.VISIBLE);
        tvHint.setText(R.string.hint_not_found);
        setStatus(getString(R.string.status_not_found), R.color.accent);
    }

    private void setStatus(String text, int colorRes) {
        tvStatus.setText(text);
        tvStatus.setTextColor(ContextCompat.getColor(this, colorRes));
        // The dot and the label take the same color so they always change together.
        tvStatusDot.setTextColor(ContextCompat.getColor(this, colorRes));
    }

    @SuppressWarnings("deprecation")
    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        try {
            // API 26 and later use VibrationEffect, and older versions fall back to the deprecated
            // vibrate(long); both vibrate for 45 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(45);
            }
        } catch (SecurityException ignored) { /* no VIBRATE permission granted; ignore */ }
    }

    private void showManualInput() {
        EditText et = new EditText(this);
        et.setHint(R.string.manual_hint);
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        et.setBackgroundResource(R.drawable.bg_input);
        et.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        et.setHintTextColor(ContextCompat.getColor(this, R.color.text_tertiary));
        int pad = dp(12);
        et.setPadding(pad, pad, pad, pad);

        FrameLayout box = new FrameLayout(this);
        int m = dp(20);
        box.setPadding(m, dp(6), m, 0);
        box.addView(et, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.manual_title)
                .setView(box)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
        // The listener is attached after show because getButton returns null before then, and
        // replacing it stops the dialog from closing on its own, so invalid input keeps the dialog
        // open with an error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // fromUserInput normalizes the text, so spaces and separators are dropped and
            // fullwidth or lowercase letters are folded before isValid checks the shape.
            String raw = PlateParser.fromUserInput(et.getText().toString());
            if (!PlateParser.isValid(raw)) {
                et.setError(getString(R.string.manual_invalid));
                return;
            }
            dialog.dismiss();
            holdUntil = 0; // explicit user action always queries
            // This path repeats applyResult's display and hold logic but never vibrates and leaves
            // lastFoundPlate unchanged.
            bgExecutor.execute(() -> {
                VehicleStore.Match match = store.findByVariants(raw);
                runOnUiThread(() -> {
                    currentPlate = raw;
                    if (match != null) {
                        showFound(match);
                        holdUntil = System.currentTimeMillis() + HOLD_FOUND_MS;
                    } else {
                        showNotFound(raw);
                        holdUntil = System.currentTimeMillis() + HOLD_MISS_MS;
                    }
                });
            });
        });
    }

    private void dial(String phone) {
        // Null or blank numbers are ignored, and surrounding spaces are trimmed before the tel:
        // URI is built.
        if (phone == null || phone.trim().isEmpty()) return;
        try {
            // ACTION_DIAL opens the dialer with the number filled in without placing the call; if
            // no app handles it, the exception is caught and a toast is shown instead.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim())));
        } catch (Exception e) {
            Toast.makeText(this, R.string.empty_value, Toast.LENGTH_SHORT).show();
        }
    }

    private int dp(int dp) {
        // Rounds density-independent pixels to pixels: dp(12) at density 2.75 gives 33, and dp(50)
        // at 2.0 gives 100.
        float d = getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a permission granted while the activity was in the background: on return the
        // panel is hidden and the camera started, unless it is already running or starting.
        if (hasCameraPermission() && cameraProvider == null && !cameraStarting) {
            permissionPanel.setVisibility(View.GONE);
            startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown() still runs queued tasks, so the recognizer is closed after them. Lookups and
        // recognitions may then post results, which are ignored once the activity is destroyed.
        if (cameraProvider != null) { cameraProvider.unbindAll(); cameraProvider = null; }
        if (recognizer != null) bgExecutor.execute(recognizer::close);
        if (bgExecutor != null) bgExecutor.shutdown();
    }
}
