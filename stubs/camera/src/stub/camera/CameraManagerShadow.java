/*
 * Stand-in for the camera hardware under Robolectric (test scope): a shadow of
 * android.hardware.camera2.CameraManager, registered in src/test/resources/robolectric.properties.
 * It is Robolectric's ShadowCameraManager plus: the device's cameras (Cameras.install) are there on
 * the first use of the manager in a test, opening a camera needs the CAMERA permission (else
 * SecurityException, as on a device), and the camera opened last is recorded
 * (Cameras.lastOpenedCameraId).
 * Not part of the app.
 */
package stub.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;

@Implements(CameraManager.class)
public class CameraManagerShadow extends ShadowCameraManager {

    @Implementation
    @Override
    protected String[] getCameraIdList() throws CameraAccessException {
        Cameras.ensureInstalled();
        return super.getCameraIdList();
    }

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        Cameras.ensureInstalled();
        return super.getCameraCharacteristics(cameraId);
    }

    @Implementation(minSdk = 35, maxSdk = 35)
    @Override
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                                                     Executor executor, int uid, int oomScoreOffset,
                                                     int rotationOverride) {
        Cameras.ensureInstalled();
        Cameras.checkCameraPermission();
        CameraDevice device = super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset,
                rotationOverride);
        if (device != null) Cameras.opened(device);
        return device;
    }
}
