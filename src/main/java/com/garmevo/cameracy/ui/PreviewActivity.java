/*
 * Lets the user edit a picture read from the cache file "currentPic". A GL view renders the
 * picture through a chain of effect configs, and a MotionView on top holds movable sticker and
 * text entities. Filter, mask, gradient and light strips are built from FilterDB rows. Tapping a
 * tile stores its config template, formatted at 100, under its type in configs; applyConfigs joins
 * the slots in insertion order into mCurrentConfig, and the seek bar sets intensity and reformats
 * the current tile's slot with its percentage. Cropping sends the rendered result through a temp
 * JPEG and UCrop, then rebuilds the GL view with the downscaled output. Saving runs from
 * SaveTouchListener through its callbacks to TaskSavePhoto, which draws the MotionView thumbnail
 * over the rendered result, rewrites "currentPic" and opens SaveActivity.
 */
package com.garmevo.cameracy.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.appodeal.ads.Appodeal;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.model.FilterDB;
import com.garmevo.cameracy.util.FontProvider;
import com.garmevo.cameracy.util.FontsAdapter;
import com.garmevo.cameracy.util.TextEditorDialogFragment;
import com.garmevo.cameracy.util.Utilities;
import com.garmevo.cameracy.viewmodel.Font;
import com.garmevo.cameracy.viewmodel.Layer;
import com.garmevo.cameracy.viewmodel.TextLayer;
import com.garmevo.cameracy.widget.ImageEntity;
import com.garmevo.cameracy.widget.MotionEntity;
import com.garmevo.cameracy.widget.MotionView;
import com.garmevo.cameracy.widget.TextEntity;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.ImageGLSurfaceView;

/**
 * Implementing OnTextLayerCallback lets the TextEditorDialogFragment opened by
 * startTextEntityEditing hand the edited string back through textChanged.
 */
public class PreviewActivity extends AppCompatActivity implements TextEditorDialogFragment.OnTextLayerCallback {
    /**
     * Request code for StickersActivity; onActivityResult matches it and expects the picked image
     * as a "bitmap_sticker" byte array extra.
     */
    public static final int SELECT_STICKER_REQUEST_CODE = 123;
    RelativeLayout previewLayout;
    SeekBar seekBar;
    TextView percentageText;
    /**
     * Seek bar progress divided by 100, so 0 to 100 percent becomes 0.0 to 1.0 before it is passed
     * to setFilterIntensity.
     */
    float intensity;
    ImageView filterButton, stickerButton, textButton;

