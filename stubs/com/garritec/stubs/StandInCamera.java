/*
 * STAND-IN CAMERA DEVICE. These machines have no camera, and CameraX's own pipeline can't get frames
 * from any device here, so these Robolectric shadows (registered in robolectric.properties) stand in
 * for the members of CameraX that Shot and Scan call. The camera "sees" the image file named by the
 * system property camera.image, read anew for every picture and frame; camera.rotation (degrees,
 * default 0) is the rotation that each picture reports.
 */
package com.garritec.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public final class StandInCamera {
    private StandInCamera() {}

    /** Counts binds and unbinds, so a frame loop knows when its binding is over. */
    private static volatile int binding;

    /** What the camera sees now, or null when there is no file or it does not decode. */
    static Bitmap look() {
        String path = System.getProperty("camera.image");
        try {
            byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }

    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion", isInAndroidSdk = false)
    public static class Companion {
        @Implementation
        protected ListenableFuture<ProcessCameraProvider> getInstance(android.content.Context ctx) {
            ResolvableFuture<ProcessCameraProvider> f = ResolvableFuture.create();
            f.set(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
            return f;
        }
    }

    @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
    public static class Provider {
        @Implementation
        protected androidx.camera.core.Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            int mine = ++binding;
            for (UseCase u : useCases) {
                if (u instanceof ImageAnalysis) {
                    Analysis a = Shadow.extract(u);
                    if (a.analyzer != null) a.stream(mine);
                }
            }
            return null;
        }

        @Implementation
        protected void unbindAll() { binding++; }
    }

    @Implements(value = ImageCapture.class, isInAndroidSdk = false)
    public static class Capture {
        @Implementation
        protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
            Bitmap b = look();
            if (b == null) {
                executor.execute(() -> callback.onError(new ImageCaptureException(
                    ImageCapture.ERROR_CAPTURE_FAILED, "the camera sees nothing", null)));
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Frame f = new Frame(out.toByteArray(), b.getWidth(), b.getHeight(), b.getWidth(),
                ImageFormat.JPEG, Integer.getInteger("camera.rotation", 0));
            executor.execute(() -> callback.onCaptureSuccess(f));
        }
    }

    @Implements(value = ImageAnalysis.class, isInAndroidSdk = false)
    public static class Analysis {
        private Executor executor;
        private ImageAnalysis.Analyzer analyzer;

        @Implementation
        protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
            this.executor = executor;
            this.analyzer = analyzer;
        }

        /** About every 150 ms while this binding lasts, a frame once the last one is closed. */
        void stream(int mine) {
            Thread t = new Thread(() -> {
                try {
                    while (binding == mine) {
                        Bitmap b = look();
                        if (b != null) {
                            Frame f = luminance(b);
                            executor.execute(() -> analyzer.analyze(f));
                            f.waitClosed(() -> binding != mine);
                        }
                        Thread.sleep(150);
                    }
                } catch (InterruptedException | java.util.concurrent.RejectedExecutionException e) {
                    // the analysis pool was shut down: no more frames
                }
            }, "stand-in-camera");
            t.setDaemon(true);
            t.start();
        }

        /** The BT.601 luminance plane of the picture, one byte a pixel. */
        private static Frame luminance(Bitmap b) {
            int w = b.getWidth(), h = b.getHeight();
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            byte[] y = new byte[w * h];
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                y[i] = (byte) ((299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000);
            }
            return new Frame(y, w, h, w, ImageFormat.YUV_420_888, 0);
        }
    }

    /** One picture or frame: a single plane, its size and format, and its rotation. */
    static final class Frame implements ImageProxy, ImageInfo, ImageProxy.PlaneProxy {
        private final byte[] data;
        private final int width, height, rowStride, format, rotation;
        private boolean closed;

        Frame(byte[] data, int width, int height, int rowStride, int format, int rotation) {
            this.data = data; this.width = width; this.height = height;
            this.rowStride = rowStride; this.format = format; this.rotation = rotation;
        }

        @Override public synchronized void close() { closed = true; notifyAll(); }

        synchronized void waitClosed(java.util.function.BooleanSupplier over) throws InterruptedException {
            while (!closed && !over.getAsBoolean()) wait(50);
        }

        @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
        @Override public void setCropRect(Rect rect) {}
        @Override public int getFormat() { return format; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {this}; }
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public android.media.Image getImage() { return null; }

        @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
        @Override public long getTimestamp() { return 0; }
        @Override public int getRotationDegrees() { return rotation; }
        @Override public void populateExifData(ExifData.Builder exifBuilder) {}

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
    }
}
