/*
 * Starts the app. Each launch raises the openedTimes counter, and while no filter row exists it
 * seeds the database from the assets before the screen is used. The pick button asks the system
 * for any image. onActivityResult streams the chosen content into the single cache file
 * currentPic, overwriting the previous pick, and opens PreviewActivity only after a complete copy.
 * The intent carries no data, so that file is the only hand-over.
 */
package com.garmevo.cameracy.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.FilterDB;
import com.garmevo.cameracy.model.PackDB;
import com.garmevo.cameracy.model.StickerDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Launcher: counts the opens, stores the bundled filters and sticker pack on first run, lets the
 * user pick a picture, copies it to the "currentPic" cache file and opens PreviewActivity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Ties the image picker's result back to onActivityResult, which ignores any other code.
     */
    public static final int PICK_IMAGE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads, adds one and writes back, so the first launch stores 1 because the default is 0;
        // apply writes in the background.
        preferences.edit().putInt("openedTimes", preferences.getInt("openedTimes", 0) + 1).apply();

        // Seeding runs only while no filter row exists, so it normally happens once. If it fails
        // before any filter is saved, the next launch tries again.
        if (DataSupport.where("id > ?", "0").find(FilterDB.class).isEmpty()) {
            try {
                seed();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        findViewById(R.id.pickButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
            }
        });
    }

    /**
     * Stores the rows of assets/filters.json and the bundled pack "stk_basic" (id_pack 1).
     */
    private void seed() throws IOException, JSONException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // Reads the whole asset into memory; copy closes both streams.
        copy(getAssets().open("filters.json"), json);
        JSONArray rows = new JSONArray(json.toString("UTF-8"));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            FilterDB filter = new FilterDB();
            filter.setId_filter(row.getInt("id_filter"));
            filter.setName(row.getString("name"));
            filter.setType(row.getString("type"));
            filter.setConfig(row.getString("config"));
            filter.setImagename(row.getString("imagename"));
            // fav is optional and defaults to 0, meaning not a favourite. The other fields are
            // required: getInt or getString throws JSONException for a missing one, which ends the
            // seed at that row.
            filter.setFav(row.optInt("fav", 0));
            filter.save();
        }

        // Saved only after every filter row, so a bad filters.json also leaves the pack and its
        // stickers unsaved.
        PackDB pack = new PackDB();
        pack.setId_pack(1);
        pack.setName("stk_basic");
        pack.save();
        // Three stickers, basic1 to basic3, each expected as a png in the stk_basic folder.
        for (int i = 1; i <= 3; i++) {
            StickerDB sticker = new StickerDB();
            sticker.setId_pack(1);
            sticker.setName("basic" + i);
            sticker.save();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, other request codes and results that carry no content Uri.
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        try {
            // openInputStream can return null, so that case becomes an IOException and gets the
            // same error toast.
            InputStream in = getContentResolver().openInputStream(data.getData());
            if (in == null) {
                throw new IOException("no stream for " + data.getData());
            }
            // Replaces the previous picture; PreviewActivity starts only if the copy finished
            // without an exception.
            copy(in, new FileOutputStream(new File(getCacheDir(), "currentPic")));
            startActivity(new Intent(this, PreviewActivity.class));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_opening, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, then closes in and after it out in finally,
     * whether or not the copy failed.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
