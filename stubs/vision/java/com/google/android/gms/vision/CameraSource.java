// Stand-in for the on-device vision library's camera source (not on the registries this build
// reaches). Only what the app calls: it opens the device camera on the given preview surface and
// hands every preview frame to its detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public static class Builder {
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private int width = 1024;
        private int height = 768;
        private float fps = 30f;
        private String focusMode = null;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        /** One of Camera.Parameters' FOCUS_MODE_ names; used when the camera offers it. */
        public Builder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    private final Builder spec;
    private Camera camera;
    private Size previewSize;

    private CameraSource(Builder spec) {
        this.spec = spec;
    }

    /**
     * Opens the first camera facing the requested way, with the offered preview size nearest the
     * requested one, and starts the preview on holder. Throws IOException when there is no such
     * camera or the surface cannot take the preview.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == spec.facing) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IOException("no camera facing " + spec.facing);
        }
        Camera opened = Camera.open(id);
        if (opened == null) {
            throw new IOException("camera " + id + " did not open");
        }
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width - spec.width) + Math.abs(size.height - spec.height)
                        < Math.abs(best.width - spec.width) + Math.abs(best.height - spec.height)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (spec.focusMode != null && focusModes != null && focusModes.contains(spec.focusMode)) {
            parameters.setFocusMode(spec.focusMode);
        }
        opened.setParameters(parameters);
        Camera.Size used = opened.getParameters().getPreviewSize();
        previewSize = used == null ? new Size(spec.width, spec.height) : new Size(used.width, used.height);
        final int frameWidth = previewSize.getWidth();
        final int frameHeight = previewSize.getHeight();
        opened.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (data != null) {
                    spec.detector.receiveFrame(data, frameWidth, frameHeight);
                }
            }
        });
        opened.setPreviewDisplay(holder);
        opened.startPreview();
        camera = opened;
        return this;
    }

    public void stop() {
        Camera opened = camera;
        camera = null;
        if (opened != null) {
            opened.setPreviewCallback(null);
            opened.stopPreview();
            opened.release();
        }
    }

    public void release() {
        stop();
        spec.detector.release();
    }

    /** The size of the frames being delivered; null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }
}
