// Stand-in for the vision library's CameraSource with a device stand-in: its frames come from the picture
// file that the system property camera.picture names (a test or the start sets it) instead of a camera.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CameraSource {
    private final Detector<?> detector;
    private volatile Thread frames;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        String picture = System.getProperty("camera.picture");
        byte[] bytes = picture == null ? new byte[0] : Files.readAllBytes(Paths.get(picture));
        Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame == null) {
            throw new IOException("No camera picture: " + picture);
        }
        Thread thread = new Thread(() -> {
            while (frames == Thread.currentThread()) {
                detector.receiveFrame(frame);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        frames = thread;
        thread.start();
        return this;
    }

    /** Stops the frames. */
    public void stop() {
        Thread thread = frames;
        frames = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Releases the camera and the detector. */
    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
