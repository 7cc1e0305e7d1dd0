package org.wysaid.nativePort;

import android.graphics.Bitmap;

/**
 * Stand-in for the renderer's native bridge: no native code; it keeps the image-loading callback.
 */
public class CGENativeLibrary {

    public interface LoadImageCallback {
        Bitmap loadImage(String name, Object arg);

        void loadImageOK(Bitmap bmp, Object arg);
    }

    /**
     * Never called; the native renderer loads images through it.
     */
    static LoadImageCallback loadImageCallback;
    static Object loadImageArg;

    public static void setLoadImageCallback(LoadImageCallback callback, Object arg) {
        loadImageCallback = callback;
        loadImageArg = arg;
    }
}
