// Stand-in for Linphone mediastreamer2 (org.linphone.mediastream), which no registry serves.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/** The device's cameras, read from android.hardware.Camera. */
public final class AndroidCameraConfiguration {

    public static class AndroidCamera {
        public final int id;
        public final boolean frontFacing;
        /**
         * No orientation field here, unlike mediastreamer2's AndroidCamera, which also records
         * each camera's sensor orientation.
         */
        public final List<Size> resolutions;

        public AndroidCamera(int id, boolean frontFacing, List<Size> resolutions) {
            this.id = id;
            this.frontFacing = frontFacing;
            this.resolutions = resolutions;
        }

        public static class Size {
            public final int width;
            public final int height;

            public Size(int width, int height) {
                this.width = width;
                this.height = height;
            }
        }
    }

    private AndroidCameraConfiguration() {
    }

    @SuppressWarnings("deprecation")
    public static AndroidCamera[] retrieveCameras() {
        int count = Camera.getNumberOfCameras();
        AndroidCamera[] cameras = new AndroidCamera[count];
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            List<AndroidCamera.Size> sizes = new ArrayList<>();
            Camera camera = null;
            try {
                camera = Camera.open(id);
                List<Camera.Size> preview = camera.getParameters().getSupportedPreviewSizes();
                if (preview != null) {
                    for (Camera.Size s : preview) {
                        sizes.add(new AndroidCamera.Size(s.width, s.height));
                    }
                }
            } catch (RuntimeException e) {
                // camera busy or not openable: listed without sizes
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
            cameras[id] = new AndroidCamera(id, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, sizes);
        }
        return cameras;
    }
}
