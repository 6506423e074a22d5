/*
 * Lets the user place two photos into a chosen frame on a square canvas as wide as the screen, add
 * image stickers, text stickers and filter effects, and save the result as a JPEG. onCreate calls
 * initViews, which wires the views and starts loadPhotos. Once the photos are decoded, loadFrame
 * scales the frame overlay and the two slot masks and places each photo, while buildEffectLists
 * prepares a filter preview list for each photo. The active photo slot is stored only in the
 * visibility of selectBg1Button and selectBg2Button, and the effect, crop and change-photo steps
 * all read it. Open panels close through onBackPressed, which closes one panel per call, so the
 * click handlers call it before opening another panel.
 */
package com.fensara.teldelix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fensara.teldelix.effect.PhotoLoader;
import com.fensara.teldelix.effect.source.PhotoSource;
import com.fensara.teldelix.effect.item.PhotoItem;
import com.fensara.teldelix.effect.item.PhotoStore;
import com.fensara.teldelix.sticker.DeleteIconEvent;
import com.fensara.teldelix.sticker.DrawableSticker;
import com.fensara.teldelix.sticker.IconTouchListener;
import com.fensara.teldelix.sticker.ResizeIconEvent;
import com.fensara.teldelix.sticker.Sticker;
import com.fensara.teldelix.sticker.StickerIcon;
import com.fensara.teldelix.sticker.StickerView;
import com.fensara.teldelix.sticker.textsticker.TextStickerView;
import com.fensara.teldelix.utility.AppHelper;
import com.fensara.teldelix.utility.CustomImageView;
import com.fensara.teldelix.utility.PositionTable;
import com.fensara.teldelix.utility.Point;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Editor state lives in these fields and is shared by the AsyncTask subclasses and the inner
 * adapters, which read and write them directly rather than through parameters.
 */
public class EditorActivity extends AppCompatActivity {
    /**
     * Created in onCreate by loadInterstitialAd and released in onDestroy; it is null before
     * loadInterstitialAd runs.
     */
    private InterstitialAd interstitialAd;
    /**
     * Frame positions and mask images are laid out on a 710 by 710 grid, and loadFrame scales each
     * one by screen size over 710. On a 1080-pixel screen a 355-pixel mask becomes 1080*355/710 =
     * 540 pixels. The multiplication is done first, so integer division loses less than one pixel.
     */
    int baseWidth = 710;
    int baseHeight = 710;
    /**
     * frameBitmap is the current frame overlay stretched to the canvas. editedBitmap is the
     * mutable copy that applyEffect filters, so the slot's original photo is kept.
     */
    Bitmap frameBitmap, editedBitmap;
    /**
     * screenHeight is set equal to screenWidth in initViews, which makes the canvas square.
     */
    int screenWidth, screenHeight;
    /**
     * Absolute paths of the frame thumbnails, sticker images and font files found under
     * AppHelper.dataFolder. Each list backs one adapter, and a list position is the row index in
     * that adapter.
     */
    ArrayList<String> frameThumbPaths;
    ArrayList<String> stickerPaths;
    ArrayList<String> fontPaths;
    /**
     * Palette for text stickers. A text sticker's style entry stores an index into this list, not
     * a color value.
     */
    ArrayList<Integer> textColors;
    /**
     * One map per text sticker, indexed by the sticker's view id. Each map holds the chosen
     * position in fontPaths under "font" and in textColors under "color".
     */
    ArrayList<HashMap<String, Integer>> textStyles;
    TextColorAdapter colorAdapter;
    TextFontAdapter fontAdapter;
    EffectAdapter effectAdapter;
    /**
     * Effect previews for photo one and photo two, built by buildEffectLists. Each item pairs a
     * filter source with the bitmap that EffectAdapter shows.
     */
    ArrayList<PhotoItem> photoItems1, photoItems2;
    /**
     * Unfiltered photos for each slot. applyEffect always filters a copy of one of these, so
     * choosing a second effect starts again from the original instead of stacking on the first.
     */
    Bitmap photo1Bitmap, photo2Bitmap;
    /**
     * The text sticker that the font and color adapters act on. Both adapters read textStyles at
     * its id, so it must be set before the style panel is shown.
     */
    TextStickerView currentTextSticker;
    /**
     * The three handles that stickerView draws on the selected sticker. They are kept as fields so
     * the same instances can be set again after each sticker is added or deleted.
     */
    StickerIcon closeIcon, resizeIcon, rotateIcon;
    /**
     * Position of the effect applied to slot one and to slot two, or -1 when none is applied.
     * EffectAdapter uses these to highlight that row and to skip applying it again.
     */
    int effectIndex1 = -1, effectIndex2 = -1;
    /**
     * closeButton and finishButton are the top-bar actions. The other buttons open panels or start
     * actions, and all of them share the handler from createMainClickListener.
     */
    ImageView closeButton, finishButton, frameImage, selectFrameButton, addTextButton, stickerButton, effectButton, changePhotoButton;
    /**
     * Their visibility is the slot selection. The code shown keeps at most one of them VISIBLE,
     * and that one marks the active slot. When both are GONE, no slot is selected.
     */
    ImageView selectBg1Button, selectBg2Button;
    /**
     * editorLayout is the square canvas that saveImage captures. bgLayout1 and bgLayout2 are the
     * slot containers that loadFrame sizes to each mask and places by margin.
     */
    FrameLayout editorLayout, bgLayout1, bgLayout2;
    CustomImageView bgView1, bgView2;
    public StickerView stickerView;
    /**
     * Before showing the frame, sticker, effect or text style panel, the click handlers close any
     * other open panel through onBackPressed. textStickerLayout is the text entry panel, shared by
     * adding and editing.
     */
    LinearLayout frameListLayout, stickerListLayout, effectListLayout, addTextLayout;
    RelativeLayout textStickerLayout;
    RecyclerView frameRecycler, stickerRecycler, effectRecycler, fontRecycler, colorRecycler;
    /**
     * Set to this in initViews. Background tasks and adapters use it for dialogs, inflation and
     * focus lookups.
     */
    private Context context;

