/*
 * Runs the library's light-code flow under Robolectric, first on a shadow camera and then on a
 * frame read from disk. A preview builder from a shadow camera goes to LightCodeRecognition, which
 * either rejects the camera or writes manual settings that are printed; auto exposure is then
 * restored. A binary PGM frame named by the frame system property is wrapped in Frame and decoded.
 * LightCodeRecognitionTest reuses camera, openPreview and Frame, so changes to them affect those
 * tests too.
 */
package sdk.itri.com.itrisdklibrary;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

/**
 * The library's example: an app's part, run as
 * {@code mvn -q test -Dtest=LightCodeExample -Dframe=examples/frame.pgm}.
 * Robolectric's shadow camera stands in for the device, and {@link Frame} for a camera frame.
 */
@RunWith(RobolectricTestRunner.class)
public class LightCodeExample {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // AE modes 0 and 1 are CONTROL_AE_MODE_OFF and CONTROL_AE_MODE_ON, so auto exposure can be
        // turned off; exposure limits are nanoseconds, here 13 microseconds to about 0.68 seconds.
        CameraCharacteristics characteristics = camera(new int[]{0, 1}, new Range<>(13000L, 683709000L),
                new Range[]{new Range<>(15, 15), new Range<>(7, 30), new Range<>(30, 30)}, new Range<>(100, 3200));
        CaptureRequest.Builder builder = openPreview(characteristics);
        LightCodeRecognition lc = new LightCodeRecognition();
        // The tests show null when AE mode OFF is missing or no exposure range is set; otherwise
        // the returned builder carries the exposure, fps and ISO printed below.
        if (lc.Camera2LCCamera(builder, characteristics) == null) {
            System.out.println("This camera is not supported.");
        } else {
            CaptureRequest request = builder.build();
            System.out.println("exposure " + request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) + " ns, fps "
                    + request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) + ", ISO "
                    + request.get(CaptureRequest.SENSOR_SENSITIVITY));
        }
        lc.Camera2LCcameraClean(builder);
        System.out.println("after clean, AE mode " + builder.get(CaptureRequest.CONTROL_AE_MODE));

        // Without -Dframe, getProperty returns null and the FileInputStream constructor throws
        // NullPointerException; try-with-resources closes the stream on every exit.
        try (DataInputStream in = new DataInputStream(new FileInputStream(System.getProperty("frame")))) {
            // Binary PGM: "P5", width, height and maximum gray, each followed by one white space.
            String[] header = new String[4];
            for (int i = 0; i < header.length; i++) {
                StringBuilder token = new StringBuilder();
                // The single white space ending each token is consumed, so the next token starts
                // at the next read, and after four tokens the stream sits at the first pixel byte.
                for (int c = in.read(); !Character.isWhitespace(c); c = in.read()) {
                    token.append((char) c);
                }
                header[i] = token.toString();
            }
            int width = Integer.parseInt(header[1]);
            int height = Integer.parseInt(header[2]);
            // One byte per pixel, row after row, matching Frame's row stride of width and pixel
            // stride of 1; a 640 by 480 frame needs 307200 bytes, and readFully throws
            // EOFException if fewer remain.
            byte[] pixels = new byte[width * height];
            in.readFully(pixels);
            String code = lc.imageRecognition(new Frame(width, height, pixels));
            System.out.println(code.isEmpty() ? "No light code found." : "light code " + code);
        }
    }

    /** A camera with the given ranges; a null range is left out. */
    static CameraCharacteristics camera(int[] modes, Range<Long> exposure, Range<Integer>[] fps, Range<Integer> iso) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, modes);
        if (exposure != null) {
            shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, exposure);
        }
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, iso);
        return characteristics;
    }

    /** Registers the camera, opens it and creates a preview request, as an app does. */
    static CaptureRequest.Builder openPreview(CameraCharacteristics characteristics) throws Exception {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics);
        CameraDevice[] opened = new CameraDevice[1];
        manager.openCamera("0", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                opened[0] = camera;
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
            }
        }, new Handler(Looper.getMainLooper()));
        // Idling the main looper runs the posted onOpened callback; before that opened[0] is null,
        // and it stays null if onError or onDisconnected runs instead, so the next line would
        // throw NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return opened[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
    }

    /** Stand-in for a camera frame: its gray pixels as plane 0. */
    static class Frame extends Image {
        private final int width;
        private final int height;
        /**
         * Wrapped once and handed out by every getBuffer call, so a reader that moves its position
         * changes what the next reader sees.
         */
        private final ByteBuffer pixels;

        Frame(int width, int height, byte[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = ByteBuffer.wrap(pixels);
        }

        @Override
        public int getFormat() {
            return ImageFormat.Y8;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            // Each call builds a new Plane array, but its plane shares the buffer above; with no
            // row padding, pixel (x, y) is at index y * width + x.
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }

        @Override
        public void close() {
        }
    }
}
