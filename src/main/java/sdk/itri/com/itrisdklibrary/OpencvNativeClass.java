/*
 * Declares the native entry point that decodes raw frame bytes into text.
 */
package sdk.itri.com.itrisdklibrary;

public class OpencvNativeClass {
    public static native String imageDecode(int height, int width, byte[] image);
}
