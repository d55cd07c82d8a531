// Stand-in for the device's back camera pointed at a QR code (a Robolectric shadow of android.hardware.Camera, named in a
// test's @Config): the host's part makes the QR code of a text with zxing and gives it to the camera's preview as a frame.
package androidhost;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class ShadowCameraShowingQrCode extends ShadowCamera {
    private static Camera lastOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    /** The device has a back camera. */
    public static void installBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The preview surfaces in the screen are created (as the window shows them), then the opened camera's preview
     * callback gets a frame (NV21, the preview's size) showing the QR code of the text.
     */
    public static void showQrCode(View screen, String text) throws WriterException {
        createSurfaces(screen);
        Camera.Size size = lastOpened.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
                java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8")); // any text, as the payment QR codes of UTF-8 (ST00012)
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        for (int i = size.width * size.height; i < frame.length; i++) {
            frame[i] = (byte) 128; // no colour
        }
        ((ShadowCamera) Shadow.extract(lastOpened)).invokePreviewCallback(frame);
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
