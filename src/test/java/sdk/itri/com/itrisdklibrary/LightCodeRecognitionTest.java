/*
 * Checks camera configuration and frame decoding in LightCodeRecognition, using the shadow
 * cameras, preview builders and Frame from LightCodeExample. Camera tests compare exposure,
 * frame-rate, ISO, AE and AWB values in the builder with fixed expectations for given sensor
 * ranges; decoding tests paint a gray frame from a symbol string and compare the returned code.
 */
package sdk.itri.com.itrisdklibrary;

import static android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE;
import static android.hardware.camera2.CaptureRequest.SENSOR_EXPOSURE_TIME;
import static android.hardware.camera2.CaptureRequest.SENSOR_SENSITIVITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LightCodeRecognitionTest {
    private static final int[] MODES = {0, 1};
    private static final Range<Long> EXPOSURE = new Range<>(10000L, 1000000000L);
    private static final int WIDTH = 4;
    /**
     * Five rows make one symbol, so 300 rows hold 60 symbols; each row repeats its level across
     * all 4 pixels.
     */
    private static final int HEIGHT = 300;

    private final LightCodeRecognition lc = new LightCodeRecognition();

    /**
     * Varargs builds the generic Range array without the raw array and unchecked suppression that
     * LightCodeExample uses.
     */
    @SafeVarargs
    private static Range<Integer>[] fps(Range<Integer>... ranges) {
        return ranges;
    }

    private static CameraCharacteristics camera(Range<Long> exposure, Range<Integer>[] fps, Range<Integer> iso) {
        return LightCodeExample.camera(MODES, exposure, fps, iso);
    }

    @Test
    public void configuresLightCodeCapture() throws Exception {
        CameraCharacteristics camera = camera(EXPOSURE, fps(new Range<>(15, 30), new Range<>(30, 30)), new Range<>(100, 6400));
        CaptureRequest request = lc.Camera2LCCamera(LightCodeExample.openPreview(camera), camera).build();
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) request.get(CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) request.get(CONTROL_AWB_MODE));
        assertEquals(166000L, (long) request.get(SENSOR_EXPOSURE_TIME));
        assertEquals(new Range<>(30, 30), request.get(CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(1625, (int) request.get(SENSOR_SENSITIVITY));
    }

    @Test
    public void fallsBackToWhatTheSensorOffers() throws Exception {
        // The expected exposure of 100000 ns and ISO of 1600 equal the sensor maxima, and with no
        // 30 to 30 range on offer, 8 to 24 is expected.
        CameraCharacteristics camera = camera(new Range<>(10000L, 100000L),
                fps(new Range<>(24, 60), new Range<>(8, 24), new Range<>(15, 20)), new Range<>(100, 1600));
        CaptureRequest.Builder builder = lc.Camera2LCCamera(LightCodeExample.openPreview(camera), camera);
        assertEquals(100000L, (long) builder.get(SENSOR_EXPOSURE_TIME));
        assertEquals(new Range<>(8, 24), builder.get(CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(1600, (int) builder.get(SENSOR_SENSITIVITY));
    }

    @Test
    public void scalesIsoWithTheSensorCeiling() throws Exception {
        CameraCharacteristics camera = camera(EXPOSURE, fps(new Range<>(30, 30)), new Range<>(100, 3200));
        // One builder is reconfigured three times, and each assertion reads the value written by
        // the latest call: ISO 1650 for a 3200 ceiling and 2150 for 12800.
        CaptureRequest.Builder builder = LightCodeExample.openPreview(camera);
        assertEquals(1650, (int) lc.Camera2LCCamera(builder, camera).get(SENSOR_SENSITIVITY));
        camera = camera(EXPOSURE, fps(new Range<>(30, 30)), new Range<>(100, 12800));
        assertEquals(2150, (int) lc.Camera2LCCamera(builder, camera).get(SENSOR_SENSITIVITY));
        // The first test's 6400 ceiling on the default model expects 1625, so setting this model
        // alone moves the expectation to 3250.
        ShadowBuild.setModel("ASUS_X00QD");
        camera = camera(EXPOSURE, fps(new Range<>(30, 30)), new Range<>(100, 6400));
        assertEquals(3250, (int) lc.Camera2LCCamera(builder, camera).get(SENSOR_SENSITIVITY));
    }

    @Test
    public void rejectsCamerasWithoutManualExposure() throws Exception {
        // Modes 1 and 2 leave out 0, CONTROL_AE_MODE_OFF.
        CameraCharacteristics camera = LightCodeExample.camera(new int[]{1, 2}, EXPOSURE, fps(new Range<>(30, 30)), new Range<>(100, 1600));
        // Control mode OFF is offered, but AE can't be turned off.
        shadowOf(camera).set(CameraCharacteristics.CONTROL_AVAILABLE_MODES, MODES);
        CaptureRequest.Builder builder = LightCodeExample.openPreview(camera);
        assertNull(lc.Camera2LCCamera(builder, camera));
        assertNull(lc.Camera2LCCamera(builder, camera(null, fps(new Range<>(30, 30)), new Range<>(100, 1600))));
    }

    @Test
    public void restoresAutoExposure() throws Exception {
        CameraCharacteristics camera = camera(EXPOSURE, fps(new Range<>(30, 30)), new Range<>(100, 1600));
        CaptureRequest.Builder builder = lc.Camera2LCCamera(LightCodeExample.openPreview(camera), camera);
        CaptureRequest request = lc.Camera2LCcameraClean(builder).build();
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) request.get(CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) request.get(CONTROL_AWB_MODE));
    }

    /** Decodes a frame whose rows repeat the given LED symbols, five rows a symbol. */
    private String decode(String symbols) {
        byte[] pixels = new byte[WIDTH * HEIGHT];
        for (int row = 0; row < HEIGHT; row++) {
            // The modulo makes the pattern repeat down the frame; a 1 is level 200 and a 0 is
            // level 10, and 200 needs a cast because it exceeds the byte range.
            byte level = symbols.charAt(row / 5 % symbols.length()) == '1' ? (byte) 200 : 10;
            Arrays.fill(pixels, row * WIDTH, (row + 1) * WIDTH, level);
        }
        return lc.imageRecognition(new LightCodeExample.Frame(WIDTH, HEIGHT, pixels));
    }

    @Test
    public void decodesALightCodeFromAFrame() {
        // After the six header symbols 111000, the 16 symbols paired as 10 01 01 10 01 10 10 10
        // give the expected 10010111 when 10 reads as 1 and 01 as 0.
        assertEquals("10010111", decode("111000" + "1001011001101010"));
    }

    @Test
    public void findsNoCodeWithoutLightHeaderOrManchesterPairs() {
        assertEquals("", decode("1"));
        assertEquals("", decode("10"));
        // The header is present, but the first pair after it is 11, which is neither 10 nor 01.
        assertEquals("", decode("111000" + "1100101010101010"));
    }
}
