/*
 * Loads and lists the sticker packs of one category. onCreate builds the category address from the
 * idcategory extra and passes it through HttpManager.server, so a configured host can replace the
 * built-in one, then starts TaskLoad. The fetch and parse run off the main thread. onPostExecute
 * either fills the list with a StickerPackAdapter, whose rows also start downloads, or shows a
 * toast.
 */
package com.garmevo.cameracy.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.StickerPack;
import com.garmevo.cameracy.util.HttpManager;
import com.garmevo.cameracy.util.StickerPackAdapter;
import com.garmevo.cameracy.util.StickerPackParser;
import com.garmevo.cameracy.util.Utilities;

import java.util.List;

/**
 * The packs of one category (extras "idcategory" and "titlecategory"), loaded from the sticker
 * server and listed with StickerPackAdapter.
 */
public class StickersFilterListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers_filter_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra("titlecategory"));
        // Offline, nothing is requested and the list stays empty.
        if (Utilities.isNetworkAvailable(this)) {
            // A missing idcategory extra becomes 0.
            new TaskLoad().execute(HttpManager.server(this, "http://stickers-api.example/cameracy/"
                    + "category.php?idcategory=" + getIntent().getIntExtra("idcategory", 0)));
        } else {
            Toast.makeText(getApplicationContext(), R.string.network_no_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An inner class, so it reaches the activity's views in onPostExecute.
     */
    private class TaskLoad extends AsyncTask<String, Void, List<StickerPack>> {

        @Override
        protected List<StickerPack> doInBackground(String... urls) {
            String content = HttpManager.getData(urls[0]);
            // A failed request yields null without parsing, so onPostExecute can tell it apart.
            return content == null ? null : StickerPackParser.parsePacks(content);
        }

        @Override
        protected void onPostExecute(List<StickerPack> packs) {
            // Only null means failure; an empty list still gets an adapter and simply shows no
            // rows.
            if (packs == null) {
                Toast.makeText(getApplicationContext(), R.string.web_service_no_available, Toast.LENGTH_LONG).show();
                return;
            }
            ((ListView) findViewById(R.id.packList)).setAdapter(new StickerPackAdapter(getApplicationContext(),
                    R.layout.item_sticker_pack, packs, StickersFilterListActivity.this));
        }
    }
}
