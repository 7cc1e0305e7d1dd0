package org.wysaid.myUtils;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the renderer's file helper: the app's folder on external storage, made if missing.
 */
public class FileUtil {

    public static String getPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "cameracy");
        dir.mkdirs();
        return dir.getPath();
    }
}
