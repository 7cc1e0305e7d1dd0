/*
 * Shows the stickers of one pack in a three-column grid and returns the tapped sticker to the
 * calling activity. onCreateView looks up the pack's name and its StickerDB rows through LitePal,
 * loads each sticker image either from the assets or from app files, and hands the resulting
 * drawables to StickersAdapter. A tap in the adapter calls onStickerSelected, which encodes the
 * drawable as PNG bytes and finishes the host activity with them.
 */
package com.garmevo.cameracy.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.PackDB;
import com.garmevo.cameracy.model.StickerDB;
import com.garmevo.cameracy.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class StickerFragment extends Fragment {
    private int idpack;
    private static final String ARG_ID_PACK = "id_pack";
    public static final String EXTRA_STICKER = "bitmap_sticker";
    /**
     * The sticker goes back to the caller as PNG bytes in EXTRA_STICKER with result code
     * SELECT_STICKER_REQUEST_CODE, and then the hosting activity finishes.
     */
    private void onStickerSelected(Drawable sticker) {
        Bitmap bm = Utilities.drawableToBitmap(sticker);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bs = bos.toByteArray();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_STICKER,bs);
        // PreviewActivity's request code is reused here as the result code, so the receiver must
        // compare the result against that value rather than RESULT_OK.
        getActivity().setResult(PreviewActivity.SELECT_STICKER_REQUEST_CODE, intent);
        getActivity().finish();
    }

    /**
     * onCreateView reads ARG_ID_PACK from these arguments, so the fragment has to be built with
     * them set.
     */
    public StickerFragment newInstance(int id_pack) {
        StickerFragment stickerFragment = new StickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID_PACK,id_pack);
        stickerFragment.setArguments(args);
        return stickerFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stickers, container, false);

        idpack = getArguments().getInt(ARG_ID_PACK);

        RecyclerView stickersRecyclerView = rootView.findViewById(R.id.stickers_recycler_view);

        stickersRecyclerView.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 3));

        //look for the pack name
        String nameAssets  = DataSupport.where("id_pack = ?", String.valueOf(idpack)).find(PackDB.class).get(0).getName();

        List<StickerDB> stickers = DataSupport.where("id_pack = ?", String.valueOf(idpack)).find(StickerDB.class);

        final List<Drawable> stickerImages = new ArrayList<Drawable>(stickers.size());
        // Each sticker loads independently. An IOException from a missing asset is printed and
        // that sticker is skipped, and a null from createFromPath is dropped. The grid can
        // therefore hold fewer images than there are rows.
        for (int i = 0; i != stickers.size(); ++i) {
            try {
                //packs below id 30 are bundled in the assets, newer ones live in private storage
                if(idpack<30){
                    // Example: pack name "animals" and sticker "cat" give the asset path
                    // "animals/cat.png".
                    String path = nameAssets + "/" + stickers.get(i).getName() + ".png";
                    // try-with-resources closes each asset stream, even when decoding fails.
                    try (InputStream stickerStream = getActivity().getAssets().open(path)) {
                        stickerImages.add(Drawable.createFromStream(stickerStream, null));
                    }
                }
                else{
                    Drawable imageStickerPrivateStorage = Drawable.createFromPath(getActivity().getApplicationContext().getFilesDir() +
                            "/" + nameAssets + "/" + stickers.get(i).getName() + ".png");
                    if(imageStickerPrivateStorage!=null){
                        stickerImages.add(imageStickerPrivateStorage);
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        stickersRecyclerView.setAdapter(new StickersAdapter(stickerImages, getActivity().getApplicationContext()));
        return rootView;
    }
    class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.StickerViewHolder> {

        private final List<Drawable> stickers;
        private final LayoutInflater layoutInflater;
        private final Context context;
        private int dpEachImage;

        StickersAdapter(@NonNull List<Drawable> stickers, @NonNull Context context) {
            this.stickers = stickers;
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            // Cell size in dp is the screen width minus 30, split over three columns. Example: 360
            // dp gives 330 / 3 = 110 dp, and integer division drops any remainder.
            dpEachImage = (Utilities.getScreenWidthInDPs(context) - 30) / 3;
        }

        private Drawable getItem(int position) {
            return this.stickers.get(position);
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            holder.stickerImage.setImageDrawable(getItem(position));
            Utilities.scaleImage(holder.stickerImage, context, dpEachImage, "grid");
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            return new StickerViewHolder(layoutInflater.inflate(R.layout.sticker_item, parent, false));
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView stickerImage;

            StickerViewHolder(View itemView) {
                super(itemView);
                stickerImage = itemView.findViewById(R.id.sticker_image);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns NO_POSITION (-1) while an item is being
                        // removed or is not yet laid out, so such taps are ignored.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition >= 0) {
                            onStickerSelected(getItem(adapterPosition));
                        }
                    }
                });
            }

        }

    }
}
