/*
 * Stand-in for the camera hardware under Robolectric (test scope): a shadow of the framework's
 * capture session (android.hardware.camera2.impl.CameraCaptureSessionImpl), registered in
 * src/test/resources/robolectric.properties in place of Robolectric's ShadowCameraCaptureSessionImpl,
 * whose requests never produce frames. Not part of the app.
 *
 * setRepeatingRequest starts the camera (Cameras) streaming to the request's targets, one frame
 * every Cameras.FRAME_INTERVAL_MS of main-looper time, until stopRepeating, abortCaptures, another
 * repeating request, close() or the camera's close. Capture callbacks are not called (no capture
 * results are made). close() tells the session's StateCallback onClosed once,
 * as Robolectric's shadow did.
 */
package stub.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class CaptureSessionShadow {
    private static final AtomicInteger sequence = new AtomicInteger();

    @RealObject
    private Object realSession;

    private volatile boolean closed;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        return start(request);
    }

    @Implementation
    protected void stopRepeating() {
        checkOpen();
        Cameras.stopStreams(realSession);
    }

    @Implementation
    protected void abortCaptures() {
        checkOpen();
        Cameras.stopStreams(realSession);
    }

    @Implementation
    protected void close() {
        if (closed) return;
        closed = true;
        Cameras.stopStreams(realSession);
        CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(realSession, "mStateCallback");
        if (callback != null) callback.onClosed((CameraCaptureSession) realSession);
    }

    static boolean isClosed(Object session) {
        Object shadow = Shadow.extract(session);
        return !(shadow instanceof CaptureSessionShadow) || ((CaptureSessionShadow) shadow).closed;
    }

    private int start(CaptureRequest request) {
        checkOpen();
        if (request == null) throw new IllegalArgumentException("request must not be null");
        Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
        if (targets == null || targets.isEmpty()) {
            throw new IllegalArgumentException("Each request must have at least one Surface target");
        }
        CameraDevice device = ReflectionHelpers.getField(realSession, "mDeviceImpl");
        if (device != null && Cameras.isClosed(device)) throw new IllegalStateException("CameraDevice was already closed");
        Cameras.startStream(realSession, device, new ArrayList<>(targets));
        return sequence.incrementAndGet();
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
    }
}