    /**
     * One config string per effect type. The LinkedHashMap keeps the put order of initConfigs, and
     * putting an existing key again keeps its place, so applyConfigs chains the types in that
     * order whatever order the tiles are tapped in.
     */
    private LinkedHashMap<String, String> configs;
    /**
     * The tile tapped last; the seek bar reformats its type's slot from its template. It is null
     * until the first tap, and until then seek changes only alter intensity.
     */
    private MyFilterButton currentConfig;
    ImageView overlayButton;
    ImageView gradientButton;
    ImageView lightButton;
    /**
     * JPEG written to external storage just before UCrop starts; onActivityResult deletes it when
     * the crop comes back cancelled or successful.
     */
    private File fileTemp;
    ImageView maskButton;
    ImageView saveButton;
    ImageView cropButton;
    /**
     * The decoded picture shown in the GL view; a finished crop replaces it, and it is recycled
     * when the edit is discarded or after a successful save.
     */
    private Bitmap mBitmap;
    /**
     * Last joined config chain; null until applyConfigs first runs, and handed unchanged to
     * setFilterWithConfig when a GL surface is created.
     */
    private String mCurrentConfig;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The GL view that renders the picture through the chain; a crop replaces it with a new
     * instance, so it is read from this field each time it is used.
     */
    ImageGLSurfaceView mImageView;
    /**
     * Holds the sticker and text entities over the image; a newly built GL view is added into it,
     * and onWindowFocusChanged resizes it to the image.
     */
    MotionView motionView;
    HorizontalScrollView filtersScroll;
    LinearLayout filtersLayout;
    HorizontalScrollView masksScroll;
    LinearLayout masksLayout;
    HorizontalScrollView gradientScroll;
    LinearLayout gradientLayout;
    HorizontalScrollView lightsScroll;
    LinearLayout lightsLayout;
    LinearLayout overlayBar;
    LinearLayout textBar;
    /**
     * Each flag records whether its bar was last faded in; the button handlers and the image touch
     * handler read them to choose what to fade out, and fadeView itself does not set them.
     */
    boolean filterPanelShown = false;
    boolean overlayPanelShown = false;
    boolean textBarShown = false;
    boolean masksPanelShown = false;
    boolean gradientPanelShown = false;
    boolean lightsPanelShown = false;
    /**
     * Display modes offered to the GL view; initImageView picks index 1, DISPLAY_ASPECT_FIT.
     */
    ImageGLSurfaceView.DisplayMode[] displayModes = {
            ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FILL,
            ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FIT,
            ImageGLSurfaceView.DisplayMode.DISPLAY_SCALE_TO_FILL
    };
    /**
     * Read by onCreateOptionsMenu to show or hide the remove item; the MotionView selection
     * callback sets it.
     */
    private boolean showDeleteBtn=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_preview);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        PreferenceManager.getDefaultSharedPreferences(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        motionView = findViewById(R.id.main_motion_view);

        previewLayout = findViewById(R.id.layoutPreview);

        // The picture to edit is taken from the app cache file "currentPic", the same file
        // TaskSavePhoto rewrites on save.
        final File cacheDir = this.getBaseContext().getCacheDir();
        final File fileCurrentPic = new File(cacheDir, "currentPic");

        // The stream is opened and closed by hand; a missing file is only logged and leaves the
        // stream null, which the close step below checks.
        FileInputStream streamCurrentPic = null;
        try {
            streamCurrentPic = new FileInputStream(fileCurrentPic);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mBitmap = BitmapFactory.decodeStream(streamCurrentPic);
        try {
            if (streamCurrentPic != null) streamCurrentPic.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With fromEdit false the surface callback reads the mBitmap field when the surface is
        // created, not the bitmap passed here.
        initImageView(mBitmap,false);

        // The native filter library loads any images a config names through mLoadImageCallback,
        // which reads them from the app assets.
        CGENativeLibrary.setLoadImageCallback(mLoadImageCallback, null);

        // configs must exist before any tile click or seek bar change, since both write into it.
        initConfigs();

        seekBar = findViewById(R.id.seekBar);
        percentageText = findViewById(R.id.textPercentageFilter);
        // The seek bar and its percentage label start hidden; opening the filter, mask, gradient
        // or light strip fades them in.
        seekBar.setVisibility(View.GONE);
        percentageText.setVisibility(View.GONE);

        //Load filters
        List<FilterDB> filters = DataSupport.
                where("fav = 1 and type like ?", "filter").
                find(FilterDB.class);

        // Favourite rows (fav = 1) are fetched apart from the others so they are appended first;
        // the same pair of queries repeats below for masks, gradients and lights.
        List<FilterDB> filtersNotFav = DataSupport.
                where("fav = 0 and type like ?", "filter").
                find(FilterDB.class);

        filtersScroll = findViewById(R.id.horizontalFilters);

        filtersLayout = findViewById(R.id.layoutFilters);
        // Each strip starts with an "original" tile whose config is empty, so tapping it clears
        // that type's slot; loadFilters then adds favourites followed by the rest.
        addOriginal(filtersLayout,"filter");

        loadFilters(filters,filtersLayout);
        loadFilters(filtersNotFav,filtersLayout);

        //Load Masks
        List<FilterDB> masks = DataSupport.
                where("fav = 1 and type like ?", "mask").
                find(FilterDB.class);

        List<FilterDB> masksNotFav = DataSupport.
                where("fav = 0 and type like ?", "mask").
                find(FilterDB.class);

        masksScroll = findViewById(R.id.horizontalMasks);

        masksLayout = findViewById(R.id.layoutMasks);
        addOriginal(masksLayout,"mask");
        loadFilters(masks,masksLayout);
        loadFilters(masksNotFav,masksLayout);

        //Load Gradient
        List<FilterDB> gradient = DataSupport.
                where("fav = 1 and type like ?", "gradient").
                find(FilterDB.class);

        List<FilterDB> gradientNotFav = DataSupport.
                where("fav = 0 and type like ?", "gradient").
                find(FilterDB.class);

        gradientScroll = findViewById(R.id.horizontalGradient);

        gradientLayout = findViewById(R.id.layoutGradient);
        addOriginal(gradientLayout,"gradient");
        loadFilters(gradient,gradientLayout);
        loadFilters(gradientNotFav,gradientLayout);

        //Load Lights
        List<FilterDB> lights = DataSupport.
                where("fav = 1 and type like ?", "light").
                find(FilterDB.class);

        List<FilterDB> lightsNotFav = DataSupport.
                where("fav = 0 and type like ?", "light").
                find(FilterDB.class);

        lightsScroll = findViewById(R.id.horizontalLights);

        lightsLayout = findViewById(R.id.layoutLights);
        addOriginal(lightsLayout,"light");
        loadFilters(lights,lightsLayout);
        loadFilters(lightsNotFav,lightsLayout);

        //Load Buttons Listeners
        loadButtons();

        // Set before any touch can reach addTextEntity or the font dialog, which both read it.
        fontProvider = new FontProvider(getResources());

        initTextEntitiesListeners();
    }

    /**
     * Wires the text bar buttons; each action looks up the selected entity at click time and does
     * nothing when it is not a TextEntity.
     */
    private void initTextEntitiesListeners() {
        findViewById(R.id.increaseFontButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                increaseTextEntitySize();
            }
        });

        findViewById(R.id.decreaseFontButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                decreaseTextEntitySize();
            }
        });

        findViewById(R.id.colorFontButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                changeTextEntityColor();
            }
        });

        findViewById(R.id.changeFontButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                changeTextEntityFont();
            }
        });

        findViewById(R.id.editFontButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startTextEntityEditing();
            }
        });
    }

    @NonNull
    private FontProvider fontProvider;

    /**
     * Opens the editor dialog seeded with the selected text. The result comes back through
     * textChanged, which looks up the selection again rather than using this entity.
     */
    private void startTextEntityEditing() {
        final TextEntity textEntity = currentTextEntity();

        if (textEntity != null) {
            final TextLayer textLayer = textEntity.getLayer();

            final TextEditorDialogFragment fragment =
                    TextEditorDialogFragment.getInstance(textLayer.getText());
            fragment.show(getSupportFragmentManager(), TextEditorDialogFragment.class.getName());
        }
    }

    /**
     * Returns the selection only when it is a TextEntity; a sticker or no selection gives null,
     * which every text action here treats as a no-op.
     */
    @Nullable
    private TextEntity currentTextEntity() {
        if (motionView != null
                && motionView.getSelectedEntity() instanceof TextEntity) {
            return (TextEntity) motionView.getSelectedEntity();
        } else {
            return null;
        }
    }

    private void increaseTextEntitySize() {
        TextEntity textEntity = currentTextEntity();
        if (textEntity != null) {
            // Font size is a fraction, 0.1 for new text, so each tap adds 0.012, e.g. 0.1 becomes
            // 0.112; any bounds are left to Font. The entity is updated from its layer before the
            // view is redrawn, the order each text change here follows.
            textEntity.getLayer().getFont().increaseSize(0.012f);
            textEntity.updateEntity();
            motionView.invalidate();
        }
    }

    private void decreaseTextEntitySize() {
        TextEntity textEntity = currentTextEntity();
        if (textEntity != null) {
            // Same step downward, e.g. 0.1 becomes 0.088.
            textEntity.getLayer().getFont().decreaseSize(0.012f);
            textEntity.updateEntity();
            motionView.invalidate();
        }
    }

    /**
     * Opens a colour picker seeded with the text's current colour. The OK handler fetches the
     * selection again, so the colour goes to whichever text is selected when OK is pressed; Cancel
     * changes nothing.
     */
    private void changeTextEntityColor() {
        final TextEntity textEntity = currentTextEntity();

        if (textEntity == null) {
            return;
        }

        final Font font = textEntity.getLayer().getFont();
        int color = font.getColor();

        ColorPickerDialogBuilder
                .with(this)
                .setTitle(R.string.choose_color)
                .initialColor(color)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(R.string.ok, new ColorPickerClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int selectedColor, final Integer[] allColors) {
                        final TextEntity textEntity = currentTextEntity();

                        if (textEntity != null) {
                            textEntity.getLayer().getFont().setColor(selectedColor);
                            textEntity.updateEntity();
                            motionView.invalidate();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                    }
                }).build()
                .show();
    }

    /**
     * Lists the provider's font names. The tapped index goes back into the same fontNames list the
     * adapter shows, and the layer stores the font name, not a typeface.
     */
    private void changeTextEntityFont() {

        final List<String> fontNames = fontProvider.getFontNames();
        final FontsAdapter adapter = new FontsAdapter(this, fontNames, fontProvider);

        new AlertDialog.Builder(this)
                .setTitle(R.string.select_font)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final TextEntity textEntity = currentTextEntity();
                        if (textEntity != null) {
                            textEntity.getLayer().getFont().setTypeface(fontNames.get(which));
                            textEntity.updateEntity();
                            motionView.invalidate();
                        }
                    }
                }).show();
    }

    /**
     * Receives the editor's result; unchanged text skips the entity update and the redraw.
     */
    @Override
    public void textChanged(@NonNull final String text) {
        final TextEntity textEntity = currentTextEntity();
        if (textEntity != null) {
            final TextLayer textLayer = textEntity.getLayer();
            if (!text.equals(textLayer.getText())) {
                textLayer.setText(text);
                textEntity.updateEntity();
                motionView.invalidate();
            }
        }
    }

    /**
     * Creates a text entity sized to the motion view's current width and height, places it, lifts
     * it and opens the editor at once. Halving center y moves it halfway to the top, e.g. a center
     * at y 800 goes to 400.
     */
    protected void addTextEntity() {
        final TextLayer textLayer = createTextLayer();
        TextEntity textEntity = new TextEntity(textLayer, motionView.getWidth(), motionView.getHeight(), fontProvider);
        motionView.addEntityAndPosition(textEntity);

        // move the new text towards the top
        final PointF center = textEntity.absoluteCenter();
        center.y = center.y * .5F;
        textEntity.moveCenterTo(center);

        motionView.invalidate();

        startTextEntityEditing();
    }

    /**
     * New text defaults to white, size 0.1 and the provider's default font; its text stays unset
     * until the editor returns.
     */
    private TextLayer createTextLayer() {
        TextLayer textLayer = new TextLayer();
        Font font = new Font();

        font.setColor(Color.WHITE);
        font.setSize(0.1F);
        font.setTypeface(fontProvider.getDefaultFontName());

        textLayer.setFont(font);
        return textLayer;
    }

    /**
     * The put order fixes the chain order used by applyConfigs: beauty, filter, mask, gradient,
     * light. An empty string means no effect for that type. No strip built in onCreate has the
     * type "beauty", so that slot stays empty.
     */
    public void initConfigs() {


        configs = new LinkedHashMap<String, String>();

        configs.put("beauty", "");
        configs.put("filter", "");
        configs.put("mask", "");
        configs.put("gradient", "");
        configs.put("light", "");
    }

    /**
     * Serves both the sticker picker and UCrop; the blocks below are separate checks rather than
     * one chain, so the cancel cleanup can run alongside the sticker branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == 987){
            return;
        }

        // A cancelled crop still removes its temp JPEG.
        if (resultCode==RESULT_CANCELED){
            // fileTemp stays null until a crop has been started, so the null check keeps a
            // cancelled sticker pick from touching it.
            if (fileTemp!=null){
                if (fileTemp.exists()){
                    fileTemp.delete();
                }
            }
        }
        // The sticker branch needs only data, not RESULT_OK; the picked image arrives as encoded
        // bytes and is decoded here.
        if (requestCode == SELECT_STICKER_REQUEST_CODE && data != null) {
            byte[] byteArray = data.getByteArrayExtra("bitmap_sticker");
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            addSticker(bitmap);
        }
        // UCrop has written its output to "editedPicture" in the cache, so the temp JPEG it read
        // is no longer needed.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            if (fileTemp.exists()){
                fileTemp.delete();
            }
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri!=null) {
                Bitmap bitmap = null;
                try {
                    InputStream cropStream = getContentResolver().openInputStream(resultUri);
                    bitmap = BitmapFactory.decodeStream(cropStream);
                    cropStream.close();
                    int w= bitmap.getWidth();
                    int h= bitmap.getHeight();
                    // The result is scaled down so its longer side is at most 2048. A 4096x3072
                    // crop gives ratio max(2, 1.5) = 2 and becomes 2048x1536. A ratio of 1 or less
                    // leaves the size as is, so small crops are never enlarged. The compound
                    // division narrows back to int, and filtering is off in createScaledBitmap.
                    float col=2048f;
                    float ratio = Math.max(w/col,h/col);
                    if (ratio>1){
                        w/=ratio;
                        h/=ratio;
                        bitmap = Bitmap.createScaledBitmap(bitmap,w,h,false);
                    }
                    mBitmap = bitmap;
                    // The old GL view is taken out of its parent, so findViewById in initImageView
                    // no longer finds it and a new surface is built and added to motionView.
                    // fromEdit true makes that surface show this bitmap and reapply
                    // mCurrentConfig.
                    ViewGroup v = (ViewGroup)mImageView.getParent();
                    v.removeView(mImageView);
                    initImageView(mBitmap,true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Shown for an error result code from any request, not only the crop.
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posting to motionView runs the step after pending layout, so the entity gets the view's real
     * width and height; applyConfigs then pushes the current chain to the GL view again.
     */
    private void addSticker(final Bitmap sticker) {

        motionView.post(new Runnable() { // wait for motion view to initialize
            @Override
            public void run() {
                Layer layer = new Layer();

                ImageEntity entity = new ImageEntity(layer, sticker, motionView.getWidth(), motionView.getHeight());

                motionView.addEntityAndPosition(entity);

                applyConfigs();
            }
        });
    }

    /**
     * Joins every slot in map order with a space after each, then trims the ends. With filter "X",
     * gradient "Z" and the other slots empty, the loop builds " X  Z  " and the chain is "X  Z";
     * an empty slot in the middle leaves an extra space.
     */
    public void applyConfigs() {
        String tempConfigs = "";
        Iterator it = configs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            tempConfigs += pair.getValue() + " ";
        }
        // Kept so a new GL surface (after a crop, or a pause and resume) gets the same chain.
        mCurrentConfig = tempConfigs.trim();
        mImageView.setFilterWithConfig(mCurrentConfig);
    }

    /**
     * Toggles the filter strip together with the seek bar and percentage. Opening it also fades
     * out the overlay bar and the other strips; fadeView animates a fade-out only for a view still
     * visible, so bars already hidden are left alone.
     */
    public void fadeElements(){
        if (filterPanelShown){
            fadeView(filtersScroll,"out", "");
            fadeView(seekBar,"out", "");
            fadeView(percentageText,"out", "");
        } else {
            fadeView(filtersScroll,"in", "");
            fadeView(seekBar,"in", "");
            fadeView(percentageText,"in", "");
            fadeView(overlayBar,"out", "");
            fadeView(masksScroll,"out", "");
            fadeView(gradientScroll,"out", "");
            fadeView(lightsScroll,"out", "");
        }
        filterPanelShown = !filterPanelShown;
    }

    /**
     * Reuses the GL view from the layout when it is present, otherwise builds a new one and adds
     * it as motionView's first child.
     */
    public void initImageView(final Bitmap bitmap, final boolean fromEdit) {
        mImageView = findViewById(R.id.imgPreview);
        if (mImageView==null) {
            mImageView = new ImageGLSurfaceView(getApplicationContext(), null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            mImageView.setLayoutParams(layoutParams);
            motionView.addView(mImageView, 0);
        }

        // The selection callback is attached on every call, including after a crop.
        motionView.setMotionViewCallback(motionViewCallback);
        mImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
            @Override
            public void surfaceCreated() {
                // After a crop the captured bitmap is shown; otherwise the mBitmap field is read
                // at surface creation. Either way mCurrentConfig is reapplied, and the quick fade
                // is posted to previewLayout so it runs on the UI thread.
                if (fromEdit){
                    mImageView.setImageBitmap(bitmap);
                    mImageView.setFilterWithConfig(mCurrentConfig);
                    previewLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            fadeView(percentageText,"out","quick");
                        }
                    });
                } else {
                    mImageView.setImageBitmap(mBitmap);

                    previewLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            fadeView(percentageText,"out", "quick");
                        }
                    });

                    mImageView.setFilterWithConfig(mCurrentConfig);
                }
            }
        });

        mImageView.setDisplayMode(displayModes[1]);

        // Any touch on the image closes whichever panels are open and clears their flags.
        // Returning false leaves the event unconsumed, so the GL view's own touch handling still
        // receives it.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (filterPanelShown) {
                    fadeView(filtersScroll, "out", "");
                    fadeView(seekBar, "out", "");
                    fadeView(percentageText, "out", "");
                    filterPanelShown = false;
                }
                if (textBarShown) {
                    fadeView(textBar, "out", "");
                    textBarShown = false;
                }
                if (overlayPanelShown) {
                    fadeView(overlayBar, "out", "");
                    overlayPanelShown = false;
                }
                if (masksPanelShown) {
                    fadeView(masksScroll, "out", "");
                    fadeView(seekBar, "out", "");
                    fadeView(percentageText, "out", "");
                    masksPanelShown = false;
                }
                if (gradientPanelShown) {
                    fadeView(gradientScroll, "out", "");
                    fadeView(seekBar, "out", "");
                    fadeView(percentageText, "out", "");
                    gradientPanelShown = false;
                }
                if (lightsPanelShown) {
                    fadeView(lightsScroll, "out", "");
                    fadeView(seekBar, "out", "");
                    fadeView(percentageText, "out", "");
                    lightsPanelShown = false;
                }

                return false;
            }
        });

        // Get the height from Style / Theme
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
    }

    /**
     * Binds the toolbar buttons. Each handler acts on ACTION_UP and returns true only for
     * ACTION_DOWN; claiming the down event is what makes the rest of the gesture, including the
     * up, reach the listener.
     */
    public void loadButtons(){
        filterButton = findViewById(R.id.filterImage);
        stickerButton = findViewById(R.id.stickerImage);
        textButton = findViewById(R.id.textImage);
        overlayBar = findViewById(R.id.overlayBar);
        overlayButton = findViewById(R.id.overlayButton);
        textBar = findViewById(R.id.overlayTextBar);
        maskButton = findViewById(R.id.maskButton);
        gradientButton = findViewById(R.id.gradientButton);
        lightButton = findViewById(R.id.lightButton);
        saveButton = findViewById(R.id.saveImage);
        cropButton = findViewById(R.id.cropImage);
        cropButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    cropButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));
                    mFirebaseAnalytics.logEvent("Click_Crop",null);
                    // The rendered result, with effects applied, is what gets cropped. It is
                    // written as a JPEG at quality 95 under /temp in external storage, named from
                    // the time in seconds, e.g. 1234567 ms gives cameracy1234.jpg, so crops within
                    // the same second share a name. A failed write is only logged and UCrop is
                    // still started.
                    mImageView.getResultBitmap(new ImageGLSurfaceView.QueryResultBitmapCallback() {
                        @Override
                        public void get(final Bitmap bmp) {
                            File tempDir = new File(Environment.getExternalStorageDirectory() + "/temp/");
                            if (!tempDir.exists()) {
                                tempDir.mkdirs();
                            }
                            Long tsLong = System.currentTimeMillis() / 1000;
                            String ts = tsLong.toString();
                            fileTemp = new File(Environment.getExternalStorageDirectory() + "/temp/cameracy" + ts + ".jpg");
                            try {
                                OutputStream fOut = new FileOutputStream(fileTemp);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                                fOut.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            UCrop.Options options = new UCrop.Options();
                            options.setToolbarColor(ContextCompat.getColor(getApplicationContext(),R.color.azul));
                            options.setActiveWidgetColor(ContextCompat.getColor(getApplicationContext(),R.color.azulOscuro));
                            options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),R.color.azulOscuro));
                            options.setToolbarTitle("Edit picture");

                            // UCrop reads the temp file and writes to "editedPicture" in the
                            // cache, keeping the source aspect ratio; its result returns to
                            // onActivityResult under UCrop.REQUEST_CROP.
                            UCrop.of(Uri.fromFile(fileTemp), Uri.fromFile(new File(getCacheDir(), "editedPicture")))
                                    .useSourceImageAspectRatio()
                                    .withOptions(options)

                                    .start(PreviewActivity.this);
                        }
                    });


                }

                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });



        // Saving lives in SaveTouchListener, which reaches saveButton, motionView, mImageView and
        // mFirebaseAnalytics through these package-visible fields.
        saveButton.setOnTouchListener(new SaveTouchListener(this));

        filterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    //fade visually the button
                    filterButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));
                    fadeElements();
                }
                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        stickerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    //fade visually the button
                    stickerButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));

                    Intent intent = new Intent(PreviewActivity.this, StickersActivity.class);
                    startActivityForResult(intent, SELECT_STICKER_REQUEST_CODE);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                }

                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        textButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    //fade visually the button
                    textButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));

                    // A tap while the text bar is shown only hides it; any other tap adds a new
                    // text entity, opens the editor for it and shows the bar.
                    if (textBarShown){
                        fadeView(textBar,"out", "");
                        textBarShown = false;
                    } else {
                        addTextEntity();
                        fadeView(textBar,"in", "");
                        textBarShown = true;
                    }
                }

                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        overlayButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    //fade visually the button
                    overlayButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));

                    // Opening the overlay bar closes the filter strip if it is open, and at most
                    // one of the mask, gradient or light strips, checked in that order. The
                    // overlay bar fades in on every branch.
                    if (overlayPanelShown){
                        fadeView(overlayBar,"out", "");
                        overlayPanelShown = false;
                    } else {
                        if (filterPanelShown) {
                            fadeView(filtersScroll, "out", "");
                            filterPanelShown = false;
                        }
                        if (masksPanelShown){
                            fadeView(overlayBar,"in", "");
                            fadeView(masksScroll,"out", "");
                            masksPanelShown = false;
                        } else if (gradientPanelShown) {
                            fadeView(overlayBar,"in", "");
                            fadeView(gradientScroll,"out", "");
                            gradientPanelShown = false;
                        } else if (lightsPanelShown) {
                            fadeView(overlayBar,"in", "");
                            fadeView(lightsScroll,"out", "");
                            lightsPanelShown = false;
                        } else {
                            fadeView(overlayBar,"in", "");
                        }

                        overlayPanelShown = true;
                    }
                }

                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        // Each of these three buttons swaps the overlay bar for its strip plus the seek bar and
        // percentage. No flag is checked first, so a second tap fades the same views in again.
        maskButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    //fade visually the button
                    maskButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));

                    fadeView(overlayBar, "out", "");
                    fadeView(masksScroll, "in", "");
                    fadeView(seekBar, "in", "");
                    fadeView(percentageText, "in", "");
                    masksPanelShown = true;
                    overlayPanelShown = false;
                }

                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        gradientButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    //fade visually the button
                    gradientButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));

                    fadeView(overlayBar,"out", "");
                    fadeView(gradientScroll,"in", "");
                    fadeView(seekBar,"in", "");
                    fadeView(percentageText,"in", "");
                    gradientPanelShown = true;
                    overlayPanelShown = false;
                }

                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        lightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    //fade visually the button
                    lightButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));

                    fadeView(overlayBar,"out", "");
                    fadeView(lightsScroll,"in", "");
                    fadeView(seekBar,"in", "");
                    fadeView(percentageText,"in", "");
                    lightsPanelShown = true;
                    overlayPanelShown = false;
                }

                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        // Progress 65 gives intensity 0.65 and the label "65%". The current tile's template goes
        // through MessageFormat with the progress as argument {0}, so {0} becomes "65". The slot
        // changes here, but the chain is only rebuilt by the next applyConfigs, while
        // setFilterIntensity applies the change at once.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                intensity = progress/100f;
                percentageText.setText(progress+"%");
                mImageView.setFilterIntensity(intensity);

                if (currentConfig!=null) {
                    configs.put(currentConfig.getType(), MessageFormat.format(currentConfig.getFilterConfig(), progress));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }});

    }

    /**
     * Called by the native library for each image a config names. The name is opened as an asset
     * path and decoded, and a failed open returns null. Once the library reports the bitmap
     * loaded, loadImageOK recycles it.
     */
    public CGENativeLibrary.LoadImageCallback mLoadImageCallback = new CGENativeLibrary.LoadImageCallback() {
        @Override
        public Bitmap loadImage(String name, Object arg) {
            Bitmap bmp = null;
            try {

                InputStream stream=getAssets().open(name);

                bmp = BitmapFactory.decodeStream(stream);
                stream.close();
            }
            catch (IOException e) {
                return null;
            }
            return bmp;
        }

        @Override
        public void loadImageOK(Bitmap bmp, Object arg) {
            bmp.recycle();
        }
    };

    /**
     * Builds one tile per row in list order; an empty list adds nothing. In each RelativeLayout
     * tile, child 0 is the button and child 1 is the star, the layout longClickFilter depends on.
     * Only rows of type "filter" also get a name label.
     */
    public void loadFilters (List<FilterDB> filters, LinearLayout linearLayout){
        for (int i=0; i!=filters.size();i++){
            RelativeLayout relative = new RelativeLayout(getApplicationContext());
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT) ;
            relative.setPadding(2,0,8,0);
            relative.setLayoutParams(relativeParams);

            final MyFilterButton filter = new MyFilterButton(this);
            // The button carries the row's config template, id and type; the type is also the
            // configs key its tap writes to.
            filter.setFilterConfig(filters.get(i).getConfig());
            filter.setIdFilter(filters.get(i).getId_filter());
            filter.setType(filters.get(i).getType());

            // Sizes are dp converted to pixels. At density 2.0 the button is 60 * 2 = 120 px, the
            // star 40 px, and the label 30 px high with text of 22 px.
            float density = getResources().getDisplayMetrics().density;
            int dimensionInDp = (int) (60 * density);

            // The thumbnail is read from the asset folder named after the row's type and loads
            // asynchronously, so the tile is added before its image arrives;
            // Utilities.getRoundedCornerBitmap rounds it with 20.
            Glide.with(this)
                    .asBitmap()
                    .load(Uri.parse("file:///android_asset/" + filters.get(i).getType() + "/" + filters.get(i).getImagename()))
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            final Bitmap roundedCornerBitmap = Utilities.getRoundedCornerBitmap(resource, 20);
                            filter.setImageBitmap(roundedCornerBitmap);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimensionInDp,dimensionInDp);
            filter.setLayoutParams(params);

            // A generated id lets the label's BELOW rule point at the button.
            int newId = Utilities.generateViewId();
            filter.setId(newId);
            filter.setOnClickListener(clickFilter);
            filter.setOnLongClickListener(longClickFilter);

            final ImageView fav = new ImageView(getApplicationContext());
            fav.setImageResource(R.mipmap.fav);
            dimensionInDp = (int) (20 * density);
            fav.setLayoutParams(new RelativeLayout.LayoutParams(dimensionInDp,dimensionInDp));
            RelativeLayout.LayoutParams paramFav = (RelativeLayout.LayoutParams) fav.getLayoutParams();
            paramFav.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fav.setLayoutParams(paramFav);

            // The star shows the fav value read at load, and INVISIBLE keeps its space. Tile order
            // stays as loaded when a favourite is toggled later.
            if (filters.get(i).getFav()==0){
                fav.setVisibility(View.INVISIBLE);
            } else {
                fav.setVisibility(View.VISIBLE);
            }


            TextView text = new TextView(getApplicationContext());
            text.setText(filters.get(i).getName());

            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    (int)(15*density));
            textParams.addRule(RelativeLayout.BELOW,newId);
            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            text.setLayoutParams(textParams);
            text.setTextColor(getResources().getColor(R.color.azulOscuro));

            // Text size is set in pixels from a dp value, so it does not follow the user's font
            // scale.
            int fontSize = (int) (11 * density);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            relative.addView(filter);
            relative.addView(fav);
            if (filters.get(i).getType().equals("filter")) {
                relative.addView(text);
            }

            linearLayout.addView(relative);
        }
    }

    /**
     * Formats the tile's template at 100, makes the tile current, rebuilds the chain and sets the
     * seek bar to 100. setProgress raises onProgressChanged only when the value differs, e.g. from
     * 40 to 100, not when the bar is already at 100. The original tile's empty template formats to
     * an empty slot, clearing that type.
     */
    private View.OnClickListener clickFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MyFilterButton button = (MyFilterButton) v;
            configs.put(button.getType(),MessageFormat.format(button.getFilterConfig(), 100));
            //store the filter as the current
            currentConfig = button;

            applyConfigs();

            seekBar.setProgress(100);
        }
    };

    /**
     * Toggles the star and writes the matching fav value to the row with this tile's id_filter,
     * but only when exactly one row matches; otherwise only the star changes. Returning true
     * consumes the long press so the tap handler does not also fire. The original tile has no
     * long-click listener.
     */
    private View.OnLongClickListener longClickFilter = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final MyFilterButton button = (MyFilterButton) view;
            final RelativeLayout tile = (RelativeLayout) button.getParent();
            final ImageView star = (ImageView) tile.getChildAt(1);
            if (star.getVisibility()==View.VISIBLE) {
                star.setVisibility(View.INVISIBLE);

                List<FilterDB> allfilters = DataSupport.where("id_filter = ?", String.valueOf(button.getIdFilter())).find(FilterDB.class);
                if (allfilters.size() == 1) {
                    FilterDB filter = DataSupport.find(FilterDB.class, allfilters.get(0).getId());
                    filter.setFav(0);
                    filter.save();
                }

            } else {
                star.setVisibility(View.VISIBLE);

                List<FilterDB> allfilters = DataSupport.where("id_filter = ?", String.valueOf(button.getIdFilter())).find(FilterDB.class);
                if (allfilters.size() == 1) {
                    FilterDB filter = DataSupport.find(FilterDB.class, allfilters.get(0).getId());
                    filter.setFav(1);
                    filter.save();
                }
                Toast.makeText(PreviewActivity.this, R.string.added_to_fav, Toast.LENGTH_SHORT).show();
            }

            return true;
        }
    };

    /**
     * Builds the leading tile for a strip: empty config, id 99999, type taken from tipo, and a
     * 45dp button centred vertically. It holds only the button and an empty label, with no star
     * and no long-click listener.
     */
    private void addOriginal (LinearLayout layout,String tipo){
        RelativeLayout relative = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT) ;
        relative.setPadding(2,0,8,0);
        relative.setGravity(Gravity.CENTER_VERTICAL);
        relative.setLayoutParams(relativeParams);

        final MyFilterButton filter = new MyFilterButton(this);
        filter.setFilterConfig("");
        filter.setIdFilter(99999);
        filter.setType(tipo);

        float density = getResources().getDisplayMetrics().density;
        int dimensionInDp = (int) (45 * density);

        Glide.with(this)
                .asBitmap()
                .load(R.mipmap.none)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        filter.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimensionInDp,dimensionInDp);
        params.gravity = Gravity.CENTER_VERTICAL;
        filter.setLayoutParams(params);

        int newId = Utilities.generateViewId();
        filter.setId(newId);
        filter.setOnClickListener(clickFilter);

        TextView text = new TextView(getApplicationContext());
        text.setText("");

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int)(15*density));
        textParams.addRule(RelativeLayout.BELOW,newId);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        text.setLayoutParams(textParams);

        int fontSize = (int) (11 * density);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        relative.addView(filter);
        relative.addView(text);

        layout.addView(relative);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The GL view is released before it is paused; the surface callback set in initImageView
        // restores its picture once the surface comes back.
        mImageView.release();
        mImageView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageView.onResume();
        // Hides the bottom banner ad each time the screen resumes.
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
    }

    /**
     * Runs on each focus gain, such as when a dialog or the crop screen closes. When the image is
     * taller than the motion view, the height scales with the view width, multiplied before
     * dividing in integer math. A 2000x3000 image in a 1080x1500 view gives 3000 * 1080 / 2000 =
     * 1620 high and width min(2000, 1080) = 1080. Otherwise the view takes the image size as is,
     * e.g. 800x600.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // fit the motion view to the size of the displayed image
            RelativeLayout.LayoutParams motionParams = (RelativeLayout.LayoutParams) motionView.getLayoutParams();
            if (mImageView.getImageheight() > motionView.getHeight()) {
                motionParams.height = mImageView.getImageheight() * motionView.getWidth() / mImageView.getImageWidth();
                motionParams.width = mImageView.getImageWidth() < motionView.getWidth() ? mImageView.getImageWidth()
                        : motionView.getWidth();
            } else {
                motionParams.height = mImageView.getImageheight();
                motionParams.width = mImageView.getImageWidth();
            }
            motionView.setLayoutParams(motionParams);

            previewLayout.post(new Runnable() {
                @Override
                public void run() {
                    fadeView(percentageText,"out", "quick");
                }
            });
        }
    }

    /**
     * Image button for one strip tile, holding the row's id, its type, which is the configs key,
     * and its config template.
     */
    public static class MyFilterButton extends AppCompatImageView {
        public MyFilterButton(Context context) {
            super(context);
        }

        public int getIdFilter() {
            return idFilter;
        }

        public void setIdFilter(int idFilter) {
            this.idFilter = idFilter;
        }

        public int idFilter;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String type;

        public String getFilterConfig() {
            return filterConfig;
        }

        public void setFilterConfig(String filterConfig) {
            this.filterConfig = filterConfig;
        }

        public String filterConfig;
    }

    /**
     * The remove item shows only while showDeleteBtn is set; the selection callback requests a
     * menu rebuild through invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preview_menu, menu);
        MenuItem item = menu.findItem(R.id.action_remove);
        if (showDeleteBtn) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();

        // Home finishes without the discard dialog that back shows; control still falls through to
        // the remove check and the superclass.
        if (id== android.R.id.home){
            finish();
            overridePendingTransition(0,0);
        }

        // Deletes the selected entity, hides the item at once and closes the text bar if it is
        // open.
        if (id == R.id.action_remove) {
            motionView.deletedSelectedEntity();
            item.setVisible(false);

            if (textBarShown){
                fadeView(textBar,"out", "");
                textBarShown = false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An image entity shows the remove item. Each selection of a text entity toggles the text bar,
     * and only the opening one shows remove. Anything else, including null when the selection is
     * cleared, hides remove.
     */
    private final MotionView.MotionViewCallback motionViewCallback = new MotionView.MotionViewCallback() {

        @Override
        public void onEntitySelected(@Nullable final MotionEntity entity) {
            if (entity instanceof ImageEntity) {
                invalidateOptionsMenu();
                showDeleteBtn = true;
            } else if (entity instanceof TextEntity){

                if (textBarShown){
                    fadeView(textBar,"out", "");
                    textBarShown = false;
                } else {
                    fadeView(textBar,"in", "");
                    textBarShown = true;
                    invalidateOptionsMenu();
                    showDeleteBtn = true;
                }
            } else {
                invalidateOptionsMenu();
                showDeleteBtn = false;
            }
        }

        @Override
        public void onEntityDoubleTap(@NonNull final MotionEntity entity) {
            if (entity instanceof TextEntity) {
                startTextEntityEditing();
            }
        }
    };

    /**
     * op is "out" for a fade-out and anything else fades in. A "quick" fade-out plays fadein_quick
     * whatever the view's state; a normal fade-out animates only a visible view and otherwise does
     * nothing. Fading in makes the view visible first so the animation can be seen. At the end a
     * faded-out view becomes INVISIBLE, keeping its space, not GONE.
     */
    private void fadeView(final View view, final String op, String speed) {

        Animation anim = null;

        if (op.equals("out")){
            if (speed.equals("quick")){
                anim = AnimationUtils.loadAnimation(this, R.anim.fadein_quick);
            } else if (view.getVisibility() == View.VISIBLE){
                anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            }
        } else {
            view.setVisibility(View.VISIBLE);
            anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
        }

        if (anim!=null) {
            view.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (op.equals("out")) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Back asks before discarding: No only closes the dialog, and Yes recycles mBitmap and
     * finishes without saving.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.are_you_sure_discard)
                .setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mBitmap.recycle();
                        finish();
                    }
                }).show();
    }

    /**
     * Created on the main thread by SaveRunnable, so the constructor can show the progress bar.
     * The field holds the MotionView thumbnail, and the execute argument is the rendered GL
     * result.
     */
    class TaskSavePhoto extends AsyncTask<Bitmap, Void, Boolean> {
        ProgressBar progressBar;
        Bitmap bitmap;

        TaskSavePhoto(Bitmap bitmap) {
            progressBar = findViewById(R.id.progressBarSavingPhoto);
            progressBar.setVisibility(View.VISIBLE);
            this.bitmap = bitmap;
        }

        @Override
        protected Boolean doInBackground(Bitmap... bitmaps) {
            final Bitmap overlay = bitmaps[0];
            Bitmap thumbnail = null;
            try {
                // The thumbnail is resized to the rendered result's size so the two line up at
                // 0,0. An exception or OutOfMemoryError leaves it null, and the task reports
                // failure.
                thumbnail = Utilities.resizeBitmap(bitmap, overlay.getWidth(), overlay.getHeight());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            }
            if (thumbnail == null) {
                return false;
            }

            // The thumbnail is drawn on top of the rendered result, which is then written as a
            // quality 95 JPEG over the cache file "currentPic".
            Canvas canvas = new Canvas(overlay);
            canvas.drawBitmap(overlay, 0, 0, null);
            canvas.drawBitmap(thumbnail, 0, 0, null);

            File cacheDir = PreviewActivity.this.getBaseContext().getCacheDir();
            File file = new File(cacheDir, "currentPic");
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
                overlay.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                stream.flush();
                stream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Both the source picture and the merged bitmap are recycled only after a successful
            // write.
            mBitmap.recycle();
            overlay.recycle();
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.INVISIBLE);
            // A failed merge or write keeps the edit open, as nothing new was written.
            if (!result) {
                Toast.makeText(getApplicationContext(), R.string.error_saving, Toast.LENGTH_SHORT).show();
                return;
            }

            // On success this screen finishes and SaveActivity opens with animations off, both by
            // flag and by overridePendingTransition(0, 0).
            finish();

            startActivity(new Intent(PreviewActivity.this, SaveActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            overridePendingTransition(0, 0);
        }

    }

}