    // Native image processing library
    static {
        // Loaded once, when the class is initialised, before any filter can run. If the library
        // cannot be found, loading this class throws UnsatisfiedLinkError.
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Returns a bitmap for a drawable resource. A BitmapDrawable returns its own bitmap, a
     * VectorDrawable is drawn at its intrinsic size, and any other drawable type throws
     * IllegalArgumentException.
     */
    private static Bitmap loadDrawableBitmap(Context context, int res) {
        Drawable drawable = ContextCompat.getDrawable(context, res);

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        if (!(drawable instanceof VectorDrawable)) {
            throw new IllegalArgumentException("unsupported drawable type");
        }

        return vectorToBitmap((VectorDrawable) drawable);
    }

    /**
     * Draws the vector onto a new ARGB_8888 bitmap of its intrinsic width and height. Bounds are
     * set to the whole canvas because a drawable draws only inside its bounds.
     */
    @TargetApi(21)
    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    @SuppressLint("StaticFieldLeak")
    private void applyEffect(final int effectIndex) {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog progressDialog;

            @Override
            protected Bitmap doInBackground(Void... voids) {
                // Copies the photo as mutable ARGB_8888 so the filter works on a copy, while
                // photo1Bitmap and photo2Bitmap keep the unfiltered pixels.
                if (selectBg1Button.getVisibility() == View.VISIBLE)
                    editedBitmap = photo1Bitmap.copy(Bitmap.Config.ARGB_8888, true);
                else editedBitmap = photo2Bitmap.copy(Bitmap.Config.ARGB_8888, true);
                // The filter source is taken from photoItems1 at the tapped position, for either
                // slot.
                PhotoSource photoSource = photoItems1.get(effectIndex).source;
                return photoSource.apply(editedBitmap);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // The dialog exists because onPreExecute runs on the UI thread before the
                // background work starts.
                progressDialog.dismiss();

                // The slot is chosen again from the selector visibility, on the UI thread, to
                // decide which view receives the filtered bitmap.
                if (selectBg1Button.getVisibility() == View.VISIBLE) {
                    bgView1.setImageBitmap(bitmap);
                } else
                    bgView2.setImageBitmap(bitmap);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Applying");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * Reuses the text entry panel to edit an existing sticker. It fills the field with the
     * sticker's current text, puts the cursor at the end and forces the soft keyboard open. The
     * three panel buttons get new listeners on each call, which replace those set by
     * showAddTextPanel. The buttons therefore act on this sticker until the panel is opened again.
     */
    private void showEditTextPanel(final TextStickerView textStickerView) {
        textStickerLayout.setVisibility(View.VISIBLE);
        final TextView panelTitle = findViewById(R.id.txtTitleText);
        final ImageView closeButton = findViewById(R.id.imgCloseAddText);
        final EditText editText = findViewById(R.id.edtData);
        final TextView clearButton = findViewById(R.id.imgClear);
        final TextView editButton = findViewById(R.id.imgAdd);

        panelTitle.setText("Edit Text");
        editButton.setText("Edit");

        editText.setError(null);
        // Fills in the current text and places the cursor after its last character. For "Hello"
        // the selection is set to position 5.
        editText.setText(textStickerView.textView.getText().toString());
        editText.setSelection(textStickerView.textView.getText().toString().length());
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly. The listener below
        // hides it before closing the panel.
        imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear empties the field and keeps the panel open. Edit with empty or
                // whitespace-only text shows an error and keeps the panel open; otherwise it
                // writes the text to the sticker. Edit and close then continue to hide the
                // keyboard and the panel, and any other view id returns without change.
                if (view.getId() == clearButton.getId()) {
                    editText.setText("");
                    return;
                }
                if (view.getId() == editButton.getId()) {
                    if (editText.getText().toString().trim().equals("")) {
                        editText.setError("Please enter text");
                        editText.requestFocus();
                        return;
                    }
                    textStickerView.setText(editText.getText().toString());
                    editText.setText("");
                } else if (view.getId() != closeButton.getId()) {
                    return;
                }

                // Reached only after a successful edit or from close. It hides the keyboard for
                // whichever view has focus, if any.
                View focus = ((Activity) context).getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }

                textStickerLayout.setVisibility(View.GONE);
            }
        };

        closeButton.setOnClickListener(listener);
        clearButton.setOnClickListener(listener);
        editButton.setOnClickListener(listener);
    }

