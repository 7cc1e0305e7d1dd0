/*
 * Fetches an explore feed once the view exists, parses it on a background AsyncTask into category
 * tags, featured packs and the pack list, and shows them in a ListFragment whose header holds
 * clickable tags and two featured packs with download buttons. The task writes the tags,
 * featuredPacks and stickerPacks fields, and buildList reads them only after onPostExecute. The
 * runningTasks list is shared by the task callbacks and onDestroyView, and it drives both the
 * progress bar and cancellation. The BillingProcessor built in onViewCreated is checked when the
 * list is built and is handed to each download.
 */
package com.garmevo.cameracy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.daimajia.slider.library.SliderLayout;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.StickerPack;
import com.garmevo.cameracy.util.DownloadFile;
import com.garmevo.cameracy.util.HttpManager;
import com.garmevo.cameracy.util.StickerPackAdapter;
import com.garmevo.cameracy.util.StickerPackParser;
import com.garmevo.cameracy.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickersPopularFragment
        extends ListFragment
{
    /**
     * Replaced wholesale by the background task, so the header always shows the tags of the most
     * recent successful load.
     */
    ArrayList<Tag> tags = new ArrayList<>();
    List<StickerPack> stickerPacks;
    /**
     * buildList reads the first two entries, so the parsed feed must hold at least two featured
     * packs.
     */
    List<StickerPack> featuredPacks;
    private SliderLayout sliderPopular;
    private String urlPhoto = "https://stickers-host.example/img/";
    private BillingProcessor billingProcessor;
    private String urlZip = "https://stickers-host.example/zip/";
    Context appContext;
    ProgressBar progressBar;
    /**
     * Holds each TaskLoad from onPreExecute until onPostExecute, so the progress bar stays visible
     * while any load is in flight.
     */
    List<TaskLoad> runningTasks;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept so that toasts, Glide setup and downloads do not hold on
        // to the activity.
        appContext = getActivity().getApplicationContext();
        urlPhoto = HttpManager.server(appContext, urlPhoto);
        urlZip = HttpManager.server(appContext, urlZip);
        return inflater.inflate(R.layout.fragment_stickers_popular, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        // Created before requestData, because onPreExecute adds to this list and onDestroyView
        // iterates over it.
        runningTasks = new ArrayList<>();
        // With no network, no task starts and the list is never built for this view, so only the
        // toast appears.
        if (Utilities.isNetworkAvailable(appContext)) {
            requestData(HttpManager.server(appContext, "http://stickers-api.example/cameracy/" + "/explore.php"));
        } else {
            Toast.makeText(appContext, R.string.network_no_available, Toast.LENGTH_LONG).show();
        }

        // This runs synchronously, before the task's onPostExecute can run on the main thread, so
        // billingProcessor is set by the time buildList uses it.
        initBilling();
    }

    @Override
    public void onDestroyView() {
        // A task that ends after its view is gone would build a list into no view.
        for (TaskLoad task : runningTasks) {
            task.cancel(true);
        }
        super.onDestroyView();
    }

    private void initBilling() {
        billingProcessor = new BillingProcessor(appContext, Utilities.LICENSE_KEY, Utilities.MERCHANT_ID, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, @Nullable TransactionDetails details) {

            }

            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {

            }

            @Override
            public void onBillingInitialized() {

            }
        });
    }

    public void loadSlider(View view) {
    }

    private void requestData(String uri) {
        TaskLoad task = new TaskLoad();
        task.execute(uri);
    }

    /**
     * Downloads and parses the feed off the main thread, then builds the list on the main thread.
     */
    private class TaskLoad extends AsyncTask<String, String, List<StickerPack>> {

        @Override
        protected void onPreExecute() {
            // Checking if there is no other running task
            if(runningTasks.size() == 0){
                progressBar.setVisibility(View.VISIBLE);
            }
            // Adding it to list of running async tasks
            runningTasks.add(this);
        }

        @Override
        protected List<StickerPack> doInBackground(String... urls) {
            String content = HttpManager.getData(urls[0]);

            // A null body propagates as a null result, which onPostExecute reports as an
            // unavailable web service.
            if (content == null ) {
                return null;
            }

            // Tags are parsed with the device language code (for example "en"), so the category
            // labels follow the system locale.
            tags = StickerPackParser.parseTags(content, appContext, Locale.getDefault().getLanguage());

            featuredPacks = StickerPackParser.parseFeatured(content);
            stickerPacks = StickerPackParser.parsePacks(content);
            return stickerPacks;
        }

        @Override
        protected void onPostExecute(List<StickerPack> stickerPacks) {

            // The task is removed before the size check, so the bar hides only when the last
            // running task finishes.
            runningTasks.remove(this);

            // Checking there are no more async tasks running
            if(runningTasks.size()==0){
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (stickerPacks == null) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.web_service_no_available, Toast.LENGTH_LONG).show();
                return;
            }

            // Stores the result on the outer fragment, because the parameter shadows the field of
            // the same name.
            StickersPopularFragment.this.stickerPacks = stickerPacks;

            buildList();
        }
    }

    protected void buildList() {
        // The adapter shows stickerPacks, which onPostExecute has just set to the parsed list.
        StickerPackAdapter adapter = new StickerPackAdapter(appContext, R.layout.item_sticker_pack, stickerPacks, getActivity());
        // The header is inflated with no parent and then attached through addHeaderView rather
        // than placed in the layout.
        View view = StickersPopularFragment.this.getLayoutInflater().inflate(R.layout.header_list_popular, null);
        TagView tagView = view.findViewById(R.id.tag_group);

        tagView.addTags(tags);
        tagView.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                Bundle bundle = new Bundle();
                bundle.putInt("idcategory", tag.id);
                // Capitalises the first letter, so the tag "animals" becomes the title "Animals";
                // the tag text must be non-empty, or substring throws.
                bundle.putString("titlecategory", tag.text.substring(0,1).toUpperCase() + tag.text.substring(1));
                startActivity(new Intent(StickersPopularFragment.this.getActivity(), StickersFilterListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtras(bundle));
                // Together with FLAG_ACTIVITY_NO_ANIMATION, this makes the switch to the filter
                // screen instant.
                StickersPopularFragment.this.getActivity().overridePendingTransition(0, 0);
            }
        });

        loadFeaturedStickers(view);

        // The header is added before setListAdapter, which older ListView versions require.
        getListView().addHeaderView(view);

        // Padding is cleared only when in-app billing is available on the device and the product
        // is recorded as purchased; otherwise the layout padding stays.
        if (BillingProcessor.isIabServiceAvailable(appContext)) {
            if (billingProcessor.isPurchased(Utilities.PRODUCT_ID)) {
                getListView().setPadding(0, 0, 0, 0);
            }
        }
        setListAdapter(adapter);
    }

    private void loadFeaturedStickers(View view) {
        final ImageView featuredSticker1 = view.findViewById(R.id.imageStickerF1);
        final ImageView stickerButtonDownload1 = view.findViewById(R.id.stickerDownloadBtnF1);
        final ImageView featuredSticker2 = view.findViewById(R.id.imageStickerF2);
        final ImageView stickerButtonDownload2 = view.findViewById(R.id.stickerDownloadBtnF2);

        final StickerPack firstPack = featuredPacks.get(0);
        final StickerPack secondPack = featuredPacks.get(1);

        Glide.with(getContext())
                .load(urlPhoto + firstPack.getPhoto())
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(featuredSticker1);

        Glide.with(getContext())
                .load(urlPhoto + secondPack.getPhoto())
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(featuredSticker2);

        stickerButtonDownload1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Derives the archive name from the photo name: "cats_featured.png" splits to
                // "cats_featured", then to "cats", and becomes "cats.z" below.
                String zipName = firstPack.getPhoto().split("\\.")[0].split("_featured")[0];

                zipName += ".z";

                if (Utilities.isNetworkAvailable(appContext)) {
                    // DownloadFile receives the base name without ".z" along with the pack and the
                    // billing processor, while the URL passed to execute carries the suffix.
                    DownloadFile download = new DownloadFile(firstPack.getPhoto().split("\\.")[0].split("_featured")[0], firstPack, StickersPopularFragment.this.getActivity(), appContext, billingProcessor);
                    download.execute(urlZip + zipName);
                } else {
                    Toast.makeText(appContext, R.string.network_no_available, Toast.LENGTH_LONG).show();
                }
            }
        });

        stickerButtonDownload2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same derivation is applied to the second featured pack, so
                // "dogs_featured.jpg" becomes "dogs.z".
                String zipName = secondPack.getPhoto().split("\\.")[0].split("_featured")[0];

                zipName += ".z";

                if (Utilities.isNetworkAvailable(appContext)) {
                    DownloadFile download = new DownloadFile(secondPack.getPhoto().split("\\.")[0].split("_featured")[0], secondPack, StickersPopularFragment.this.getActivity(), appContext, billingProcessor);
                    download.execute(urlZip + zipName);
                } else {
                    Toast.makeText(appContext, R.string.network_no_available, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
