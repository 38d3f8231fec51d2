/*
 * Tunes a Camera2 capture request for manual-exposure capture: configureCapture turns
 * auto-exposure off, then sets a short fixed exposure time, a frame-rate range no higher than 30
 * fps, and a sensor sensitivity derived from the reported range. Each stage reads
 * CameraCharacteristics. A missing exposure range aborts with null, while missing FPS or ISO data
 * is only noted in the log string. sortRanges orders the candidate FPS ranges for that stage.
 */
package sdk.itri.com.itrisdklibrary;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;

import java.util.Arrays;

public final class CaptureConfigurator {
    /**
     * Device models listed here make configureCapture return null before the request is touched.
     */
    private String[] excludedModels = {};
    /**
     * Diagnostic text appended by each configureCapture call; nothing here clears it, so it grows
     * across calls.
     */
    private String log = "";

    public CaptureConfigurator() {

    }

    /**
     * Mutates and returns the same builder. Returns null when auto-exposure cannot be turned off
     * or no exposure range is reported; below Lollipop the builder comes back unchanged.
     */
    public final CaptureRequest.Builder configureCapture(CaptureRequest.Builder captureRequest, CameraCharacteristics cameraCharacteristics) {
        String model = Build.MODEL;
        if (Arrays.asList(excludedModels).contains(model)) {
            /* not supported */
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] aeAvailableModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            int aeOff = 0;
            // Sets aeOff to 1 only if CONTROL_AE_MODE_OFF is listed, because the manual exposure
            // and sensitivity set below apply only with auto-exposure off.
            for (int i = 0; i < aeAvailableModes.length; i++) {
                if (aeAvailableModes[i] == CaptureRequest.CONTROL_AE_MODE_OFF) {
                    aeOff = 1;
                    break;
                }
            }
            if (aeOff == 0) {
                /* not supported */
                return null;
            } else {
                captureRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                captureRequest.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                /* ----------------------------Exposure Time------------------------------- */
                try {
                    log += "EXPOSURE:";
                    Range<Long> expTimeRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                    long maxExpTime = expTimeRange.getUpper();
                    long target = 166000L;
                    // The value is in nanoseconds, so 166000 is 0.166 ms; a sensor whose maximum
                    // is 100000 gets 100000 instead.
                    long exposureTime = target > maxExpTime ? maxExpTime : target;
                    captureRequest.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                    log += "set exposure time " + exposureTime + "\n";
                } catch (NullPointerException e) {
                    log += "exposure time null\n";
                    return null;
                }
                /* ---------------------Frame per Second----------------------- */
                try {
                    Range<Integer>[] fpsRangeList = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    Range<Integer> baseRange = new Range<Integer>(0, 0);
                    Range<Integer> targetRange = new Range<Integer>(30, 30);
                    // Range equality compares both bounds, so only an exact 30-30 entry skips the
                    // search. Otherwise the sorted list is scanned from its end for the first
                    // range with an upper bound of at most 30: [15,30],[7,15],[24,24] sorts to
                    // [7,15],[24,24],[15,30], and [15,30] wins. If no range qualifies, the 0-0
                    // placeholder is applied.
                    if (!Arrays.asList(fpsRangeList).contains(targetRange)) {
                        fpsRangeList = sortRanges(fpsRangeList);
                        for (int i = fpsRangeList.length - 1; i >= 0; i--) {
                            if (fpsRangeList[i].getUpper() <= 30) {
                                baseRange = fpsRangeList[i];
                                break;
                            }
                        }
                    } else {
                        baseRange = targetRange;
                    }
                    captureRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, baseRange);
                    log += "fps " + baseRange + "\n";
                } catch (NullPointerException e) {
                    log += "fps null\n";
                }
                /* ------------------------ISO------------------------ */
                try {
                    log += "ISO:";
                    Range<Integer> sensitivityRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                    log += " Range:" + sensitivityRange.toString() + "\n";
                    int maxISO = sensitivityRange.getUpper();
                    int minISO = sensitivityRange.getLower();
                    int targetISO = 0;
                    // Sensors with a higher ceiling get a smaller share of their range: min 100
                    // with max 1600 gives 1600, with max 3200 gives 1650, with max 6400 gives
                    // 6500/4 = 1625, and with max 12800 gives 12900/6 = 2150.
                    if (maxISO <= 1600) {
                        targetISO = maxISO;
                    } else if (maxISO > 1600 && maxISO <= 3200) {
                        targetISO = (maxISO + minISO) / 2;
                    } else if (maxISO > 3200 && maxISO < 8000) {
                        targetISO = (maxISO + minISO) / 4;
                    } else {
                        targetISO = (maxISO + minISO) / 6;
                    }
                    // This one model always uses the midpoint, overriding the tiers above.
                    if (model.equals("ASUS_X00QD")) {
                        targetISO = (maxISO + minISO) / 2;
                    }
                    captureRequest.set(CaptureRequest.SENSOR_SENSITIVITY, targetISO);
                    log += "set ISO " + targetISO + "\n";
                } catch (NullPointerException e) {
                    log += "ISO null\n";
                }
            }
        }
        return captureRequest;
    }

    /**
     * Sorts the ranges in place by lower bound, then by upper bound.
     */
    private static Range<Integer>[] sortRanges(Range<Integer>[] fpsRangeList) {
        // The first bubble pass orders by lower bound; swapped stays true only when a sweep made
        // no exchange, which ends the pass early.
        for (int i = fpsRangeList.length - 1; i > 0; i--) {
            boolean swapped = true;
            for (int j = 0; j < i; j++) {
                if (fpsRangeList[j].getLower() > fpsRangeList[j + 1].getLower()) {
                    Range<Integer> temp = fpsRangeList[j];
                    fpsRangeList[j] = fpsRangeList[j + 1];
                    fpsRangeList[j + 1] = temp;
                    swapped = false;
                }
            }
            if (swapped) {
                break;
            }
        }
        // Bubble sort is stable, so this pass leaves the array ordered by upper bound, with ties
        // kept in lower-bound order.
        for (int i = fpsRangeList.length - 1; i > 0; i--) {
            boolean swapped = true;
            for (int j = 0; j < i; j++) {
                if (fpsRangeList[j].getUpper() > fpsRangeList[j + 1].getUpper()) {
                    Range<Integer> temp = fpsRangeList[j];
                    fpsRangeList[j] = fpsRangeList[j + 1];
                    fpsRangeList[j + 1] = temp;
                    swapped = false;
                }
            }
            if (swapped) {
                break;
            }
        }
        return fpsRangeList;
    }

}
