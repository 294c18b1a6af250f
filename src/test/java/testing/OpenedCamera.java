package testing;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's device camera, keeping the camera last opened, so that a test (with this class in
 * its shadows) can hold a picture in front of it: shadowOf(OpenedCamera.last).invokePreviewCallback.
 */
@Implements(Camera.class)
public class OpenedCamera extends ShadowCamera {
    public static Camera last;

    @Implementation
    protected static Camera open(int cameraId) {
        last = ShadowCamera.open(cameraId);
        return last;
    }
}
