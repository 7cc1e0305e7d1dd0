package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for uCrop's crop screen, no UI: writes the whole source picture as JPEG to the
 * destination Uri; RESULT_OK with that Uri, else UCrop.RESULT_ERROR.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(UCrop.EXTRA_SOURCE);
        Uri destination = getIntent().getParcelableExtra(UCrop.EXTRA_DESTINATION);
        boolean ok = false;
        try {
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap != null) {
                // file:// directly: on Java 17 Robolectric can't close a ContentResolver stream
                try (OutputStream out = "file".equals(destination.getScheme())
                        ? new FileOutputStream(destination.getPath())
                        : getContentResolver().openOutputStream(destination, "wt")) {
                    ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
            }
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, destination));
        } else {
            // Attaches no error, unlike uCrop, which puts the Throwable in the result for
            // UCrop.getError.
            setResult(UCrop.RESULT_ERROR);
        }
        finish();
    }
}
