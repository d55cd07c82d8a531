package ru.taltavia.faktura;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ru.taltavia.faktura.barcode.DecodeCallback;

/**
 * Сканер QR-кодов: превью задней камеры в SurfaceView и распознавание кадров (zxing) в фоновом
 * потоке, пока код не будет найден; а также распознавание QR-кода на выбранной картинке.
 */
public class MlCodeScaner {

    /** Наибольшая сторона картинки, распознаваемой в {@link #decodeImage} */
    private static final int MAX_IMAGE_SIZE = 2048;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private DecodeCallback callback;
    private SurfaceHolder surfaceHolder;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Camera camera;
    private int cameraId = -1;
    private boolean cameraStarted;
    private boolean previewing;
    private boolean flashEnabled;
    private boolean decoded;

    /**
     * Добавляет превью камеры в rootView (под остальными его дочерними view)
     */
    public void initScaner(RelativeLayout rootView, Activity activity, DecodeCallback callback) {
        this.activity = activity;
        this.callback = callback;
        SurfaceView preview = new SurfaceView(activity);
        rootView.addView(preview, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                releaseCamera();
            }
        });
        decodeThread = new HandlerThread("QrDecoder");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
    }

    /**
     * Подготовка к распознаванию картинок без камеры
     */
    public void initScanerForImage(DecodeCallback callback) {
        this.callback = callback;
    }

    /**
     * Открывает камеру; превью и распознавание начинаются, когда готова поверхность превью
     */
    public void startCameraSource() {
        cameraStarted = true;
        openCamera();
    }

    public void onResume() {
        if (cameraStarted && camera == null) {
            openCamera();
        }
    }

    public void onPause() {
        releaseCamera();
    }

    public void onDestroy() {
        releaseCamera();
        cameraStarted = false;
        if (decodeThread != null) {
            decodeThread.quit();
        }
    }

    public boolean isFlashSupported() {
        return activity != null
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            setFlashMode(parameters);
            camera.setParameters(parameters);
        }
    }

    /**
     * Название действия кнопки фонарика: выключить, если он включён, иначе включить
     */
    public String getFlashEnabledText() {
        return activity.getString(flashEnabled ? R.string.cs_flash_off : R.string.cs_flash_on);
    }

    /**
     * Распознаёт QR-код на картинке; результат - в onDecoded или onError колбэка
     */
    public void decodeImage(Uri uri, Context context) {
        try {
            Bitmap bitmap = loadBitmap(context.getContentResolver(), uri);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                bitmap.recycle();
                callback.onDecoded(decode(new RGBLuminanceSource(width, height, pixels)));
                return;
            }
        } catch (IOException | ReaderException ignored) {
            // картинка не читается или на ней нет QR-кода
        }
        callback.onError(context.getString(R.string.qr_error));
    }

    /**
     * Картинка, уменьшенная вдвое столько раз, чтобы наибольшая сторона была не больше MAX_IMAGE_SIZE
     */
    private static Bitmap loadBitmap(ContentResolver resolver, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static String decode(LuminanceSource source) throws ReaderException {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
    }

    private void openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras() && cameraId < 0; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = id;
                }
            }
            if (cameraId < 0) {
                callback.onError("");
                return;
            }
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // камера занята или нет разрешения
            callback.onError("");
            return;
        }
        startPreview();
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            callback.onError("");
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        camera.setDisplayOrientation((info.orientation - displayDegrees + 360) % 360);

        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        setFlashMode(parameters);
        camera.setParameters(parameters);
        camera.startPreview();
        previewing = true;
        requestFrame();
    }

    private void setFlashMode(Camera.Parameters parameters) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(flashEnabled
                    ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Следующий кадр превью распознаётся в потоке decodeThread; без кода - запрашивается новый кадр
     */
    private void requestFrame() {
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera frameCamera) {
                final Camera.Size size = frameCamera.getParameters().getPreviewSize();
                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String text;
                        try {
                            text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                                    0, 0, size.width, size.height, false));
                        } catch (ReaderException e) {
                            text = null;
                        }
                        final String result = text;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onFrameDecoded(result);
                            }
                        });
                    }
                });
            }
        });
    }

    private void onFrameDecoded(String text) {
        if (decoded || !previewing) {
            return;
        }
        if (text == null) {
            requestFrame();
        } else {
            decoded = true;
            callback.onDecoded(text);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }
}
