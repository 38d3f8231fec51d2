package sdk.itri.com.itrisdklibrary;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Holds decoding state in static fields, so it is shared across all instances.
 */
public final class FrameDecoder {

    private static int frameCount = -1;
    private static double scale = 1.0;
    private static long startTime;
    private static int imgWidth;
    private static int imgHeight;

    /* Load opencv library */
    static {
        System.loadLibrary("MyOpencvLibs");
    }

    public static String decodeImage(Image image) {

        frameCount++;

        // Dimensions are taken from each frame, so a new resolution is decoded at its own size;
        // scale and start time are captured only from the first frame.
        imgWidth = image.getWidth();
        imgHeight = image.getHeight();
        if (frameCount == 0) {
            scale = 1080 / imgHeight;
            startTime = System.currentTimeMillis();

        }

        /* start to process the image */
        // Only plane 0 is copied; for YUV images this is the luminance plane.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // Copies the remaining bytes, which advances the buffer position, so a second read of the
        // same plane would return nothing.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        return OpencvNativeClass.imageDecode(imgHeight, imgWidth, data);
    }

}
