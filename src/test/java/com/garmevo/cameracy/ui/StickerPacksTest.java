/*
 * Runs the sticker screens against a local StickerServer that serves files from stubs/server over
 * HTTP on the loopback address. Before each test the server starts on a free port, its address is
 * written to the pref_server preference, and the launcher runs once; after each test the server
 * stops. Network work finishes off the main thread, so until polls the main looper with short
 * sleeps until a condition holds, and toasts, list adapters and loaded drawables are all awaited
 * that way. Tests cover the bundled pack picker, the popular list and its error toasts, leaving
 * while it loads, tag categories, free and premium downloads and the purchase button.
 */
package com.garmevo.cameracy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.TestSupport;
import com.garmevo.cameracy.model.PackDB;
import com.garmevo.cameracy.model.StickerDB;
import com.garmevo.cameracy.model.StickerPack;
import com.garmevo.cameracy.util.Utilities;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stickerserver.StickerServer;

/** Sticker picker, premium, popular packs, categories and downloads against the stand-in sticker server. */
@RunWith(RobolectricTestRunner.class)
public class StickerPacksTest {
    /**
     * The application context, shared by preference writes, toast text lookups and file checks.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StickerServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which port() reports back.
        server = StickerServer.start(0, new File("stubs/server"));
        pointAt(server.port());
        Robolectric.buildActivity(MainActivity.class).setup(); // seeds the bundled pack
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pointAt(int port) {
        // commit writes synchronously, so the new address is in place before the next request
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server", "http://127.0.0.1:" + port).commit();
    }

    /**
     * Polls at most 200 times with a 25 ms sleep, about 5 seconds, idling the main looper each
     * round; it returns the final check instead of failing, so callers assert on the result.
     */
    private static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            TestSupport.idle();
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }

    private boolean toasted(int id) throws InterruptedException {
        return until(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Clicks every tab whose label equals title; with no match nothing is clicked and only the
     * idle runs.
     */
    private static void tap(Activity activity, String title) {
        ViewGroup tabs = activity.findViewById(R.id.packTabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) {
                tabs.getChildAt(i).performClick();
            }
        }
        TestSupport.idle();
    }

    private static RecyclerView grid(Activity activity) {
        // The grid gets an explicit 1080x1920 measure and layout so that its item views exist for
        // getChildAt.
        RecyclerView grid = activity.findViewById(R.id.stickers_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /** Opens the popular tab and waits for its list. */
    private ListView popular(StickersActivity activity) throws InterruptedException {
        tap(activity, activity.getString(R.string.popular_packs));
        // The popular tab puts a ListFragment in stickersContainer, and the wait covers the time
        // until its list adapter is set.
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stickersContainer);
        assertTrue(until(() -> fragment.getListAdapter() != null));
        return fragment.getListView();
    }

    private static View header(ListView list) {
        // The popular list's adapter is wrapped with a header, so position 0 is the header view,
        // which is built anew on each call.
        return ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
    }

    private static StickersActivity stickers() {
        return Robolectric.buildActivity(StickersActivity.class).setup().get();
    }

    @Test
    public void pickerShowsBundledPackAndReturnsTappedStickerAsPng() throws Exception {
        StickersActivity activity = stickers();
        TestSupport.idle();
        RecyclerView grid = grid(activity);
        // The bundled pack holds 3 stickers.
        assertEquals(3, grid.getAdapter().getItemCount());
        grid.getChildAt(1).performClick();
        // Tapping a sticker sets result code 123 with the sticker as a PNG byte array extra, then
        // finishes the activity.
        assertEquals(123, shadowOf(activity).getResultCode());
        byte[] png = shadowOf(activity).getResultIntent().getByteArrayExtra(StickerFragment.EXTRA_STICKER);
        // Bytes 1 to 3 of every PNG signature read PNG in ASCII.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).getWidth() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popularListShowsServerPacksTagsAndFeaturedOrToastsWhy() throws Exception {
        StickersActivity activity = stickers();
        ListView list = popular(activity);
        assertEquals(5, list.getAdapter().getCount()); // the header and 4 packs: the inactive one is dropped
        ViewGroup tags = header(list).findViewById(R.id.tag_group);
        assertEquals(3, tags.getChildCount());
        assertEquals("animals", ((TextView) tags.getChildAt(0)).getText().toString());
        ImageView featured1 = header(list).findViewById(R.id.imageStickerF1);
        ImageView featured2 = header(list).findViewById(R.id.imageStickerF2);
        // Featured images load in the background, so both are awaited.
        assertTrue(until(() -> featured1.getDrawable() != null && featured2.getDrawable() != null));

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With no active network, opening the tab toasts the no-network message.
        shadowOf(manager).setActiveNetworkInfo(null);
        tap(activity, activity.getString(R.string.popular_packs));
        assertTrue(toasted(R.string.network_no_available));

        shadowOf(manager).setActiveNetworkInfo(connected);
        // Binding port 0 on loopback reserves a free port; closing the socket at once leaves a
        // port where nothing listens, so the request fails and the web-service toast shows.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pointAt(socket.getLocalPort()); // closed below: nothing answers there
        }
        tap(activity, activity.getString(R.string.popular_packs));
        assertTrue(toasted(R.string.web_service_no_available));
    }

    @Test
    public void leavingWhileTheListLoadsDropsIt() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // The AsyncTask executor now only queues work, so the request cannot complete until it is
        // run by hand.
        ShadowPausedAsyncTask.overrideExecutor(queued::add); // the request waits
        ActivityController<StickersActivity> controller = Robolectric.buildActivity(StickersActivity.class).setup();
        tap(controller.get(), controller.get().getString(R.string.popular_packs));
        controller.pause().stop().destroy();
        // The queued request runs after destroy; the test passes only if its late result is
        // dropped without an exception.
        queued.forEach(Runnable::run);
        TestSupport.idle();
    }

    @Test
    public void tagTapOpensCategoryTitledWithItsPacks() throws Exception {
        StickersActivity activity = stickers();
        ((ViewGroup) header(popular(activity)).findViewById(R.id.tag_group)).getChildAt(0).performClick();
        // The tag click starts the category activity, and that intent is used to build it.
        StickersFilterListActivity category = Robolectric.buildActivity(StickersFilterListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The tag animals shows capitalised as the toolbar title.
        assertEquals("Animals", ((Toolbar) category.findViewById(R.id.toolbar)).getTitle().toString());
        ListView list = category.findViewById(R.id.packList);
        assertTrue(until(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount()); // Cats and Dogs; the inactive pack is dropped
        assertEquals("Dogs", ((StickerPack) list.getAdapter().getItem(1)).getName());
    }

    @Test
    public void freePackDownloadsIntoStickersActivityPremiumPackAsksToPay() throws Exception {
        StickersActivity activity = stickers();
        header(popular(activity)).findViewById(R.id.stickerDownloadBtnF1).performClick(); // Cats, free
        assertTrue(toasted(R.string.pack_downloaded));
        // Free pack 30 is stored under the name stk_cats with its 3 sticker rows.
        assertEquals("stk_cats", DataSupport.where("id_pack = ?", "30").find(PackDB.class).get(0).getName());
        assertEquals(3, DataSupport.where("id_pack = ?", "30").find(StickerDB.class).size());
        // A tab named after the pack appears and shows its 3 stickers, whose files sit in the
        // stk_cats folder.
        tap(activity, "cats");
        assertEquals(3, grid(activity).getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), "stk_cats/cats3.png").isFile());

        ListView list = popular(activity);
        View row = list.getAdapter().getView(2, null, list); // header, Cats, Party (premium)
        // The premium badge shows on the Party row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.premiumPack).getVisibility());
        row.findViewById(R.id.downloadPack).performClick();
        // The 300 ms sleep leaves time for background work started by the click before the looper
        // is idled.
        Thread.sleep(300);
        TestSupport.idle();
        // An unpaid tap on a premium pack opens PremiumActivity, and pack 31 leaves no database
        // row and no folder.
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(DataSupport.where("id_pack = ?", "31").find(PackDB.class).isEmpty());
        assertFalse(new File(app.getFilesDir(), "stk_party").exists());
    }

    @Test
    public void premiumPurchaseTapLeavesUserUnpaid() throws Exception {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        activity.findViewById(R.id.buyPremium).performClick();
        TestSupport.idle();
        // billingProcessor is private, so reflection reads it to ask whether the product is
        // purchased; after the tap it still is not.
        Field field = PremiumActivity.class.getDeclaredField("billingProcessor");
        field.setAccessible(true);
        assertFalse(((BillingProcessor) field.get(activity)).isPurchased(Utilities.PRODUCT_ID));
    }
}
