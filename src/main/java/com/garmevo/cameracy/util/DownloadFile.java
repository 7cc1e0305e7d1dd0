/*
 * Installs one sticker pack. onPreExecute decides on the main thread whether the pack is locked.
 * doInBackground downloads the zip to a temporary cache file, unpacks it with Decompress and
 * records the pack. onPostExecute reports the result and refreshes StickersActivity's tabs. All
 * three steps read the locked flag, so a locked pack makes no network call and shows no toast.
 */
package com.garmevo.cameracy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.PackDB;
import com.garmevo.cameracy.model.StickerPack;
import com.garmevo.cameracy.ui.PremiumActivity;
import com.garmevo.cameracy.ui.StickersActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.litepal.crud.DataSupport;

/**
 * Downloads a pack's zip (the URL given to execute), unzips it into the files dir as
 * "stk_" + name and stores its PackDB row. A premium pack for a user whose purchase cannot be
 * confirmed opens PremiumActivity instead and downloads nothing.
 */
public class DownloadFile extends AsyncTask<String, Void, Boolean> {
    private final String name;
    private final StickerPack pack;
    private final Activity activity;
    private final Context appContext;
    private final BillingProcessor billingProcessor;
    /**
     * Written in onPreExecute, which AsyncTask runs before doInBackground, so the background step
     * sees the decision.
     */
    private boolean locked;

    public DownloadFile(String name, StickerPack pack, Activity activity, Context appContext, BillingProcessor bp) {
        this.name = name;
        this.pack = pack;
        this.activity = activity;
        this.appContext = appContext;
        this.billingProcessor = bp;
    }

    @Override
    protected void onPreExecute() {
        // Locked means premium (1) and either no billing service or no recorded purchase, so free
        // packs are never locked. On a device without the billing service, a premium pack always
        // opens PremiumActivity.
        locked = pack.getPremium() == 1 && !(BillingProcessor.isIabServiceAvailable(appContext)
                && billingProcessor.isPurchased(Utilities.PRODUCT_ID));
        if (locked) {
            activity.startActivity(new Intent(activity, PremiumActivity.class));
        }
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        if (locked) {
            return false;
        }
        // Temporary zip named after the pack, e.g. cats.z in the cache dir; finally deletes it
        // whatever happens.
        File zip = new File(appContext.getCacheDir(), name + ".z");
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any status other than 200 counts as failure, and no zip is written.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // try-with-resources closes both streams before unzipping reads the file.
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Unpacks into stk_ plus the name, with the server's pack id; any exception is caught
            // below and reported as a failed download.
            new Decompress(zip.getPath(), "stk_" + name, pack.getId(), appContext).unzip();
            // Downloading a pack again reuses its row instead of adding a second one.
            if (DataSupport.where("id_pack = ?", String.valueOf(pack.getId())).find(PackDB.class).isEmpty()) {
                PackDB packDB = new PackDB();
                packDB.setId_pack(pack.getId());
                packDB.setName("stk_" + name);
                packDB.save();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
            // Deletes the zip on success and failure alike; disconnect runs first when a
            // connection was opened.
            zip.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // A locked pack has already opened PremiumActivity, so no toast is shown.
        if (locked) {
            return;
        }
        Toast.makeText(appContext, done ? R.string.pack_downloaded : R.string.pack_download_failed, Toast.LENGTH_LONG).show();
        // Only StickersActivity has tabs to refresh; other screens see the new pack on that
        // activity's next onResume.
        if (done && activity instanceof StickersActivity) {
            ((StickersActivity) activity).buildTabs();
        }
    }
}
