package sdk.itri.com.itrisdklibrary;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Build;

/**
 * Facade that applies capture settings to a Camera2 request and hands frames to the native
 * decoder.
 */
public class LightCodeRecognition {
    private FrameDecoder frameDecoder;
    private CaptureConfigurator captureConfigurator;

    public LightCodeRecognition() {
        captureConfigurator = new CaptureConfigurator();
        frameDecoder = new FrameDecoder();
    }

    /**
     * Example
     * CaptureRequest.Builder mPreviewRequestBuilder;
     * <p>
     * mPreviewRequestBuilder
     * .addTarget(previewSurface);
     * <p>
     * // Start a capture session
     * // Once the session starts, we can update the UI and ask for callbacks via session listeners passed into this method
     * cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageSurface), mSessionCallback, null);
     * <p>
     * <br>void onConfigured(<span style='color: rgb(255,0,0);'>@NonNull</span> CameraCaptureSession session)
     * {
     * <br/>// The camera is already closed
     * <br/>if (null == cameraDevice) {
     * <br/>return;
     * <br/>}
     * <br/>// When the session is ready, we start displaying the preview.
     * <br/>mCaptureSession = session;
     * <br/>try {
     * <br/>// Auto focus should be continuous for camera preview.
     * <br/>mPreviewRequestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_CONTINUOUS_PICTURE);
     * <br/>LightCodeRecognition lc = new LightCodeRecognition();
     * <br/>mPreviewRequestBuilder = lc.Camera2LCCamera(mPreviewRequestBuilder, characteristics);
     * <br/>// Finally, we start displaying the camera preview.<br/>mPreviewRequest = mPreviewRequestBuilder.build();
     * <br/>mPreviewCaptureCallback = new CameraCaptureSession.CaptureCallback()<br/>{
     * <br/>// live capture process
     * <br/>
     * <br/>int count = 0;
     * <br/>long startTime = 0;
     * <br/>long currentTime = 0;
     * <br/>double fps = 0 ;
     * <br/>public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
     * <br/>{
     * <br/>if( count == 10)
     * <br/>{
     * <br/>startTime = currentTime;
     * <br/>count = 0;
     * <br/>}
     * <br/>if( count == 0)
     * <br/>{
     * <br/>currentTime = System.currentTimeMillis();
     * <br/>fps = 1000.0 / ((double)(currentTime - startTime) / 10.0);
     * <br/>count = 0;
     * <br/>}
     * <br/>System.out.println(fps);
     * <br/>}
     * <br/>};
     * <br/>
     * <br/>mCaptureSession.setRepeatingRequest(mPreviewRequest, mPreviewCaptureCallback, backgroundHandler);
     * <br/>} catch (CameraAccessException e) {
     * <br/>e.printStackTrace();
     * <br/>  }
     * <br/>}
     */
    public CaptureRequest.Builder Camera2LCCamera(CaptureRequest.Builder captureRequest, CameraCharacteristics cameraCharacteristics) {
        // Returns null when the device model is excluded or manual exposure is unavailable, so
        // callers must check before building the request.
        return captureConfigurator.configureCapture(captureRequest, cameraCharacteristics);
    }

    /**
     * Restores auto exposure and auto white balance, undoing the manual exposure set by
     * Camera2LCCamera.
     */
    public CaptureRequest.Builder Camera2LCcameraClean(CaptureRequest.Builder captureRequest) {
        // Camera2 keys only exist from Lollipop on; on older versions the builder is returned
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            captureRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureRequest.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
        return captureRequest;
    }

    /**
     * Returns whatever string the native decoder produces for this frame.
     */
    public String imageRecognition(Image image) {
        return frameDecoder.decodeImage(image);
    }
}