    /**
     * Binds every view, attaches the listeners and then starts loading. The canvas is sized to a
     * square of the screen width before the photos and frame are placed, because loadFrame scales
     * against screenWidth and screenHeight.
     */
    private void initViews() {
        context = this;

        closeButton = findViewById(R.id.imgClose);
        finishButton = findViewById(R.id.imgFinish);

        editorLayout = findViewById(R.id.flEditor);
        bgLayout1 = findViewById(R.id.flBg1);
        bgLayout2 = findViewById(R.id.flBg2);

        selectBg1Button = findViewById(R.id.imgBgSelect1);
        selectBg2Button = findViewById(R.id.imgBgSelect2);

        bgView1 = findViewById(R.id.imgBg1);
        bgView2 = findViewById(R.id.imgBg2);

        frameImage = findViewById(R.id.imgFrame);
        stickerView = findViewById(R.id.stickerView);

        selectFrameButton = findViewById(R.id.imgSelectFrame);
        addTextButton = findViewById(R.id.imgAddText);
        stickerButton = findViewById(R.id.imgSticker);
        effectButton = findViewById(R.id.imgEffect);
        changePhotoButton = findViewById(R.id.imgChangePhoto);

        frameListLayout = findViewById(R.id.llFrame);
        frameRecycler = findViewById(R.id.rvFrame);

        addTextLayout = findViewById(R.id.llAddText);
        fontRecycler = findViewById(R.id.rvTextFont);
        colorRecycler = findViewById(R.id.rvTextColor);

        stickerListLayout = findViewById(R.id.llSticker);
        stickerRecycler = findViewById(R.id.rvSticker);

        effectListLayout = findViewById(R.id.llEffect);
        effectRecycler = findViewById(R.id.rvEffect);

        textStickerLayout = findViewById(R.id.llTextSticker);

        // Each button gets its own listener instance, but they all run the same handler, which
        // branches on the clicked view's id.
        closeButton.setOnClickListener(createMainClickListener());
        finishButton.setOnClickListener(createMainClickListener());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        // The height copies the width, so the editor becomes a square.
        screenHeight = screenWidth;

        // Forces the canvas to the square size. A 1080-pixel-wide screen gives a 1080 by 1080
        // editor.
        editorLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));

        // A touch on bgView1 or bgView2 toggles that slot's selection. A touch on frameImage only
        // deselects stickers and commits text; it selects no slot.
        bgView1.setOnTouchListener(createTouchListener());
        bgView2.setOnTouchListener(createTouchListener());
        frameImage.setOnTouchListener(createTouchListener());

        selectFrameButton.setOnClickListener(createMainClickListener());
        addTextButton.setOnClickListener(createMainClickListener());
        stickerButton.setOnClickListener(createMainClickListener());
        effectButton.setOnClickListener(createMainClickListener());
        changePhotoButton.setOnClickListener(createMainClickListener());

        loadPhotos();
        setupTextAndStickers();
        setupFrameList();
        setupStickerList();
        // loadPhotos and buildEffectLists both run as AsyncTasks started with execute(), which
        // runs tasks one after another on a single background thread. buildEffectLists therefore
        // reads photo1Bitmap and photo2Bitmap only after loadPhotos has decoded them.
        buildEffectLists();
    }

    /**
     * Decodes the two image paths passed in the launching intent, then starts loadFrame from
     * onPostExecute. Any exception is caught and the task returns false, including a missing extra
     * or fewer than two paths. onPostExecute calls loadFrame whatever the result is.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadPhotos() {
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog = null;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The first path fills slot one and the second fills slot two.
                    ArrayList<String> paths = getIntent().getStringArrayListExtra("img");
                    File file1, file2;
                    file1 = new File(paths.get(0));
                    file2 = new File(paths.get(1));

                    // Both photos are sampled against screenWidth by screenHeight. Effects and
                    // frame changes start from these bitmaps.
                    photo1Bitmap = AppHelper.decodeSampledBitmap(file1, screenWidth, screenHeight);
                    photo2Bitmap = AppHelper.decodeSampledBitmap(file2, screenWidth, screenHeight);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // loadFrame starts only after decoding ends, because it puts photo1Bitmap and
                // photo2Bitmap into the slots.
                progressDialog.dismiss();
                loadFrame();
            }

            @Override
            protected void onPreExecute() {
                // The dialog is created and shown only while the activity is not finishing.
                if (!((Activity) context).isFinishing()) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        }.execute();
    }

    /**
     * Sets up the text tools and the sticker canvas. It collects the font files, fills the color
     * palette and builds the close, rotate and resize handles for stickerView. textStyles starts
     * empty and gains one entry for each text sticker added in showAddTextPanel.
     */
    private void setupTextAndStickers() {
        textStyles = new ArrayList<>();

        fontPaths = new ArrayList<>();
        // Every entry in the font folder is taken as a font, with no extension check. The listing
        // order decides which font is position 0, the default for new text.
        File fontFile = new File(AppHelper.dataFolder + "/font");
        if (fontFile.exists()) {
            for (String fontName : fontFile.list()) {
                fontPaths.add(new File(fontFile.getPath() + "/" + fontName).getAbsolutePath());
            }
        }

        // Horizontal lists. Their binding reads textStyles at currentTextSticker's id, so
        // currentTextSticker must be set before the style panel becomes visible.
        fontRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new TextFontAdapter();
        fontRecycler.setAdapter(fontAdapter);

        // Palette order matters. Position 0 is the color index recorded for each new text sticker,
        // and showAddTextPanel also sets Color.WHITE on the sticker directly.
        textColors = new ArrayList<>();
        textColors.add(getResources().getColor(R.color.white));
        textColors.add(getResources().getColor(R.color.black));
        textColors.add(getResources().getColor(R.color.orange));
        textColors.add(getResources().getColor(R.color.green));
        textColors.add(getResources().getColor(R.color.purple));
        textColors.add(getResources().getColor(R.color.red));
        textColors.add(getResources().getColor(R.color.pink));
        textColors.add(getResources().getColor(R.color.blue));
        textColors.add(getResources().getColor(R.color.yelloe));
        textColors.add(getResources().getColor(R.color.DeepPink));
        textColors.add(getResources().getColor(R.color.SandyBrown));
        textColors.add(getResources().getColor(R.color.DarkSalmon));
        textColors.add(getResources().getColor(R.color.PowderBlue));
        textColors.add(getResources().getColor(R.color.GreenYellow));
        textColors.add(getResources().getColor(R.color.Brown));
        textColors.add(getResources().getColor(R.color.Indigo));
        textColors.add(getResources().getColor(R.color.Navy));
        textColors.add(getResources().getColor(R.color.Olive));
        textColors.add(getResources().getColor(R.color.DarkGreen));
        textColors.add(getResources().getColor(R.color.Maroon));
        textColors.add(getResources().getColor(R.color.PaleTurquoise));
        textColors.add(getResources().getColor(R.color.DarkGoldenrod));
        textColors.add(getResources().getColor(R.color.Silver));

        colorRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorAdapter = new TextColorAdapter();
        colorRecycler.setAdapter(colorAdapter);


        stickerView.setBackgroundColor(Color.WHITE);
        stickerView.setLocked(false);
        stickerView.setConstrained(true);

        Bitmap bitmap = loadDrawableBitmap(context, R.drawable.ic_sticker_close);
        // Handles are 30 dp square. A density of 2.625 gives 78 px.
        Drawable closeDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (AppHelper.getDensity(context) * 30), (int) (AppHelper.getDensity(context) * 30), true));
        // Close uses DeleteIconEvent and resize uses ResizeIconEvent. Rotate gets the listener
        // defined below.
        closeIcon = new StickerIcon(closeDrawable, 0);
        closeIcon.setIconEvent(new DeleteIconEvent());

        bitmap = loadDrawableBitmap(context, R.drawable.ic_sticker_rotate);
        Drawable rotateDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (AppHelper.getDensity(context) * 30), (int) (AppHelper.getDensity(context) * 30), true));
        rotateIcon = new StickerIcon(rotateDrawable, 1);
        // Rotation follows the finger on each move event. When the finger lifts, the operation
        // listener, if one is set, receives onStickerTouchUp for the current sticker.
        rotateIcon.setIconEvent(new IconTouchListener() {
            @Override
            public void onActionDown(StickerView stickerView, MotionEvent event) {

            }

            @Override
            public void onActionMove(StickerView stickerView, MotionEvent event) {
                stickerView.rotateCurrent(event);
            }

            @Override
            public void onActionUp(StickerView stickerView, MotionEvent event) {
                if (stickerView.getOnStickerOperationListener() != null) {
                    stickerView.getOnStickerOperationListener().onStickerTouchUp(stickerView.getCurrentSticker());
                }
            }
        });

        bitmap = loadDrawableBitmap(context, R.drawable.ic_sticker_resize);
        Drawable resizeDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (AppHelper.getDensity(context) * 30), (int) (AppHelper.getDensity(context) * 30), true));
        resizeIcon = new StickerIcon(resizeDrawable, 3);
        resizeIcon.setIconEvent(new ResizeIconEvent());

        // The same three handles are set again after each sticker add and delete elsewhere in this
        // class.
        stickerView.setOnStickerOperationListener(createStickerListener());
        stickerView.setIcons(Arrays.asList(closeIcon, resizeIcon, rotateIcon));
    }

    /**
     * Only deletion is handled here. Every other callback is empty.
     */
    private StickerView.StickerListener createStickerListener() {
        return new StickerView.StickerListener() {
            @Override
            public void onStickerAdded(Sticker sticker) {
            }

            @Override
            public void onStickerClicked(Sticker sticker) {

            }

            // After a delete, the view is refreshed and the handle list is set again. Text
            // stickers are then committed, which also hides the text style panel.
            @Override
            public void onStickerDeleted(Sticker sticker) {
                stickerView.refresh();
                stickerView.setIcons(Arrays.asList(closeIcon, resizeIcon, rotateIcon));
                commitTextStickers();
            }

            @Override
            public void onStickerDragged(Sticker sticker) {
            }

            @Override
            public void onStickerTouchUp(Sticker sticker) {
            }

            @Override
            public void onStickerDoubleTapped(Sticker sticker) {
            }

            @Override
            public void onStickerLocked(Sticker sticker) {

            }
        };
    }

    @SuppressLint("StaticFieldLeak")
    private void loadFrame() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            Bitmap maskBitmap1, maskBitmap2;
            int frameIndex;

            @Override
            protected Void doInBackground(Void... voids) {

                // The folder index comes from frameIndex, which is fixed in onPreExecute. Each
                // task therefore decodes all three files from the same frame.
                frameBitmap = BitmapFactory.decodeFile(AppHelper.dataFolder + "/frame/" + frameIndex + "/pimg.png");
                // Stretched to exactly screenWidth by screenHeight, whatever the image's own size.
                frameBitmap = Bitmap.createScaledBitmap(frameBitmap, screenWidth, screenHeight, false);

                maskBitmap1 = BitmapFactory.decodeFile(AppHelper.dataFolder + "/frame/" + frameIndex + "/s1.png");
                // Masks keep their size relative to the 710 grid. On a 1080-pixel canvas, a 400 by
                // 600 mask becomes 1080*400/710 = 608 by 1080*600/710 = 912 pixels, with each
                // result truncated by integer division.
                maskBitmap1 = Bitmap.createScaledBitmap(maskBitmap1, screenWidth * maskBitmap1.getWidth() / baseWidth, screenHeight * maskBitmap1.getHeight() / baseHeight, false);

                maskBitmap2 = BitmapFactory.decodeFile(AppHelper.dataFolder + "/frame/" + frameIndex + "/s2.png");
                maskBitmap2 = Bitmap.createScaledBitmap(maskBitmap2, screenWidth * maskBitmap2.getWidth() / baseWidth, screenHeight * maskBitmap2.getHeight() / baseHeight, false);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                PositionTable positionTable = new PositionTable();
                // Slot points for this frame on the 710 grid, looked up by frameIndex. Key 0 is
                // slot one and key 1 is slot two.
                HashMap<Integer, Point> pointTable = positionTable.positions.get(frameIndex);
                Point p1 = pointTable.get(0);

                // Each slot container takes its mask's scaled size, so the photo area matches the
                // mask.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maskBitmap1.getWidth(), maskBitmap1.getHeight());
                // Margins scale the same way as the masks. x = 100 on the grid becomes
                // 100*1080/710 = 152 pixels on a 1080-pixel canvas.
                params.leftMargin = p1.x * screenWidth / baseWidth;
                params.topMargin = p1.y * screenHeight / baseHeight;
                bgLayout1.setLayoutParams(params);

                // invalidate redraws the slot with its new mask and its unfiltered photo.
                bgView1.setMask(maskBitmap1);
                bgView1.setImageBitmap(photo1Bitmap);
                bgView1.invalidate();

                Point p2 = pointTable.get(1);
                params = new FrameLayout.LayoutParams(maskBitmap2.getWidth(), maskBitmap2.getHeight());
                params.leftMargin = p2.x * screenWidth / baseWidth;
                params.topMargin = p2.y * screenHeight / baseHeight;
                bgLayout2.setLayoutParams(params);

                bgView2.setMask(maskBitmap2);
                bgView2.setImageBitmap(photo2Bitmap);
                bgView2.invalidate();
                // Both slots show their unedited photos again, so no effect is marked applied.
                effectIndex1 = effectIndex2 = -1;

                // The frame overlay is set after both slots are ready.
                frameImage.setImageBitmap(frameBitmap);

                // No slot is active after a frame change. Effect and change-photo therefore need a
                // new slot tap first.
                selectBg1Button.setVisibility(View.GONE);
                selectBg2Button.setVisibility(View.GONE);

                progressDialog.dismiss();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!((Activity) context).isFinishing()) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                // This is read on the UI thread before the background work starts.
                // AppHelper.frameNumber is one-based, so frame 1 maps to folder index 0.
                // FrameAdapter writes it back as position + 1.
                frameIndex = AppHelper.frameNumber - 1;
            }
        }.execute();
    }

    /**
     * Lists the frame thumbnails, sorted by file name and keeping only names ending in jpg or png.
     * Thumbnail row p maps to frameNumber p + 1 and folder index p. Sorting is by string, so
     * 10.png comes before 2.png.
     */
    private void setupFrameList() {
        frameThumbPaths = new ArrayList<>();
        final File folder = new File(AppHelper.dataFolder + "/frame_thumb");
        if (folder.exists()) {
            String[] files = folder.list();
            Arrays.sort(files);
            for (String filename : files) {
                File file = new File(folder.getPath() + "/" + filename);
                // A plain suffix check, case-sensitive and without a dot, so a name ending in
                // "JPG" is skipped.
                if (!file.getName().endsWith("jpg") && !file.getName().endsWith("png"))
                    continue;
                frameThumbPaths.add(file.getPath());
            }
        }

        frameRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        FrameAdapter frameAdapter = new FrameAdapter();
        frameRecycler.setAdapter(frameAdapter);
        // Scrolls to the current frame's row; frameNumber 1 is row 0.
        frameRecycler.scrollToPosition(AppHelper.frameNumber - 1);
    }

    /**
     * Uses the same suffix filter as the frame list, but the list is not sorted. Stickers appear
     * in the order File.list returns, and that order is not defined.
     */
    private void setupStickerList() {
        stickerPaths = new ArrayList<>();
        final File folder = new File(AppHelper.dataFolder + "/sticker");
        if (folder.exists()) {
            String[] files = folder.list();
            for (String filename : files) {
                File file = new File(folder.getPath() + "/" + filename);
                if (!file.getName().endsWith("jpg") && !file.getName().endsWith("png"))
                    continue;
                stickerPaths.add(file.getPath());
            }
        }

        stickerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        StickerAdapter stickerAdapter = new StickerAdapter();
        stickerRecycler.setAdapter(stickerAdapter);
    }

    @SuppressLint("StaticFieldLeak")
    private void buildEffectLists() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                Bitmap copyBitmap = photo1Bitmap.copy(Bitmap.Config.ARGB_8888, true);
                PhotoStore.clear();
                for (PhotoSource photoSource : PhotoLoader.loadSources(getApplicationContext())) {
                    PhotoItem photoItem = new PhotoItem();
                    // Every item in one pass shares the same copy of the photo. photo1Bitmap
                    // itself is not handed to the items.
                    photoItem.bitmap = copyBitmap;
                    photoItem.source = photoSource;
                    PhotoStore.add(photoItem);
                }
                photoItems1 = (ArrayList<PhotoItem>) PhotoStore.load(context);

                // The second pass repeats the first for photo two, after clearing the store again.
                copyBitmap = photo2Bitmap.copy(Bitmap.Config.ARGB_8888, true);
                PhotoStore.clear();
                for (PhotoSource photoSource : PhotoLoader.loadSources(getApplicationContext())) {
                    PhotoItem photoItem = new PhotoItem();
                    photoItem.bitmap = copyBitmap;
                    photoItem.source = photoSource;
                    PhotoStore.add(photoItem);
                }
                photoItems2 = (ArrayList<PhotoItem>) PhotoStore.load(context);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The adapter is created only once both lists exist. After a crop, this runs again
                // and replaces the adapter, so the previews use the new photo.
                effectRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                effectAdapter = new EffectAdapter();
                effectRecycler.setAdapter(effectAdapter);
            }
        }.execute();
    }

    /**
     * Handles top-bar and bottom-bar clicks by view id. Every click first deselects the current
     * sticker. Every click except the add-text button also commits text stickers, which hides
     * their controls and the text style panel.
     */
    private View.OnClickListener createMainClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerView.deselect();
                if (view.getId() != addTextButton.getId())
                    commitTextStickers();

                if (view.getId() == closeButton.getId()) {
                    onBackPressed();
                } else if (view.getId() == finishButton.getId()) {
                    // Before the capture, removes text stickers that still show the placeholder,
                    // then hides the sticker handles and text controls before saveImage captures
                    // the canvas.
                    removeEmptyTextStickers();
                    stickerView.deselect();
                    stickerView.hideHandling();
                    commitTextStickers();
                    saveImage();
                } else if (view.getId() == selectFrameButton.getId()) {
                    // A second tap closes the open frame list
                    if (selectFrameButton.getTag().toString().equals("1")) {
                        onBackPressed();
                        return;
                    }
                    // The frame list opens after closing the sticker or effect list. The text
                    // panel was already closed by commitTextStickers above.
                    if (stickerListLayout.getVisibility() == View.VISIBLE
                            || effectListLayout.getVisibility() == View.VISIBLE)
                        onBackPressed();

                    // The tag "1" marks the frame list as open, and onBackPressed sets it back to
                    // "0". The tag must hold a value before the first tap, because it is read with
                    // toString().
                    selectFrameButton.setTag("1");
                    selectFrameButton.setImageResource(R.drawable.img_frame_press);
                    frameListLayout.setVisibility(View.VISIBLE);
                } else if (view.getId() == addTextButton.getId()) {
                    if (addTextLayout.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    if (frameListLayout.getVisibility() == View.VISIBLE
                            || stickerListLayout.getVisibility() == View.VISIBLE
                            || effectListLayout.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    }

                    // Shows the text entry panel. The style panel opens only after text is added.
                    showAddTextPanel();
                } else if (view.getId() == stickerButton.getId()) {
                    if (stickerListLayout.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    if (frameListLayout.getVisibility() == View.VISIBLE
                            || effectListLayout.getVisibility() == View.VISIBLE)
                        onBackPressed();
                    stickerListLayout.setVisibility(View.VISIBLE);
                    stickerButton.setImageResource(R.drawable.img_sticker_press);
                } else if (view.getId() == effectButton.getId()) {
                    if (effectListLayout.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    if (frameListLayout.getVisibility() == View.VISIBLE
                            || stickerListLayout.getVisibility() == View.VISIBLE)
                        onBackPressed();


                    // Effects need an active slot, shown by a visible selector. When neither
                    // selector is visible, only a toast is shown.
                    if (selectBg1Button.getVisibility() == View.GONE
                            && selectBg2Button.getVisibility() == View.GONE) {
                        Toast.makeText(context, "Please select photo", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Rebinds the list so the previews and the highlight match the slot that is
                    // active now.
                    effectAdapter.notifyDataSetChanged();
                    effectListLayout.setVisibility(View.VISIBLE);
                    effectButton.setImageResource(R.drawable.img_effect_press);
                } else if (view.getId() == changePhotoButton.getId()) {
                    if (frameListLayout.getVisibility() == View.VISIBLE
                            || addTextLayout.getVisibility() == View.VISIBLE
                            || stickerListLayout.getVisibility() == View.VISIBLE
                            || effectListLayout.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    }

                    // Changing a photo also needs an active slot. The picked image replaces that
                    // slot's photo.
                    if (selectBg1Button.getVisibility() == View.GONE
                            && selectBg2Button.getVisibility() == View.GONE) {
                        Toast.makeText(context, "Please select photo", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // First step of changing a photo: pick an image with request 101.
                    // onActivityResult then sends it to cropping with request 102.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 101);
                }
            }
        };
    }

    /**
     * Handles slot selection. A tap on a slot selects it and deselects the other. A tap on the
     * slot that is already selected deselects it and closes the effect list if it is open. The
     * listener returns false in every case, so it never consumes the touch.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN is handled, so one tap toggles the selection once.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    stickerView.deselect();
                    commitTextStickers();
                } else return false;

                if (view == bgView1) {
                    selectBg2Button.setVisibility(View.GONE);
                    if (selectBg1Button.getVisibility() == View.VISIBLE) {
                        selectBg1Button.setVisibility(View.GONE);
                        if (effectListLayout.getVisibility() == View.VISIBLE)
                            onBackPressed();
                        return false;
                    } else
                        selectBg1Button.setVisibility(View.VISIBLE);
                } else if (view == bgView2) {
                    selectBg1Button.setVisibility(View.GONE);
                    if (selectBg2Button.getVisibility() == View.VISIBLE) {
                        selectBg2Button.setVisibility(View.GONE);
                        if (effectListLayout.getVisibility() == View.VISIBLE)
                            onBackPressed();
                        return false;
                    } else
                        selectBg2Button.setVisibility(View.VISIBLE);
                } else return false;

                // While the effect list is open, rebinds it so the previews and the highlight
                // switch to the newly selected slot.
                if (effectListLayout.getVisibility() == View.VISIBLE) {
                    effectAdapter.notifyDataSetChanged();
                }

                return false;
            }
        };
    }

    /**
     * Callbacks from text sticker views. A close commits all text stickers, a touch opens the
     * style panel for that sticker, and an edit request opens the entry panel in edit mode.
     */
    private TextStickerView.TextStickerListener createTextStickerListener() {
        return new TextStickerView.TextStickerListener() {
            @Override
            public void onStickerClosed(TextStickerView textStickerView) {
                commitTextStickers();
            }

            @Override
            public void onStickerTouched(TextStickerView textStickerView) {
                // Closes the frame, sticker or effect panel before the text style panel opens.
                if (frameListLayout.getVisibility() == View.VISIBLE
                        || stickerListLayout.getVisibility() == View.VISIBLE
                        || effectListLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }

                // commitTextStickers also hides addTextLayout, so it has to run before
                // addTextLayout is made visible again below.
                currentTextSticker = textStickerView;
                commitTextStickers();
                stickerView.deselect();
                fontAdapter.notifyDataSetChanged();
                // Scrolls both lists to the font and color positions stored for this sticker,
                // looked up by its view id.
                fontRecycler.scrollToPosition(textStyles.get(currentTextSticker.getId()).get("font"));
                colorAdapter.notifyDataSetChanged();
                colorRecycler.scrollToPosition(textStyles.get(currentTextSticker.getId()).get("color"));
                addTextButton.setImageResource(R.drawable.img_text_press);
                addTextLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEditClicked(TextStickerView textStickerView) {
                showEditTextPanel(textStickerView);
            }
        };
    }

    /**
     * Opens the shared text entry panel for a new sticker and sets new listeners on its three
     * buttons. Add creates a TextStickerView with the entered text, white color and the first
     * font. It adds the sticker to editorLayout and appends its style entry, then opens the style
     * panel for it.
     */
    private void showAddTextPanel() {
        textStickerLayout.setVisibility(View.VISIBLE);
        final TextView panelTitle = findViewById(R.id.txtTitleText);
        final ImageView closeButton = findViewById(R.id.imgCloseAddText);
        final EditText editText = findViewById(R.id.edtData);
        final TextView clearButton = findViewById(R.id.imgClear);
        final TextView addButton = findViewById(R.id.imgAdd);

        panelTitle.setText("Add Text");
        addButton.setText("Add");

        editText.setError(null);
        editText.setText("");
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close only hides the keyboard, then falls through to hide the panel.
                if (view.getId() == closeButton.getId()) {
                    View focus = ((Activity) context).getCurrentFocus();
                    if (focus != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                } else if (view.getId() == clearButton.getId()) {
                    editText.setText("");
                    return;
                } else if (view.getId() == addButton.getId()) {
                    // Only an empty field is rejected here; whitespace-only text is accepted,
                    // which the edit panel rejects.
                    if (TextUtils.isEmpty(editText.getText())) {
                        editText.setError("Please enter text");
                        editText.requestFocus();
                        return;
                    }
                    // A new view is created each time, with a listener from this class for touch,
                    // close and edit callbacks.
                    currentTextSticker = new TextStickerView(context, createTextStickerListener());
                    currentTextSticker.setText(editText.getText().toString());
                    currentTextSticker.setColorText(Color.WHITE);
                    // fontPaths.get(0) needs at least one font file. The style entry below records
                    // font 0 to match.
                    currentTextSticker.setTypeface(Typeface.createFromFile(fontPaths.get(0)));

                    // The id is also the index of this sticker's textStyles entry. It is set
                    // before the entry is added, so it equals the new entry's position. With two
                    // stickers already added, the new one gets id 2 and its style lands at index
                    // 2.
                    currentTextSticker.setId(textStyles.size());
                    // Added directly to editorLayout, so it is part of the saved image and is
                    // found by the child scans in commitTextStickers and removeEmptyTextStickers.
                    editorLayout.addView(currentTextSticker);

                    HashMap<String, Integer> currentTextStyle = new HashMap<>();
                    currentTextStyle.put("font", 0);
                    currentTextStyle.put("color", 0);

                    textStyles.add(currentTextStyle);

                    // Rebinds both lists and scrolls them to position 0, matching the new
                    // sticker's font 0 and color 0.
                    fontAdapter.notifyDataSetChanged();
                    colorAdapter.notifyDataSetChanged();

                    fontRecycler.scrollToPosition(0);
                    colorRecycler.scrollToPosition(0);
                    addTextButton.setImageResource(R.drawable.img_text_press);
                    addTextLayout.setVisibility(View.VISIBLE);
                    // Hides the keyboard once the sticker exists and the style panel is open.
                    View focus = ((Activity) context).getCurrentFocus();
                    if (focus != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                }

                // Close and add both end here; clear returned earlier to keep the panel open. Any
                // other view id also reaches this line and hides the panel.
                textStickerLayout.setVisibility(View.GONE);
            }
        };

        closeButton.setOnClickListener(listener);
        clearButton.setOnClickListener(listener);
        addButton.setOnClickListener(listener);
    }

    @SuppressLint("StaticFieldLeak")
    private void saveImage() {
        new AsyncTask<Void, Void, File>() {
            ProgressDialog progressDialog;
            Bitmap bitmap;

            @Override
            protected File doInBackground(Void... voids) {
                // The output folder sits at the external storage root and is named after the
                // app_name string. mkdir creates only that last level.
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name));
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // The current time in milliseconds gives each save a new file name instead of
                // overwriting an earlier one.
                String fileName = "IMG_LOVE-" + System.currentTimeMillis() + ".jpg";
                File file = new File(dir, fileName);
                try {
                    file.createNewFile();
                    // try-with-resources closes the stream even if compress throws.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                        fos.flush();
                    }

                    // Asks the media scanner to index the new JPEG. The callback is null, so the
                    // task does not wait for the scan to finish.
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                // The dialog closes in both outcomes.
                progressDialog.dismiss();

                if (file != null) {
                    Intent intent = new Intent(context, FinalViewActivity.class);
                    intent.putExtra("imagePath", file.getPath());
                    startActivity(intent);
                    // The interstitial is shown after FinalViewActivity is started and this
                    // activity is finishing. It appears only if it has loaded and is still valid.
                    EditorActivity.this.finish();
                    showInterstitialAd();
                } else {
                    Toast.makeText(context, "Try again", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();

                selectBg1Button.setVisibility(View.GONE);
                selectBg2Button.setVisibility(View.GONE);

                // Captured here on the UI thread, after the selectors are hidden. doInBackground
                // only compresses and writes this bitmap.
                bitmap = AppHelper.captureView(editorLayout);
            }
        }.execute();
    }

    /**
     * Creates an interstitial with the placement id from the Interstitial string resource and
     * starts loading it. Every listener callback is empty, so showInterstitialAd learns the load
     * state only through isAdLoaded.
     */
    void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.Interstitial));
        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);

        // Loading runs asynchronously. The ad can be shown only after it reports loaded.
        interstitialAd.loadAd();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Shows the ad only when one was created, has loaded and has not been invalidated; otherwise
     * it does nothing.
     */
    void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            if (interstitialAd.isAdInvalidated()) {
                return;
            }
            // Show the ad
            interstitialAd.show();
        }
    }

    /**
     * Removes every text sticker whose text equals the placeholder that commitTextStickers sets.
     * After each removal it calls itself to scan again from index 0, because removing a child
     * shifts the later ones down. The outer loop then continues with its old count. getChildAt
     * beyond the end returns null, which fails the instanceof check and is skipped.
     */
    public void removeEmptyTextStickers() {
        int childCount = editorLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = editorLayout.getChildAt(i);

            if (!(v instanceof TextStickerView)) {
                continue;
            }

            TextStickerView textStickerView = findViewById(v.getId());
            // Only an exact match with the placeholder is removed, so a sticker whose user text is
            // exactly that phrase is removed too.
            if (textStickerView.textView.getText().toString().equals("Double Tap To Enter Text")) {
                editorLayout.removeView(textStickerView);
                removeEmptyTextStickers();
            }

        }
    }

    /**
     * Ends text editing for all text stickers. It hides the keyboard if a view has focus and hides
     * each sticker's controls. A sticker with empty text gets the placeholder text. The text
     * button is then reset and the style panel hidden.
     */
    public void commitTextStickers() {
        int childCount = editorLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = editorLayout.getChildAt(i);

            if (!(v instanceof TextStickerView)) {
                continue;
            }
            // The keyboard check runs once for each text sticker found. With no text stickers, the
            // keyboard is left as it is.
            View focus = ((Activity) context).getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            TextStickerView textStickerView = findViewById(v.getId());
            textStickerView.hideControls();

            // An emptied sticker gets the placeholder, which removeEmptyTextStickers matches when
            // saving.
            if (textStickerView.textView.getText().toString().isEmpty()) {
                textStickerView.setText("Double Tap To Enter Text");
            }
        }

        // These lines run even when there are no text stickers, so callers also use this method
        // just to close the text style panel.
        addTextButton.setImageResource(R.drawable.img_text_unpress);
        addTextLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK is ignored, such as a cancelled pick or crop.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 101) {
            // The Uri is passed through a static field on CropImageActivity, which reads it after
            // it starts.
            CropImageActivity.imageUri = data.getData();
            startActivityForResult(new Intent(context, CropImageActivity.class), 102);
        } else if (requestCode == 102) {
            // Slot two is used whenever selector one is hidden. An active slot was required before
            // the pick started.
            if (selectBg1Button.getVisibility() == View.VISIBLE) {
                photo1Bitmap = CropImageActivity.croppedBitmap;
                bgView1.setImageBitmap(photo1Bitmap);
            } else {
                photo2Bitmap = CropImageActivity.croppedBitmap;
                bgView2.setImageBitmap(photo2Bitmap);
            }

            // Rebuilds both preview lists from the current photos.
            buildEffectLists();
        }
    }

    @Override
    public void onBackPressed() {
        if (frameListLayout.getVisibility() == View.VISIBLE) {
            selectFrameButton.setTag("0");
            selectFrameButton.setImageResource(R.drawable.img_frame_unpress);
            frameListLayout.setVisibility(View.GONE);
        } else if (stickerListLayout.getVisibility() == View.VISIBLE) {
            stickerListLayout.setVisibility(View.GONE);
            stickerButton.setImageResource(R.drawable.img_sticker_unpress);
        } else if (effectListLayout.getVisibility() == View.VISIBLE) {
            effectListLayout.setVisibility(View.GONE);
            effectButton.setImageResource(R.drawable.img_effct_unpress);
        } else if (addTextLayout.getVisibility() == View.VISIBLE) {
            // The style panel closes through commitTextStickers, which also hides the text sticker
            // controls. The return skips the exit prompt.
            commitTextStickers();
            return;
        } else if (textStickerLayout.getVisibility() == View.VISIBLE) {
            textStickerLayout.setVisibility(View.GONE);
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Are you sure to exit without save?");
            // Yes is set as the negative button and No as the positive one. Yes dismisses the
            // dialog and finishes the activity; No only closes the dialog.
            builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            builder.setPositiveButton("No", null);
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // Ad loading starts before initViews begins decoding the photos.
        loadInterstitialAd();
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Shows one preview per effect for the active slot and applies the tapped effect. The item
     * count comes from photoItems1. The bitmaps come from photoItems1 or photoItems2, depending on
     * which selector is visible.
     */
    class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectHolder> {
        int screenWidth;

        EffectAdapter() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
        }

        @Override
        public EffectHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new EffectHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_frame_2, null));
        }

        @Override
        public void onBindViewHolder(EffectHolder holder, final int position) {
            FrameLayout.LayoutParams params;
            // Previews are 80 dp square; at density 3 that is 240 pixels.
            params = new FrameLayout.LayoutParams((int) (AppHelper.getDensity(context) * 80), (int) (AppHelper.getDensity(context) * 80));
            holder.image.setLayoutParams(params);

            if (selectBg1Button.getVisibility() == View.VISIBLE) {
                // The recycler tag holds, as a string, the effect position already applied to the
                // active slot. effectIndex1 and effectIndex2 keep that position per slot, and their
                // starting value of -1 means no item is highlighted.
                effectRecycler.setTag(effectIndex1 + "");
                holder.image.setImageBitmap(photoItems1.get(position).bitmap);
            } else {
                effectRecycler.setTag(effectIndex2 + "");
                holder.image.setImageBitmap(photoItems2.get(position).bitmap);
            }

            // Parsing the tag gives back the applied position. -1 matches no row, so nothing is
            // highlighted.
            if (Integer.parseInt(effectRecycler.getTag().toString()) == position) {
                holder.border.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            } else {
                holder.border.setBackgroundColor(getResources().getColor(R.color.color_4));
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the effect that is already applied does nothing. Otherwise the
                    // slot's index is recorded before applyEffect starts, and notifyDataSetChanged
                    // moves the highlight.
                    if (Integer.parseInt(effectRecycler.getTag().toString()) == position)
                        return;

                    if (selectBg1Button.getVisibility() == View.VISIBLE) {
                        effectIndex1 = position;
                    } else
                        effectIndex2 = position;

                    applyEffect(position);

                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return photoItems1.size();
        }

        /**
         * Holds the container, border and image of the shared item layout. The effect, frame and
         * sticker adapters all inflate item_select_frame_2 and look up the same ids.
         */
        class EffectHolder extends RecyclerView.ViewHolder {
            RelativeLayout container;
            FrameLayout border;
            ImageView image;

            EffectHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.llMain);
                border = itemView.findViewById(R.id.flBorder);
                image = itemView.findViewById(R.id.imgFrame);
            }
        }
    }

    /**
     * Shows the frame thumbnails through ImageLoader and switches frames on tap. Thumbnails use
     * displayOptions: memory and disk caching, the launcher icon while loading or for an empty
     * URI, power-of-two downsampling, RGB_565 bitmaps and a 100 ms delay before each load.
     */
    class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameHolder> {
        DisplayImageOptions displayOptions;
        ImageLoader imageLoader = ImageLoader.getInstance();
        int screenWidth;

        FrameAdapter() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;

            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).showImageForEmptyUri(R.mipmap.ic_launcher).cacheOnDisk(true)
                    .showImageOnLoading(R.mipmap.ic_launcher).considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .delayBeforeLoading(100)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            // These only set the loader's defaults; thumbnails bind with displayOptions.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory()
                    .cacheOnDisc()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(400))
                    .build();
            // Configures the process-wide ImageLoader with a weak-reference memory cache and the
            // defaults above. StickerAdapter makes the same call.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .memoryCache(new WeakMemoryCache())
                    .defaultDisplayImageOptions(defaultOptions).build());
        }

        @Override
        public FrameHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new FrameHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_frame_2, null));
        }

        @Override
        public void onBindViewHolder(FrameHolder holder, final int position) {
            FrameLayout.LayoutParams params;
            params = new FrameLayout.LayoutParams((int) (AppHelper.getDensity(context) * 80), (int) (AppHelper.getDensity(context) * 80));
            holder.image.setLayoutParams(params);

            imageLoader.displayImage(Uri.parse("file://" + frameThumbPaths.get(position)).toString(), holder.image, displayOptions);

            // The highlight comes from the global one-based frameNumber, so row p is highlighted
            // when frameNumber is p + 1.
            if (AppHelper.frameNumber - 1 == position) {
                holder.border.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            } else {
                holder.border.setBackgroundColor(getResources().getColor(R.color.color_4));
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the current frame does nothing. A new frame resets both slots to
                    // their unfiltered photos, because loadFrame puts the originals back.
                    if (AppHelper.frameNumber - 1 == position)
                        return;
                    // One-based: row 0 stores frameNumber 1.
                    AppHelper.frameNumber = position + 1;

                    // loadFrame's onPreExecute reads the new frameNumber. notifyDataSetChanged
                    // moves the highlight.
                    loadFrame();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return frameThumbPaths.size();
        }

        class FrameHolder extends RecyclerView.ViewHolder {
            RelativeLayout container;
            FrameLayout border;
            ImageView image;

            FrameHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.llMain);
                border = itemView.findViewById(R.id.flBorder);
                image = itemView.findViewById(R.id.imgFrame);
            }
        }
    }

    /**
     * Lists sticker thumbnails with the same loader options and loader setup as FrameAdapter. A
     * tap decodes the sticker image and adds it to stickerView as a drawable sticker. No row is
     * highlighted.
     */
    class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {
        DisplayImageOptions displayOptions;
        ImageLoader imageLoader = ImageLoader.getInstance();
        int screenWidth;

        StickerAdapter() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;

            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).showImageForEmptyUri(R.mipmap.ic_launcher).cacheOnDisk(true)
                    .showImageOnLoading(R.mipmap.ic_launcher).considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .delayBeforeLoading(100)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory()
                    .cacheOnDisc()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(400))
                    .build();
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .memoryCache(new WeakMemoryCache())
                    .defaultDisplayImageOptions(defaultOptions).build());
        }

        @Override
        public StickerHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new StickerHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_frame_2, null));
        }

        @Override
        public void onBindViewHolder(StickerHolder holder, final int position) {
            FrameLayout.LayoutParams params;
            // Here the whole item is sized: 55 dp square with 1-pixel side margins. At density 2
            // that is 110 pixels.
            params = new FrameLayout.LayoutParams((int) (AppHelper.getDensity(context) * 55), (int) (AppHelper.getDensity(context) * 55));
            params.setMargins(1, 0, 1, 0);
            holder.container.setLayoutParams(params);

            imageLoader.displayImage(Uri.parse("file://" + stickerPaths.get(position)).toString(), holder.image, displayOptions);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Sampled against 150 by 150 pixels whatever the source size. If decoding
                        // throws, no sticker is added and only the stack trace is printed.
                        Bitmap bitmap = AppHelper.decodeSampledBitmap(new File(stickerPaths.get(position)), 150, 150);

                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        DrawableSticker drawableSticker = new DrawableSticker(drawable);
                        // Adding, refreshing and setting the handles again follows the same
                        // sequence used after a deletion in createStickerListener.
                        stickerView.addSticker(drawableSticker);
                        stickerView.refresh();
                        stickerView.setIcons(Arrays.asList(closeIcon, resizeIcon, rotateIcon));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }

        class StickerHolder extends RecyclerView.ViewHolder {
            RelativeLayout container;
            FrameLayout border;
            ImageView image;

            StickerHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.llMain);
                border = itemView.findViewById(R.id.flBorder);
                image = itemView.findViewById(R.id.imgFrame);
            }
        }
    }

    /**
     * Color palette for the current text sticker. Each row shows one color, the row stored under
     * "color" in the sticker's textStyles entry is highlighted, and a tap applies the color and
     * stores its position.
     */
    class TextColorAdapter extends RecyclerView.Adapter<TextColorAdapter.ColorHolder> {

        @Override
        public ColorHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ColorHolder(LayoutInflater.from(context).inflate(R.layout.item_select_text_color, null));
        }

        @Override
        public void onBindViewHolder(ColorHolder colorHolder, final int position) {
            colorHolder.colorView.setBackgroundColor(textColors.get(position));

            // The map is fetched when the row binds and captured by the click listener. The
            // listener therefore updates the entry of the sticker that was current at bind time.
            final HashMap<String, Integer> style = textStyles.get(currentTextSticker.getId());

            // Comparing an Integer with an int unboxes the Integer, so this compares values.
            if (style.get("color") == position) {
                colorHolder.container.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            } else {
                colorHolder.container.setBackgroundColor(getResources().getColor(R.color.color_4));
            }

            colorHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (style.get("color") == position)
                        return;

                    // Applies the color to the sticker, then records its position so the highlight
                    // and a later reopening of the panel scroll to it.
                    currentTextSticker.setColorText(textColors.get(position).intValue());
                    style.put("color", position);
                    // Writes back the same map object that was already in the list; the put above
                    // has changed it.
                    textStyles.set(currentTextSticker.getId(), style);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return textColors.size();
        }


        public class ColorHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            View colorView;

            public ColorHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.llMain);
                colorView = itemView.findViewById(R.id.viewColor);
            }
        }
    }

    /**
     * Font list for the current text sticker. Each row's label is drawn in the font at that
     * position, the stored "font" row is highlighted, and a tap applies the font and stores its
     * position.
     */
    class TextFontAdapter extends RecyclerView.Adapter<TextFontAdapter.FontHolder> {

        @Override
        public FontHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new FontHolder(LayoutInflater.from(context).inflate(R.layout.item_select_text_font, null));
        }

        @Override
        public void onBindViewHolder(FontHolder fontHolder, final int position) {
            // A Typeface is created from the font file on every bind.
            fontHolder.fontLabel.setTypeface(Typeface.createFromFile(fontPaths.get(position)));

            // As in the color adapter, the entry is taken at bind time from currentTextSticker's
            // id.
            final HashMap<String, Integer> style = textStyles.get(currentTextSticker.getId());

            if (style.get("font") == position) {
                fontHolder.container.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            } else {
                fontHolder.container.setBackgroundColor(getResources().getColor(R.color.color_4));
            }

            fontHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Comparing an Integer with an int unboxes the Integer, so an already chosen
                    // font is skipped.
                    if (style.get("font") == position)
                        return;
                    currentTextSticker.setTypeface(Typeface.createFromFile(fontPaths.get(position)));

                    style.put("font", position);
                    textStyles.set(currentTextSticker.getId(), style);

                    // The recycler tag records the chosen position as a string. The highlight here
                    // is read from textStyles instead.
                    fontRecycler.setTag(position + "");
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return fontPaths.size();
        }

        public class FontHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            TextView fontLabel;

            public FontHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.llMain);
                fontLabel = itemView.findViewById(R.id.txtFont);
            }
        }
    }
}
