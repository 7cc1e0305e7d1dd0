/*
 * Holds no state: each method works only on its arguments and the given Context. The bitmap
 * helpers return new bitmaps, except drawableToBitmap, which can hand back the drawable's own one.
 */
package com.garmevo.cameracy.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garmevo.cameracy.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shared helpers: billing ids, bitmap work (rounding, scaling, watermark, JPEG save) and device
 * checks (screen width, network, installed apps).
 */
public class Utilities {
    /** Placeholders: the real billing key and merchant id are not part of this project. */
    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    /** The premium product offered by PremiumActivity. */
    public static final String PRODUCT_ID = "cameracy_premium";

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // New ARGB bitmap the size of the source; the source is left unchanged.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Draws the rounded shape first as a mask, with pixels as the corner radius in pixels.
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
        // SRC_IN keeps the picture only where the mask was drawn, so the corners become
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // Stretches to exactly width by height with filtering, without keeping the aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The drawable's own bitmap when it has one, else the drawable drawn into a new bitmap. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as a color, report -1, so at least 1 pixel is used,
        // because createBitmap rejects sizes below 1.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static int getScreenWidthInDPs(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density and rounded, e.g. 1080 px at density 3 gives 360.
        return Math.round(metrics.widthPixels / metrics.density);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity service or no active network counts as offline; being connected does not
        // prove that the server answers.
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra data, since only whether the package exists matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fits the view's picture into a square box of boundBoxInDp (at the screen's density), keeping
     * its aspect ratio, and sizes the view to it. The view gets a scaled copy of its own, so the
     * caller may recycle the original. layout names the parent: "linear" or "grid" (RecyclerView).
     */
    public static void scaleImage(ImageView view, Context context, int boundBoxInDp, String layout) {
        if (view.getDrawable() == null) {
            return;
        }
        // This may be the drawable's own bitmap, so it is only read here.
        Bitmap bitmap = drawableToBitmap(view.getDrawable());
        float box = boundBoxInDp * context.getResources().getDisplayMetrics().density;
        // The smaller ratio makes the longer side fill the box. E.g. 100 dp at density 2 is 200
        // px; an 800x400 picture gives min(0.25, 0.5) = 0.25, so the result is 200x100.
        float scale = Math.min(box / bitmap.getWidth(), box / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap returns the same object when the size already matches; copying then
        // keeps the view off the original.
        if (scaled == bitmap) {
            scaled = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        view.setImageDrawable(new BitmapDrawable(context.getResources(), scaled));

        ViewGroup.LayoutParams old = view.getLayoutParams();
        ViewGroup.LayoutParams params;
        if ("grid".equals(layout)) {
            // Keeps the existing params object when it has the parent's type, so margins from the
            // layout survive; otherwise a new one of that type is made.
            params = old instanceof RecyclerView.LayoutParams ? old : new RecyclerView.LayoutParams(width, height);
        } else {
            params = old instanceof LinearLayout.LayoutParams ? old : new LinearLayout.LayoutParams(width, height);
        }
        // Both branches end with the scaled size, also when the old params are reused.
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * A mutable copy of the picture with the watermark at a bottom corner, its width a fifth of the
     * picture's shorter side: right for the back camera, left for the (mirrored) front camera.
     */
    public static Bitmap addWaterMark(Bitmap bitmap, boolean isBackCamera, Context context) {
        if (bitmap == null) {
            return null;
        }
        // A mutable copy is needed for the canvas to draw on; the caller's bitmap is not changed.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap mark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
        // E.g. a 4000x3000 picture gives w = 3000/5 = 600 and margin 60.
        int w = Math.max(1, Math.min(result.getWidth(), result.getHeight()) / 5);
        // Height follows the mark's aspect ratio, rounded down, e.g. a 600x200 mark at w 600 gives
        // h 200.
        int h = Math.max(1, w * mark.getHeight() / mark.getWidth());
        int margin = w / 10;
        // With the numbers above, the back camera puts the mark at left 4000-600-60 = 3340 and the
        // front camera at 60; the top is 3000-200-60 = 2740 for both.
        int left = isBackCamera ? result.getWidth() - w - margin : margin;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Semi-transparent, so the picture shows through.
        paint.setAlpha(170);
        new Canvas(result).drawBitmap(Bitmap.createScaledBitmap(mark, w, h, true), left, result.getHeight() - h - margin, paint);
        return result;
    }

    /** Writes the bitmap as JPEG (quality 95); the path, or null when nothing could be written. */
    public static String saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // compress returns false when it cannot encode, which gives null; failing to open or
            // write the file also gives null through the catch.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out) ? path : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
