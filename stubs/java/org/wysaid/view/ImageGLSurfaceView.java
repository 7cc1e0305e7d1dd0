package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the GL renderer's view: an ImageView, no GL, no filtering; it keeps the picture,
 * chain and intensity, and hands out copies of the picture as the result.
 */
public class ImageGLSurfaceView extends ImageView {

    public enum DisplayMode { DISPLAY_SCALE_TO_FILL, DISPLAY_ASPECT_FILL, DISPLAY_ASPECT_FIT }

    public interface OnSurfaceCreatedCallback {
        void surfaceCreated();
    }

    public interface QueryResultBitmapCallback {
        void get(Bitmap bmp);
    }

    private OnSurfaceCreatedCallback surfaceCallback;
    private Bitmap bitmap;
    private String filterConfig;
    private float filterIntensity = 1f;

    public ImageGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayMode(DisplayMode mode) {
        setScaleType(mode == DisplayMode.DISPLAY_SCALE_TO_FILL ? ScaleType.FIT_XY
                : mode == DisplayMode.DISPLAY_ASPECT_FILL ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    /** Runs (posted) on each attach; at once if attached already. */
    public void setSurfaceCreatedCallback(OnSurfaceCreatedCallback callback) {
        surfaceCallback = callback;
        if (isAttachedToWindow()) {
            post(this::surfaceCreated);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(this::surfaceCreated);
    }

    private void surfaceCreated() {
        if (surfaceCallback != null) {
            surfaceCallback.surfaceCreated();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        bitmap = bmp;
        super.setImageBitmap(bmp);
    }

    public void setFilterWithConfig(String config) {
        filterConfig = config;
    }

    public String getFilterConfig() {
        return filterConfig;
    }

    public void setFilterIntensity(float intensity) {
        filterIntensity = intensity;
    }

    public float getFilterIntensity() {
        return filterIntensity;
    }

    /** At once: a mutable ARGB_8888 copy of the picture, or null. */
    public void getResultBitmap(QueryResultBitmapCallback callback) {
        callback.get(bitmap == null || bitmap.isRecycled() ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    public int getImageWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getImageheight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /**
     * Frees nothing; the real view releases its GL renderer here.
     */
    public void release() {
    }

    /**
     * Does nothing; the real view, a GLSurfaceView, pauses its render thread here.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
