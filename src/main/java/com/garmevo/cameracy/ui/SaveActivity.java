package com.garmevo.cameracy.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.appodeal.ads.Appodeal;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.wysaid.myUtils.FileUtil;

public class SaveActivity extends AppCompatActivity{
    private ImageView bannerPremium;
    private BillingProcessor bp;
    SharedPreferences preferences;
    private FirebaseAnalytics mFirebaseAnalytics;

    ImageView finalImage;
    /**
     * Decoded on the save task's background thread and read again in onPostExecute, which runs on
     * the UI thread after doInBackground has returned.
     */
    private Bitmap mBitmap;

    // Set by the save task on its background thread; null until the picture is written.
    volatile String photoUri;
    ImageButton shareFacebookButton;
    ImageButton shareTwitterButton;
    ImageButton shareInstagramButton;
    ImageButton shareWhatsappButton;
    ImageButton shareMessengerButton;
    ImageButton shareOthersButton;

    /**
     * Any mode other than "out" fades in. The view is made visible before the animation so that a
     * fade-out of a hidden view can still be seen. When a fade-out ends, the view becomes
     * INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void fadeView(final View view, final String mode) {
        view.setVisibility(View.VISIBLE);
        Animation fade;
        if (mode.equals("out")) {
            fade = AnimationUtils.loadAnimation(SaveActivity.this, R.anim.fadeout);
        } else {
            fade = AnimationUtils.loadAnimation(SaveActivity.this, R.anim.fadein);
        }
        view.startAnimation(fade);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mode.equals("out")) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }


    /**
     * Creates the billing client that the isPurchased checks in onCreate and onBackPressed rely
     * on. Its callbacks are empty, so a purchase or an error changes no state on this screen.
     */
    private void initBilling() {
        bp = new BillingProcessor(this, Utilities.LICENSE_KEY, Utilities.MERCHANT_ID, new BillingProcessor.IBillingHandler() {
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

    /**
     * Called only from onBackPressed, after the counter and purchase checks there.
     */
    private void openInterstial(){
        Appodeal.show(this, Appodeal.INTERSTITIAL);
    }

    /**
     * Runs from onPostExecute once the photo is saved, so the view fades in only with an image
     * that exists on disk.
     */
    public void initImageView(Bitmap photoFinal) {


        finalImage = findViewById(R.id.imageFinal);
        fadeView(finalImage, "in");

        finalImage.setImageBitmap(photoFinal);


        Utilities.scaleImage(finalImage, getApplicationContext(), 310, "linear");

    }

    /**
     * The app-specific buttons log an analytics event and then do nothing while photoUri is null,
     * which covers the time before the save finishes and a save that failed. If the target package
     * has no launch intent, meaning it is not installed, they fall back to shareGeneral and the
     * system chooser.
     */
    public void loadShareButtons() {

        shareInstagramButton = findViewById(R.id.shareInstagram);
        shareInstagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before the null check, so taps made before the save
                // completes are still counted.
                mFirebaseAnalytics.logEvent("Share_Instagram", null);
                if (photoUri == null) return;
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                if (launchIntent != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.instagram.android");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
                    shareIntent.setType("image/jpeg");
                    startActivity(shareIntent);
                } else {
                    shareGeneral(photoUri);
                }

            }
        });


        shareTwitterButton = findViewById(R.id.shareTwitter);
        shareTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("Share_Twitter", null);
                if (photoUri == null) return;
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.twitter.android");
                if (launchIntent != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("/*");
                    shareIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
                    startActivity(shareIntent);
                } else {
                    shareGeneral(photoUri);
                }

            }
        });


        shareFacebookButton = findViewById(R.id.shareFacebook);
        shareFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("Share_Facebook", null);
                if (photoUri == null) return;
                // The two packages are tried in order and the first one with a launch intent
                // receives the photo. The read-URI grant lets the receiving app open the stream.
                if (getPackageManager().getLaunchIntentForPackage("com.facebook.katana") != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.facebook.katana");
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareIntent);
                }else  if (getPackageManager().getLaunchIntentForPackage("com.facebook.lite") != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.facebook.lite");
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareIntent);
                }
                else {
                    shareGeneral(photoUri);
                }


            }
        });

        shareMessengerButton = findViewById(R.id.shareMessenger);
        shareMessengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("Share_Messenger", null);
                if (photoUri == null) return;
                if (getPackageManager().getLaunchIntentForPackage("com.facebook.orca") != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.facebook.orca");
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareIntent);
                } else {
                    shareGeneral(photoUri);
                }


            }
        });

        shareWhatsappButton = findViewById(R.id.shareWhatsapp);
        shareWhatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("Share_Whatsapp", null);
                if (photoUri == null) return;
                if (getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.whatsapp");
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareIntent);
                } else {
                    shareGeneral(photoUri);
                }


            }
        });

        shareOthersButton = findViewById(R.id.shareOthers);
        shareOthersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this one logs no analytics event.
                if (photoUri == null) return;
                shareGeneral(photoUri);
            }
        });

        //se verifica si tiene instalado twitter, de lo contrario oculta el botón y muestra el de messenger
        if (!(Utilities.isPackageInstalled(getApplicationContext(), "com.twitter.android"))) {
            // The swap happens only when the first app is missing and the second is installed. If
            // both are missing, or the first is present, the layout's default visibility stays.
            if (Utilities.isPackageInstalled(getApplicationContext(), "com.facebook.orca")) {
                shareTwitterButton.setVisibility(ImageButton.GONE);
                shareMessengerButton.setVisibility(ImageButton.VISIBLE);
            }
        }
    }


    /**
     * Sends a JPEG-typed ACTION_SEND through the system chooser, so any app that accepts images
     * can take the photo. It is also the fallback for every app-specific button.
     */
    public void shareGeneral(String photoUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_your_photo)));
    }

    @Override
    public void onBackPressed() {
        // The stored counter is read before it is incremented, and it goes up on every back press,
        // not only on saves.
        int photosSaved = preferences.getInt("photosSaved", 0);
        // Example: a stored 4 shows the ad and then saves 5. A stored 0 never shows an ad, so the
        // earliest ad comes on the fifth back press.
        if (photosSaved != 0 && (photosSaved % 4) == 0) {
            // Show interstitial ad when back button is pressed.
            if ((!BillingProcessor.isIabServiceAvailable(this) || (!bp.isPurchased(Utilities.PRODUCT_ID)))) {
                openInterstial();
            }
        }
        photosSaved++;
        // apply writes to disk asynchronously, but the new value is visible in memory to the next
        // read right away.
        preferences.edit().putInt("photosSaved", photosSaved).apply();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_save);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // bp must exist before the isPurchased checks further down in this method.
        initBilling();
        // The constructor runs here on the UI thread and shows the progress bar. The save itself
        // continues in the background while onCreate goes on, so photoUri can still be null when
        // the buttons are wired.
        new TaskSavePhoto(false).execute();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        loadShareButtons();

        // Banner ads start unless billing is available and the product is bought. This is the same
        // test that onBackPressed applies, negated.
        if (!(BillingProcessor.isIabServiceAvailable(this) && bp.isPurchased(Utilities.PRODUCT_ID))) {
            Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.BANNER_BOTTOM);
            Appodeal.disableNetwork(this, "cheetah");
            Appodeal.show(this, Appodeal.BANNER_BOTTOM);
        }


        bannerPremium = findViewById(R.id.bannerPremium);
        //verificar si se le muestra el banner
        int openedTimes = preferences.getInt("openedTimes", 0);
        if (openedTimes != 0 && (openedTimes % 10) == 0) {
            if (!bp.isPurchased(Utilities.PRODUCT_ID)) {
                //mostrar banner
                bannerPremium.setVisibility(View.VISIBLE);

            }
        }

        bannerPremium.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true only for ACTION_DOWN claims the gesture, so the later ACTION_UP
                // reaches this listener. The premium screen then opens on ACTION_UP without a
                // transition animation.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mFirebaseAnalytics.logEvent("Click_Banner_Premium", null);
                    startActivity(new Intent(SaveActivity.this, PremiumActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    overridePendingTransition(0, 0);
                }
                return event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection opened in initBilling. The null check covers a destroy
        // that happens before bp was assigned.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen with no exit animation. The event is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Must be constructed on the UI thread, because its constructor changes the progress bar's
     * visibility.
     */
    private class TaskSavePhoto extends AsyncTask<Void, Void, Boolean> {

        ProgressBar progressBar;

        TaskSavePhoto(boolean saving) {
            progressBar = findViewById(R.id.progressBarSavingPhoto);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File cacheDir = getBaseContext().getCacheDir();
            File f = new File(cacheDir, "currentPic");


            // If "currentPic" is missing from the cache directory, the exception is only printed
            // and decoding goes ahead with a null stream.
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            mBitmap = BitmapFactory.decodeStream(in);
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (preferences.getBoolean("pref_watermark", false)) {
                // pref_camera is stored as a string. "0" counts as the back camera and any other
                // number as the front camera, while a non-numeric value makes parseInt throw
                // NumberFormatException.
                boolean isBackCamera = ((Integer.parseInt(preferences.getString("pref_camera", "0"))) == 0);
                mBitmap = Utilities.addWaterMark(mBitmap, isBackCamera, getApplicationContext());
            }
            // The file name is the local time as yyyyMMdd_HHmmss followed by "_cameracy.jpg". Two
            // saves within the same second therefore get the same path.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date dateobj = new Date();
            String filesuffix = dateFormat.format(dateobj);
            String path = FileUtil.getPath() + "/" + filesuffix + "_cameracy.jpg";
            // saveBitmap returns the written path or null. Only a non-null path sets photoUri and
            // asks the media scanner to index the file so that it shows up in galleries.
            String pathFile = Utilities.saveBitmap(mBitmap, path);
            if (pathFile != null) {
                photoUri = "file://" + pathFile;
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + pathFile)));
            }


            return pathFile != null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected void onPostExecute(Boolean saved) {
            // A failed save shows the error toast and returns before the image view is filled.
            if (!saved) {
                Toast.makeText(getApplicationContext(), R.string.error_saving, Toast.LENGTH_SHORT).show();
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            initImageView(mBitmap);
            mBitmap.recycle();
            Toast.makeText(getApplicationContext(), R.string.photo_saved, Toast.LENGTH_SHORT).show();
        }



    }

}
