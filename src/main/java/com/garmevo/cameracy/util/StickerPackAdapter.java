/*
 * Builds one list row per server pack and starts its download. The image and zip base addresses go
 * through HttpManager.server once, when the adapter is made, so a later change of the setting
 * needs a new adapter. Each row's button creates a DownloadFile with the pack, the hosting
 * activity and the adapter's single BillingProcessor. DownloadFile asks that processor whether the
 * premium product was bought.
 */
package com.garmevo.cameracy.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.StickerPack;

import java.util.List;

/**
 * Rows of sticker packs: photo, name, downloads, a premium mark and a download button that
 * fetches "<photo name>.z" with DownloadFile, as the featured buttons do.
 */
public class StickerPackAdapter extends ArrayAdapter<StickerPack> {
    private final int layout;
    private final Activity activity;
    private final String urlPhoto;
    private final String urlZip;
    /**
     * One processor shared by all rows; its handler ignores every callback because the processor
     * is only asked about purchases.
     */
    private final BillingProcessor billingProcessor;

    public StickerPackAdapter(Context context, int layout, List<StickerPack> packs, Activity activity) {
        super(context, layout, packs);
        this.layout = layout;
        this.activity = activity;
        urlPhoto = HttpManager.server(context, "https://stickers-host.example/img/");
        urlZip = HttpManager.server(context, "https://stickers-host.example/zip/");
        billingProcessor = new BillingProcessor(context, Utilities.LICENSE_KEY, Utilities.MERCHANT_ID, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; every field is set again below, so nothing from
        // the previous pack remains.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        final StickerPack pack = getItem(position);
        // Glide loads the picture asynchronously from the image base address followed by the photo
        // name.
        Glide.with(getContext()).load(urlPhoto + pack.getPhoto()).fitCenter().into((ImageView) row.findViewById(R.id.imagePack));
        ((TextView) row.findViewById(R.id.namePack)).setText(pack.getName());
        ((TextView) row.findViewById(R.id.downloadsPack)).setText(getContext().getString(R.string.pack_downloads, pack.getNumdownloads()));
        // Only premium 1 shows the mark; GONE also frees its space.
        row.findViewById(R.id.premiumPack).setVisibility(pack.getPremium() == 1 ? View.VISIBLE : View.GONE);
        // A new listener replaces the one a recycled row had, so the button always downloads this
        // row's pack.
        row.findViewById(R.id.downloadPack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes everything before the first dot, e.g. cats.png gives cats, which names the
                // zip cats.z and the folder stk_cats. A name without a dot is used whole.
                String name = pack.getPhoto().split("\\.")[0];
                if (Utilities.isNetworkAvailable(getContext())) {
                    // The network is checked at tap time, not when the row is drawn.
                    new DownloadFile(name, pack, activity, getContext(), billingProcessor).execute(urlZip + name + ".z");
                } else {
                    Toast.makeText(getContext(), R.string.network_no_available, Toast.LENGTH_LONG).show();
                }
            }
        });
        return row;
    }
}
