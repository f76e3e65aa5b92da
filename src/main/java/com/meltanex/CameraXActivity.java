/*
 * Full-screen activity that shows a back-camera preview through CameraX and saves a single photo
 * to the path given in the "outputFilePath" intent extra. It finishes with RESULT_OK once the file
 * is saved, and with RESULT_CANCELED on cancel, a denied permission, a camera start failure or a
 * save error. onCreate reads the extras and stored settings, wires the orientation and touch
 * listeners, then starts the camera at once or after the permission is granted. startCamera waits
 * for the camera provider, and bindPreview binds the preview and capture use cases before applying
 * rotation, zoom reset and the exposure slider. An orientation bucket drives the capture rotation
 * and, when the simplified-horizontal setting is on, a landscape layout with flash forced off.
 */
package com.meltanex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class CameraXActivity extends ComponentActivity {

    /**
     * Request code matched in onRequestPermissionsResult to tell the camera permission answer
     * apart from others.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 5001;

    private PreviewView viewFinder;
    private Button flashButton;
    private Button captureButton;
    private SeekBar exposureSeekBar;
    private TextView captureLabelText;

    private ImageCapture imageCapture;
    private Camera camera;

    private OrientationEventListener orientationListener;
    /**
     * Last sensor orientation rounded to 0, 90, 180 or 270; it stays 0 (portrait) until a reading
     * lands in another bucket.
     */
    private int bucket = 0;

    private String outputFilePath;
    /**
     * Flash mode actually applied: equals userFlashMode, except in simplified landscape, where it
     * is forced to OFF.
     */
    private int currentFlashMode;

    private boolean simplifiedHorizontalLayout;
    /**
     * Flash mode chosen by the user and persisted in settings; it is kept while the landscape
     * override is active so it can be restored.
     */
    private int userFlashMode;

    /**
     * Set while a takePicture call is in progress so repeated taps do not start overlapping
     * captures.
     */
    private boolean capturingPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme is applied before super.onCreate so it is in place before the content view is
        // inflated.
        ZASToolkit.applyColorTheme(this);
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.cameraxactivity);

        outputFilePath = getIntent().getStringExtra("outputFilePath");
        // Without a target path there is nowhere to save, so the activity finishes before touching
        // views or the camera.
        if (outputFilePath == null) {
            finish();
            return;
        }

        viewFinder = findViewById(R.id.viewFinder);
        flashButton = findViewById(R.id.flashButton);
        captureButton = findViewById(R.id.captureButton);
        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        captureLabelText = findViewById(R.id.captureLabelText);

        String captureLabel = getIntent().getStringExtra("captureLabel");
        // The label view is revealed only for a non-empty label.
        if (captureLabel != null && captureLabel.length() > 0) {
            captureLabelText.setText(captureLabel);
            captureLabelText.setVisibility(View.VISIBLE);
        }

        simplifiedHorizontalLayout = ZASToolkit.getBooleanProperty(this,
                "settings_simplifyHorizontalCameraLayout");
        // A missing or unrecognised stored value falls back to AUTO through flashModeFromString.
        userFlashMode = flashModeFromString(
                ZASToolkit.getStringProperty(this, "settings_cameraFlashMode"));
        currentFlashMode = userFlashMode;
        updateFlashButtonText();

        // Listeners are set up before the camera exists; applyCaptureRotation is a no-op until
        // imageCapture is built, and bindPreview then applies the current bucket.
        setupOrientationListener();
        setupGestures();

        if (ZASToolkit.hasCameraPermission(this)) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onDestroy() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, as from an interrupted request, is handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Brak uprawnień do aparatu", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so bindPreview, which binds to the lifecycle and
        // touches views, stays on the UI thread.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    Log.e("CameraXActivity", "Nie udało się uruchomić aparatu", e);
                    Toast.makeText(CameraXActivity.this, "Nie udało się uruchomić aparatu", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindPreview(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

        // The flash mode current at bind time is used; later changes go through setFlashMode.
        imageCapture = new ImageCapture.Builder()
                .setFlashMode(currentFlashMode)
                .build();

        // Clears any earlier bindings so only this preview and capture pair stays bound to the
        // back camera.
        cameraProvider.unbindAll();
        // Binding to the activity lifecycle lets CameraX open and close the camera as the activity
        // starts and stops.
        camera = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA,
                preview, imageCapture);
        // These run after binding because rotation needs imageCapture, and zoom and exposure need
        // camera.
        applyCaptureRotation();
        resetZoom();
        setupExposureControl();
    }

    // Stosuj targetRotation oparty o kąt fizycznego czujnika orientacji.
    private void applyCaptureRotation() {
        // Before binding, orientation changes only update bucket; bindPreview calls this again
        // once imageCapture exists.
        if (imageCapture == null) {
            return;
        }
        int targetRotation = surfaceRotationFromBucket(bucket);
        imageCapture.setTargetRotation(targetRotation);
        ZASLogger.log(this, "CameraXActivity",
                "Kat zdjecia: czujnik " + bucket + " st. -> targetRotation " + targetRotation);
    }

    private void resetZoom() {
        if (camera == null) {
            return;
        }
        // The LiveData value can be null before the camera publishes a zoom state; the zoom is
        // then left as it is.
        ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
        if (zoomState == null) {
            return;
        }
        float minZoom = zoomState.getMinZoomRatio();
        // Starts every session at the widest available ratio rather than whatever zoom the camera
        // kept.
        camera.getCameraControl().setZoomRatio(minZoom);
        ZASLogger.log(this, "CameraXActivity",
                "Zoom zresetowany do " + minZoom + "x (przy wiazaniu bylo "
                        + zoomState.getZoomRatio() + "x)");
    }

    private void setupGestures() {
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (camera == null) {
                            return true;
                        }
                        ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
                        if (zoomState == null) {
                            return true;
                        }
                        // Scales the current ratio by the pinch factor and clamps it, e.g. 2.0 ×
                        // 1.1 = 2.2, while 7.5 × 1.2 = 9.0 is cut to a maximum of 8.0.
                        float newZoom = zoomState.getZoomRatio() * detector.getScaleFactor();
                        newZoom = Math.max(zoomState.getMinZoomRatio(),
                                Math.min(zoomState.getMaxZoomRatio(), newZoom));
                        camera.getCameraControl().setZoomRatio(newZoom);
                        return true;
                    }
                });
        // Quick scale (double-tap and drag) is turned off so taps are left to the focus detector.
        scaleDetector.setQuickScaleEnabled(false);

        final GestureDetector tapDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (camera == null) {
                            return true;
                        }
                        // The factory maps view coordinates to sensor coordinates, taking the
                        // preview scaling into account.
                        MeteringPoint point = viewFinder.getMeteringPointFactory()
                                .createPoint(e.getX(), e.getY());
                        FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                        camera.getCameraControl().startFocusAndMetering(action);
                        return true;
                    }
                });

        viewFinder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Both detectors see every event, and returning true consumes the event so the
                // gesture sequence keeps arriving.
                scaleDetector.onTouchEvent(event);
                tapDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private void setupExposureControl() {
        // Called only from bindPreview after camera is assigned, so camera is non-null here.
        ExposureState exposureState = camera.getCameraInfo().getExposureState();
        if (!exposureState.isExposureCompensationSupported()) {
            exposureSeekBar.setVisibility(View.GONE);
            return;
        }

        final Range<Integer> range = exposureState.getExposureCompensationRange();
        exposureSeekBar.setVisibility(View.VISIBLE);
        // SeekBar progress starts at 0, so the range is shifted: for [-12, 12] max is 24, index 0
        // becomes progress 12, and progress 5 maps back to index -7.
        exposureSeekBar.setMax(range.getUpper() - range.getLower());
        exposureSeekBar.setProgress(exposureState.getExposureCompensationIndex() - range.getLower());

        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser skips the programmatic setProgress above, so opening the slider does
                // not send an exposure change.
                if (fromUser && camera != null) {
                    camera.getCameraControl().setExposureCompensationIndex(progress + range.getLower());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // Klik na przycisk "Flash" – cyklicznie przełącza: Auto -> Włącz -> Wyłącz -> Auto
    public void flashButtonClicked(View view) {
        // Cycles AUTO → ON → OFF → AUTO; any other value restarts at AUTO.
        if (userFlashMode == ImageCapture.FLASH_MODE_AUTO) {
            userFlashMode = ImageCapture.FLASH_MODE_ON;
        } else if (userFlashMode == ImageCapture.FLASH_MODE_ON) {
            userFlashMode = ImageCapture.FLASH_MODE_OFF;
        } else {
            userFlashMode = ImageCapture.FLASH_MODE_AUTO;
        }
        // Persisted so the next opening of the camera starts with this choice.
        ZASToolkit.setStringProperty(this, "settings_cameraFlashMode",
                flashModeToString(userFlashMode));

        // Applies the choice directly; in simplified landscape the button is hidden, so a click
        // cannot lift the forced OFF.
        currentFlashMode = userFlashMode;
        updateFlashButtonText();
        // imageCapture is null before binding; bindPreview then picks up currentFlashMode.
        if (imageCapture != null) {
            imageCapture.setFlashMode(currentFlashMode);
        }
    }

    private void updateFlashButtonText() {
        // Values other than ON and OFF are shown as Auto, matching the fallback in
        // flashModeFromString.
        if (currentFlashMode == ImageCapture.FLASH_MODE_ON) {
            flashButton.setText("Flash: Wł.");
        } else if (currentFlashMode == ImageCapture.FLASH_MODE_OFF) {
            flashButton.setText("Flash: Wył.");
        } else {
            flashButton.setText("Flash: Auto");
        }
    }

    /**
     * Inverse of flashModeFromString for the three modes, producing the string form kept in
     * settings.
     */
    private static String flashModeToString(int flashMode) {
        if (flashMode == ImageCapture.FLASH_MODE_ON) {
            return "on";
        } else if (flashMode == ImageCapture.FLASH_MODE_OFF) {
            return "off";
        } else {
            return "auto";
        }
    }

    private static int flashModeFromString(String flashMode) {
        if ("on".equals(flashMode)) {
            return ImageCapture.FLASH_MODE_ON;
        } else if ("off".equals(flashMode)) {
            return ImageCapture.FLASH_MODE_OFF;
        } else {
            return ImageCapture.FLASH_MODE_AUTO;
        }
    }

    private void setupOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn, e.g. 44 → 0, 46 → 90, 350 → round(3.89)·90 =
                // 360 → 0 after the modulo.
                int newBucket = (Math.round(orientation / 90f) * 90) % 360;
                // Work is done only when the bucket changes, so small tilts do not reapply
                // rotation or relayout.
                if (newBucket != bucket) {
                    bucket = newBucket;
                    applyCaptureRotation();
                    applySimplifiedLayoutState();
                }
            }
        };
        // If orientation cannot be detected, bucket stays 0: capture uses ROTATION_0 and the
        // simplified layout is never applied.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    private boolean isHorizontalBucket() {
        return bucket == 90 || bucket == 270;
    }

    /**
     * Reached only from orientation changes, so until the first bucket change the layout is the
     * one from XML.
     */
    private void applySimplifiedLayoutState() {
        boolean simplified = simplifiedHorizontalLayout && isHorizontalBucket();
        flashButton.setVisibility(simplified ? View.GONE : View.VISIBLE);
        // Forces OFF without touching userFlashMode or the stored setting, so returning to
        // portrait restores the user's choice.
        currentFlashMode = simplified ? ImageCapture.FLASH_MODE_OFF : userFlashMode;
        updateFlashButtonText();
        if (imageCapture != null) {
            imageCapture.setFlashMode(currentFlashMode);
        }

        // The opposing rule is removed before the new one is added so the button never carries
        // both vertical rules; setLayoutParams then requests a relayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) captureButton.getLayoutParams();
        if (simplified) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        captureButton.setLayoutParams(params);
    }

    // Flaga `capturingPhoto` blokuje nowy takePicture, dopóki poprzedni jest w toku.
    public void captureButtonClicked(View view) {
        ZASLogger.log(this, "CameraXActivity", "captureButtonClicked - capturingPhoto=" + capturingPhoto);
        if (capturingPhoto) {
            ZASLogger.log(this, "CameraXActivity",
                    "captureButtonClicked - odrzucone (poprzedni capture wciąż w toku)");
            return;
        }
        if (imageCapture == null) {
            return;
        }
        // Set before takePicture and reset only in onError; on success the activity finishes, so
        // no reset is needed.
        capturingPhoto = true;
        File outputFile = new File(outputFilePath);
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(outputFile).build();

        ZASLogger.log(this, "CameraXActivity",
                "captureButtonClicked - takePicture, outputFile=" + outputFile.getName());

        // Callbacks run on the main executor, so setResult, finish and Toast are called on the UI
        // thread.
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                ZASLogger.log(CameraXActivity.this, "CameraXActivity",
                        "onImageSaved - OK");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Log.e("CameraXActivity", "Błąd zapisu zdjęcia", exception);
                ZASLogger.log(CameraXActivity.this, "CameraXActivity",
                        "onError - " + exception);
                Toast.makeText(CameraXActivity.this, "Nie udało się zapisać zdjęcia", Toast.LENGTH_LONG).show();
                capturingPhoto = false;
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Leaves without capturing; the caller sees RESULT_CANCELED.
     */
    public void cancelButtonClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * OrientationEventListener reports clockwise device rotation while Surface rotations count the
     * other way, so 90 and 270 swap and 0 and 180 map directly, e.g. bucket 90 → ROTATION_270.
     */
    private static int surfaceRotationFromBucket(int bucket) {
        if (bucket == 90) {
            return Surface.ROTATION_270;
        } else if (bucket == 180) {
            return Surface.ROTATION_180;
        } else if (bucket == 270) {
            return Surface.ROTATION_90;
        } else {
            return Surface.ROTATION_0;
        }
    }

}
