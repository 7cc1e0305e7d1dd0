/*
 * Lets the user browse stickers by pack. A row of buttons, one per installed pack plus a last one
 * for the popular packs, swaps the fragment in one container. The buttons are rebuilt on every
 * onResume and again by DownloadFile after a download, so new packs appear without a restart. Pack
 * id 0 stands for the popular list throughout.
 */
package com.garmevo.cameracy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.PackDB;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Sticker picker: one button per installed pack (PackDB rows) and one for the popular packs,
 * switching a single fragment container. StickerFragment returns the picked sticker and finishes.
 */
public class StickersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up packs installed while another screen was in front.
        buildTabs();
    }

    /** Rebuilds the pack buttons, so a pack downloaded meanwhile shows; the first time, shows a pack. */
    public void buildTabs() {
        LinearLayout tabs = (LinearLayout) findViewById(R.id.packTabs);
        // Clearing first keeps repeated rebuilds from duplicating buttons.
        tabs.removeAllViews();
        List<PackDB> packs = DataSupport.where("id_pack > ?", "0").find(PackDB.class);
        for (final PackDB pack : packs) {
            // The button shows the folder name without its stk_ prefix, e.g. stk_cats shows as
            // cats.
            addTab(tabs, pack.getName().replaceFirst("^stk_", ""), pack.getId_pack());
        }
        addTab(tabs, getString(R.string.popular_packs), 0);
        // Runs only when the container is empty, as on first show. A rebuild or a recreated
        // activity therefore keeps the pack being viewed. With no installed packs, the popular
        // list opens.
        if (getSupportFragmentManager().findFragmentById(R.id.stickersContainer) == null) {
            show(packs.isEmpty() ? 0 : packs.get(0).getId_pack());
        }
    }

    private void addTab(LinearLayout tabs, String title, final int idPack) {
        Button tab = new Button(this);
        tab.setText(title);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(idPack);
            }
        });
        tabs.addView(tab);
    }

    /** Shows the pack with this id, or the popular packs for 0. */
    private void show(int idPack) {
        // Each tap makes a new fragment.
        Fragment fragment = idPack == 0 ? new StickersPopularFragment() : new StickerFragment().newInstance(idPack);
        // replace drops the old fragment, and the transaction is not added to the back stack, so
        // Back leaves the activity instead of stepping through packs.
        getSupportFragmentManager().beginTransaction().replace(R.id.stickersContainer, fragment).commit();
    }
}
