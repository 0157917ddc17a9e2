/*
 * Lets the user lay a downloaded overlay picture over a photo, optionally restyle the photo with a
 * filter, then save the composed square as a PNG and share it. onCreate sizes every control from
 * app.screenWidth and app.screenHeight, fills one thumbnail strip per category through
 * loadThumbnails, and places app.image in the PhotoSortrView. Category buttons go through
 * selectCategory and thumbnail taps through per-category listeners; overlay categories end in
 * showEffect, which loads into selectedFrame, caches currentBitmap and tints it with
 * colorFilterValue unless the overlay is a flare. Effect taps run ApplyEffectTask on
 * originalBitmap, and Save runs SaveImageTask, whose saved path feeds showSaveDialog.
 */
package com.lab.PhotoLabEffects;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ads.BannerAdListener;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import touchview.PhotoSortrView;

/**
 * Handles taps on every fixed button itself; thumbnail images use the separate listener fields
 * further down. Its two AsyncTask subclasses read and write fields of this activity from their
 * background threads, so those fields are shared between threads.
 */
public class MainActivity extends Activity implements View.OnClickListener
{
    /**
     * Source of screenWidth, screenHeight, image, imageUrlTemplate and the adCounter and
     * adInterval pair that this activity reads.
     */
    SS app = SS.getInstance();
    LinearLayout mainLayout;
    FrameLayout adBar;
    ImageView backButton;
    ImageView saveButton;
    FrameLayout photoFrame;
    ImageView selectedFrame;
    LinearLayout bottomLayout;
    HorizontalScrollView horizontalScroll;
    LinearLayout threedLayout;
    LinearLayout branchLayout;
    LinearLayout smokeLayout;
    LinearLayout maskLayout;
    LinearLayout pixelLayout;
    LinearLayout shapeLayout;
    LinearLayout flareLayout;
    LinearLayout effectLayout;
    /**
     * Per-category parallel arrays: at index i, Frames holds the thumbnail's container, Images the
     * picture that receives taps, and Selects the view whose background marks the current choice.
     * Each length sets how many thumbnails the category gets and how many file names thumbnailUrl
     * builds for it, so 19 here gives files numbered 1 to 19.
     */
    FrameLayout[] threedFrames = new FrameLayout[19];
    ImageView[] threedImages = new ImageView[19];
    ImageView[] threedSelects = new ImageView[19];
    FrameLayout[] branchFrames = new FrameLayout[10];
    ImageView[] branchImages = new ImageView[10];
    ImageView[] branchSelects = new ImageView[10];
    FrameLayout[] smokeFrames = new FrameLayout[5];
    ImageView[] smokeImages = new ImageView[5];
    ImageView[] smokeSelects = new ImageView[5];
    FrameLayout[] pixelFrames = new FrameLayout[25];
    ImageView[] pixelImages = new ImageView[25];
    ImageView[] pixelSelects = new ImageView[25];
    FrameLayout[] shapeFrames = new FrameLayout[15];
    ImageView[] shapeImages = new ImageView[15];
    ImageView[] shapeSelects = new ImageView[15];
    FrameLayout[] maskFrames = new FrameLayout[12];
    ImageView[] maskImages = new ImageView[12];
    ImageView[] maskSelects = new ImageView[12];
    /**
     * At 62 entries flare is the longest category, so it sets how many passes loadThumbnails
     * makes.
     */
    FrameLayout[] flareFrames = new FrameLayout[62];
    ImageView[] flareImages = new ImageView[62];
    ImageView[] flareSelects = new ImageView[62];
    /**
     * Effect thumbnails have no overlay file behind them; a tap runs a filter on the photo
     * instead, and index 0 stands for the untouched photo.
     */
    FrameLayout[] effectFrames = new FrameLayout[20];
    ImageView[] effectImages = new ImageView[20];
    ImageView[] effectSelects = new ImageView[20];
    LinearLayout buttonsLayout;
    Button threedButton;
    Button branchButton;
    Button cloudButton;
    Button pixelButton;
    Button maskButton;
    Button shapeButton;
    Button flareButton;
    Button effectButton;
    LinearLayout alphaLayout;
    LinearLayout twoButtonLayout;
    SeekBar seekBar;
    Button colorButton;
    Button alphaButton;
    Button rotateButton;
    Button flipButton;
    Button flipButton1;
    TextView internetText;
    ProgressBar progressBar;
    Animation slideAnimation;
    PhotoSortrView photoSortrView;
    /**
     * Category keys: selectCategory and highlightThumb branch on them, and thumbnailUrl turns a
     * key plus an index into an overlay file name, so branchKey with index 2 gives b3.png.
     */
    private final String threedKey = "threed";
    private final String pixelKey = "p";
    private final String shapeKey = "shape";
    private final String flareKey = "flare";
    private final String effectKey = "effect";
    private final String branchKey = "b";
    private final String smokeKey = "c";
    private final String maskKey = "m";
    /**
     * Thumbnail prefixes are used only by loadThumbnails, so a thumbnail and its full overlay
     * differ only by prefix, as thumb_threed1.png against threed1.png. The effect prefix equals
     * effectKey because effects load no overlay.
     */
    private final String threedThumbPrefix = "thumb_threed";
    private final String pixelThumbPrefix = "thumb_p";
    private final String shapeThumbPrefix = "thumb_shape";
    private final String flareThumbPrefix = "flare_thumb_";
    private final String effectThumbPrefix = "effect";
    private final String branchThumbPrefix = "thumb_b";
    private final String smokeThumbPrefix = "thumb_c";
    private final String maskThumbPrefix = "thumb_m";
    /**
     * Filter chosen by the last effect thumbnail tap; it is written just before each
     * ApplyEffectTask starts and read on that task's background thread.
     */
    int effectIndex = 0;
    /**
     * A fully transparent tint leaves the overlay unchanged. Non-flare
     * overlays start untinted.
     */
    int colorFilterValue = Color.TRANSPARENT;

    /**
     * Order matters here: views are looked up before they are sized, loadingHelper exists before
     * any task can show it, and loadThumbnails fills the strips before selectCategory highlights
     * their first entries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sss);
        // Keeps the display awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app.showAd(getApplicationContext(), true);
        loadingHelper = new LoadingHelper(this);
        mainLayout = (LinearLayout) findViewById(R.id.main_linear);
        backButton = (ImageView) findViewById(R.id.back_btn);
        saveButton = (ImageView) findViewById(R.id.save_btn);
        photoFrame = (FrameLayout) findViewById(R.id.photo_frame);
        horizontalScroll = (HorizontalScrollView) findViewById(R.id.horizontalview);
        threedLayout = (LinearLayout) findViewById(R.id.linear_scroll_threed);
        branchLayout = (LinearLayout) findViewById(R.id.linear_scroll_branch);
        smokeLayout = (LinearLayout) findViewById(R.id.linear_scroll_smoke);
        maskLayout = (LinearLayout) findViewById(R.id.linear_scroll_mask);
        pixelLayout = (LinearLayout) findViewById(R.id.linear_scroll_pixel);
        shapeLayout = (LinearLayout) findViewById(R.id.linear_scroll_shape);
        flareLayout = (LinearLayout) findViewById(R.id.linear_scroll_flare);
        effectLayout = (LinearLayout) findViewById(R.id.linear_scroll_effect);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_linear);
        adBar = (FrameLayout) findViewById(R.id.adbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        buttonsLayout = (LinearLayout) findViewById(R.id.linear_buttons);
        threedButton = (Button) findViewById(R.id.threed_btn);
        branchButton = (Button) findViewById(R.id.branch_btn);
        cloudButton = (Button) findViewById(R.id.cloud_btn);
        pixelButton = (Button) findViewById(R.id.pixel_btn);
        maskButton = (Button) findViewById(R.id.mask_btn);
        shapeButton = (Button) findViewById(R.id.shape_btn);
        flareButton = (Button) findViewById(R.id.flare_btn);
        effectButton = (Button) findViewById(R.id.effect_btn);
        internetText = (TextView) findViewById(R.id.internet);
        internetText.setVisibility(View.GONE);
        slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_toptobottom);
        selectedFrame = (ImageView) findViewById(R.id.selected_frame);
        photoSortrView = (PhotoSortrView) findViewById(R.id.photoSortrView1);
        alphaLayout = (LinearLayout) findViewById(R.id.alpha_linear);
        twoButtonLayout = (LinearLayout) findViewById(R.id.two_button_linear);
        seekBar = (SeekBar) findViewById(R.id.seekBarBottom);
        colorButton = (Button) findViewById(R.id.color_btn);
        alphaButton = (Button) findViewById(R.id.alpha_btn);
        rotateButton = (Button) findViewById(R.id.rotate_btn);
        flipButton = (Button) findViewById(R.id.flip_btn);
        flipButton1 = (Button) findViewById(R.id.flip_btn1);
        // Overlay opacity starts at 60 percent, matching the seek bar's 60 out of 100.
        seekBar.setMax(100);
        seekBar.setProgress(60);
        com.nineoldandroids.view.ViewHelper.setAlpha(selectedFrame, 0.6f);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Maps progress 0 to 100 onto alpha 0 to 1, so 35 gives 0.35; only the overlay
                // view fades, not the photo below it.
                float alpha_value = progress / 100.0f;
                com.nineoldandroids.view.ViewHelper.setAlpha(selectedFrame, alpha_value);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Sizes scale from a 720 by 1280 reference screen: heights use screenHeight/1280 and
        // widths screenWidth/720, with integer division. A 1920-pixel-tall screen gives this strip
        // 120*1920/1280 = 180 pixels.
        int main_linear_height = (120 * this.app.screenHeight) / 1280;
        LinearLayout.LayoutParams options_linear_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, main_linear_height);
        options_linear_param.topMargin = (10 * this.app.screenHeight) / 1280;
        options_linear_param.bottomMargin = (10 * this.app.screenHeight) / 1280;
        horizontalScroll.setLayoutParams(options_linear_param);
        int size = (80 * app.screenHeight) / 1280;
        FrameLayout.LayoutParams backbuttonParams = new FrameLayout.LayoutParams(size, size, Gravity.LEFT | Gravity.TOP);
        backbuttonParams.leftMargin = backbuttonParams.topMargin = (10 * this.app.screenHeight) / 1280;
        backButton.setLayoutParams(backbuttonParams);
        FrameLayout.LayoutParams savebuttonParams = new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.TOP);
        savebuttonParams.rightMargin = savebuttonParams.topMargin = (10 * this.app.screenHeight) / 1280;
        saveButton.setLayoutParams(savebuttonParams);
        // The spinner is a square of 120 per 720 of the width, 180 pixels on a 1080-wide screen,
        // centered over the photo frame.
        int progress_size = (120 * app.screenWidth) / 720;
        FrameLayout.LayoutParams progress_param = new FrameLayout.LayoutParams(progress_size, progress_size, Gravity.CENTER);
        progressBar.setLayoutParams(progress_param);
        // The photo frame is a square almost as wide as the screen, 710*1080/720 = 1065 pixels per
        // side at width 1080; SaveImageTask captures exactly this view.
        int photo_framesize = (710 * app.screenWidth) / 720;
        FrameLayout.LayoutParams photoParam = new FrameLayout.LayoutParams(photo_framesize, photo_framesize, Gravity.CENTER_HORIZONTAL);
        photoParam.topMargin = (10 * this.app.screenHeight) / 1280;
        photoFrame.setLayoutParams(photoParam);
        int bottom_linear_height = (100 * this.app.screenHeight) / 1280;
        LinearLayout.LayoutParams bottom_linear_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, bottom_linear_height);
        buttonsLayout.setLayoutParams(bottom_linear_param);
        // All eight category buttons share one params object, each a square an eighth of the
        // screen width, so together they span the row.
        int button_size = this.app.screenWidth / 8;
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(button_size, button_size);
        threedButton.setLayoutParams(buttonParam);
        branchButton.setLayoutParams(buttonParam);
        cloudButton.setLayoutParams(buttonParam);
        maskButton.setLayoutParams(buttonParam);
        pixelButton.setLayoutParams(buttonParam);
        shapeButton.setLayoutParams(buttonParam);
        flareButton.setLayoutParams(buttonParam);
        effectButton.setLayoutParams(buttonParam);
        int allbutton_width = (710 * app.screenWidth) / 720;
        LinearLayout.LayoutParams alphabuttonParam = new LinearLayout.LayoutParams(allbutton_width, LinearLayout.LayoutParams.WRAP_CONTENT);
        alphaLayout.setLayoutParams(alphabuttonParam);
        // The color, rotate and flip row is 80 per 1280 of the screen height, and its buttons
        // split the width by their equal weights.
        int all_button_height = (80 * app.screenHeight) / 1280;
        LinearLayout.LayoutParams twoButtonParam = new LinearLayout.LayoutParams(allbutton_width, all_button_height);
        twoButtonLayout.setLayoutParams(twoButtonParam);
        LinearLayout.LayoutParams seekbarParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        seekBar.setLayoutParams(seekbarParam);
        seekBar.setPadding((30 * app.screenWidth) / 720, (10 * app.screenHeight) / 1280, (30 * app.screenWidth) / 720, (10 * app.screenHeight) / 1280);
        LinearLayout.LayoutParams colorbuttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        colorbuttonParam.topMargin = (10 * app.screenHeight) / 1280;
        colorbuttonParam.rightMargin = (10 * app.screenWidth) / 720;
        colorButton.setLayoutParams(colorbuttonParam);
        rotateButton.setLayoutParams(colorbuttonParam);
        flipButton.setLayoutParams(colorbuttonParam);
        LinearLayout.LayoutParams fliphorizotalParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        fliphorizotalParam.topMargin = (10 * app.screenHeight) / 1280;
        flipButton1.setLayoutParams(fliphorizotalParam);
        // The alpha label keeps a fixed width of 120 per 720 of the screen, and the seek bar's
        // weight of 1 lets it take the rest of the row.
        int alpha_button_width = (120 * app.screenWidth) / 720;
        LinearLayout.LayoutParams alpha_buttonparam = new LinearLayout.LayoutParams(alpha_button_width, LinearLayout.LayoutParams.MATCH_PARENT);
        alphaButton.setLayoutParams(alpha_buttonparam);
        // The offline notice sits at the top with the banner's height, 70 per 1280 of the screen
        // height.
        int adbar_size = (70 * app.screenHeight) / 1280;
        FrameLayout.LayoutParams adbar_Param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, adbar_size, Gravity.TOP);
        internetText.setLayoutParams(adbar_Param);
        internetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * app.screenWidth) / 720);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        threedButton.setOnClickListener(this);
        branchButton.setOnClickListener(this);
        cloudButton.setOnClickListener(this);
        maskButton.setOnClickListener(this);
        pixelButton.setOnClickListener(this);
        shapeButton.setOnClickListener(this);
        flareButton.setOnClickListener(this);
        effectButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        flipButton1.setOnClickListener(this);
        colorButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * app.screenWidth) / 720);
        alphaButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * app.screenWidth) / 720);
        rotateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * app.screenWidth) / 720);
        flipButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * app.screenWidth) / 720);
        flipButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * app.screenWidth) / 720);
        progressBar.setVisibility(View.GONE);
        // Runs before the network check below, so every strip holds its items when selectCategory
        // highlights entry 0.
        loadThumbnails();

        try
        {
            // Kept apart so effect index 0 can restore it and ApplyEffectTask always filters the
            // first photo, never an earlier filtered result. A failure here only prints a trace
            // and the screen opens without a photo.
            originalBitmap = app.image;
            photoSortrView.addImage(this, originalBitmap);
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        // Offline start: the notice shows, Save hides, and the 3D strip is left visible with its
        // button marked, but no overlay is loaded. An online start goes through selectCategory,
        // which downloads the first 3D overlay.
        if (!SS.isNetworkAvailable(getApplicationContext()))
        {
            internetText.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            // Only the 3D strip stays visible, matching the one button given its default drawable
            // below.
            threedLayout.setVisibility(View.VISIBLE);
            branchLayout.setVisibility(View.GONE);
            maskLayout.setVisibility(View.GONE);
            smokeLayout.setVisibility(View.GONE);
            pixelLayout.setVisibility(View.GONE);
            shapeLayout.setVisibility(View.GONE);
            flareLayout.setVisibility(View.GONE);
            effectLayout.setVisibility(View.GONE);
            threedButton.setBackgroundResource(R.drawable.threed_default);
            pixelButton.setBackgroundResource(R.drawable.pixel_selected);
            shapeButton.setBackgroundResource(R.drawable.shape_selected);
            flareButton.setBackgroundResource(R.drawable.flare_selected);
            effectButton.setBackgroundResource(R.drawable.effect_selected);
            branchButton.setBackgroundResource(R.drawable.branch);
            cloudButton.setBackgroundResource(R.drawable.smoke_selected);
            maskButton.setBackgroundResource(R.drawable.mask_selected);
        } else
        {
            selectCategory("threed");
        }

        horizontalScroll.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger from the strip, after a scroll or a tap, counts as one action
                // for the ad counter; returning false lets the scroll view still handle the touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    recordUserAction();
                }
                return false;
            }

        });
        // The banner bar starts hidden and appears only when adHandler receives a message; the
        // handler goes to BannerAdListener, so that listener decides when the bar shows.
        adBar.setVisibility(View.GONE);
        adHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // the banner has loaded, so its bar can be shown
                adBar.setVisibility(View.VISIBLE);
                return false;
            }
        });
        // A fresh banner is built in code on each creation of the activity, with its unit id taken
        // from resources and a smart size that follows the screen width.
        AdView mAdView = new AdView(this);
        mAdView.setAdUnitId(getResources().getString(R.string.banner_id));
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdListener(new BannerAdListener(this, adHandler));
        adBar.addView(mAdView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    /**
     * Builds every thumbnail strip in a single loop. Pass i adds item i to each category long
     * enough to have one, so shorter categories stop early while flare runs through all 62. Each
     * item is inflated from frame_list_item, given the shared size, filled by Picasso from the URL
     * template and wired to its category's click listener.
     */
    private void loadThumbnails() {
        // Thumbnails are squares of 120 per 720 of the width, 180 pixels on a 1080-wide screen,
        // with side margins of 7*1080/720 = 10 after truncation. One params object serves every
        // thumbnail frame.
        final int button_linear_height = (120 * app.screenWidth) / 720;
        FrameLayout.LayoutParams thumb_param = new FrameLayout.LayoutParams(button_linear_height, button_linear_height, Gravity.CENTER);
        thumb_param.leftMargin = thumb_param.rightMargin = (7 * this.app.screenWidth) / 720;
        // Nested max calls find the longest array, so the loop covers every category whatever
        // their relative lengths.
        int maxLength = Math.max(pixelFrames.length, Math.max(branchFrames.length, Math.max(smokeFrames.length,
                Math.max(maskFrames.length, Math.max(threedFrames.length, Math.max(shapeFrames.length, Math.max(flareFrames.length, effectFrames.length)))))));
        for (int i = 0; i < maxLength; i++) {
            if (i < threedFrames.length) {
                // Inflated with a null parent, so the item gets no layout params from the strip
                // and relies on those set on its frame.
                View child = getLayoutInflater().inflate(R.layout.frame_list_item, null);
                threedFrames[i] = (FrameLayout) child.findViewById(R.id.frame);
                threedSelects[i] = (ImageView) child
                        .findViewById(R.id.select);
                threedImages[i] = (ImageView) child
                        .findViewById(R.id.image);
                // The backing view is white for threed, branch, smoke, mask and effect items and
                // black for pixel, shape and flare items.
                child.findViewById(R.id.image_selected).setBackgroundColor(Color.parseColor("#ffffff"));

                threedSelects[i].setVisibility(View.VISIBLE);
                threedFrames[i].setLayoutParams(thumb_param);
                // Picasso loads into the view asynchronously, so thumbnails fill in as each
                // download finishes.
                Picasso.with(getApplicationContext()).load(thumbnailUrl(threedThumbPrefix, i)).into(threedImages[i]);
                // The listener goes on the inner image, which is why the click handlers compare
                // the tapped view against the Images arrays.
                threedImages[i].setOnClickListener(threedClickListener);
                threedLayout.addView(child);
            }
            if (i < branchFrames.length) {
                View child = getLayoutInflater().inflate(R.layout.frame_list_item, null);
                branchFrames[i] = (FrameLayout) child.findViewById(R.id.frame);
                branchSelects[i] = (ImageView) child
                        .findViewById(R.id.select);
                branchImages[i] = (ImageView) child
                        .findViewById(R.id.image);
                child.findViewById(R.id.image_selected).setBackgroundColor(Color.parseColor("#ffffff"));

                branchSelects[i].setVisibility(View.VISIBLE);
                branchFrames[i].setLayoutParams(thumb_param);
                Picasso.with(getApplicationContext()).load(thumbnailUrl(branchThumbPrefix, i)).into(branchImages[i]);
                branchImages[i].setOnClickListener(branchClickListener);
                branchLayout.addView(child);
            }
            if (i < smokeFrames.length) {
                View child = getLayoutInflater().inflate(R.layout.frame_list_item, null);
                smokeFrames[i] = (FrameLayout) child.findViewById(R.id.frame);
                smokeSelects[i] = (ImageView) child
                        .findViewById(R.id.select);
                smokeImages[i] = (ImageView) child
                        .findViewById(R.id.image);
                child.findViewById(R.id.image_selected).setBackgroundColor(Color.parseColor("#ffffff"));

                smokeSelects[i].setVisibility(View.VISIBLE);
                smokeFrames[i].setLayoutParams(thumb_param);
                Picasso.with(getApplicationContext()).load(thumbnailUrl(smokeThumbPrefix, i)).into(smokeImages[i]);
                smokeImages[i].setOnClickListener(smokeClickListener);
                smokeLayout.addView(child);
            }
            if (i < maskFrames.length) {
                View child = getLayoutInflater().inflate(R.layout.frame_list_item, null);
                maskFrames[i] = (FrameLayout) child.findViewById(R.id.frame);
                maskSelects[i] = (ImageView) child
                        .findViewById(R.id.select);
                maskImages[i] = (ImageView) child
                        .findViewById(R.id.image);
                child.findViewById(R.id.image_selected).setBackgroundColor(Color.parseColor("#ffffff"));

                maskSelects[i].setVisibility(View.VISIBLE);
                maskFrames[i].setLayoutParams(thumb_param);
                Picasso.with(getApplicationContext()).load(thumbnailUrl(maskThumbPrefix, i)).into(maskImages[i]);
                maskImages[i].setOnClickListener(maskClickListener);
                maskLayout.addView(child);
            }
            if (i < pixelFrames.length) {
                View child = getLayoutInflater().inflate(R.layout.frame_list_item, null);
                pixelFrames[i] = (FrameLayout) child.findViewById(R.id.frame);
                pixelSelects[i] = (ImageView) child
                        .findViewById(R.id.select);
                pixelImages[i] = (ImageView) child
                        .findViewById(R.id.image);
                child.findViewById(R.id.image_selected).setBackgroundColor(Color.parseColor("#000000"));

                pixelSelects[i].setVisibility(View.VISIBLE);
                pixelFrames[i].setLayoutParams(thumb_param);
                Picasso.with(getApplicationContext()).load(thumbnailUrl(pixelThumbPrefix, i)).into(pixelImages[i]);
                pixelImages[i].setOnClickListener(pixelClickListener);
                pixelLayout.addView(child);
            }
            if (i < shapeFrames.length) {
                View child = getLayoutInflater().inflate(R.layout.frame_list_item, null);
                shapeFrames[i] = (FrameLayout) child.findViewById(R.id.frame);
                shapeSelects[i] = (ImageView) child
                        .findViewById(R.id.select);
                shapeImages[i] = (ImageView) child
                        .findViewById(R.id.image);
                child.findViewById(R.id.image_selected).setBackgroundColor(Color.parseColor("#000000"));

                shapeSelects[i].setVisibility(View.VISIBLE);
                shapeFrames[i].setLayoutParams(thumb_param);
                Picasso.with(getApplicationContext()).load(thumbnailUrl(shapeThumbPrefix, i)).into(shapeImages[i]);
                shapeImages[i].setOnClickListener(shapeClickListener);
                shapeLayout.addView(child);
            }
            if (i < flareFrames.length) {
                View child = getLayoutInflater().inflate(R.layout.frame_list_item, null);
                flareFrames[i] = (FrameLayout) child.findViewById(R.id.frame);
                flareSelects[i] = (ImageView) child
                        .findViewById(R.id.select);
                flareImages[i] = (ImageView) child
                        .findViewById(R.id.image);
                child.findViewById(R.id.image_selected).setBackgroundColor(Color.parseColor("#000000"));

                flareSelects[i].setVisibility(View.VISIBLE);
                flareFrames[i].setLayoutParams(thumb_param);
                Picasso.with(getApplicationContext()).load(thumbnailUrl(flareThumbPrefix, i)).into(flareImages[i]);
                flareImages[i].setOnClickListener(flareClickListener);
                flareLayout.addView(child);
            }
            if (i < effectFrames.length) {
                View child = getLayoutInflater().inflate(R.layout.frame_list_item, null);
                effectFrames[i] = (FrameLayout) child.findViewById(R.id.frame);
                effectSelects[i] = (ImageView) child
                        .findViewById(R.id.select);
                effectImages[i] = (ImageView) child
                        .findViewById(R.id.image);
                child.findViewById(R.id.image_selected).setBackgroundColor(Color.parseColor("#ffffff"));

                // Effect items, unlike the other strips, start with their select view hidden.
                effectSelects[i].setVisibility(View.GONE);
                effectFrames[i].setLayoutParams(thumb_param);
                Picasso.with(getApplicationContext()).load(thumbnailUrl(effectThumbPrefix, i)).into(effectImages[i]);
                effectImages[i].setOnClickListener(effectClickListener);
                effectLayout.addView(child);
            }
        }
    }

    /**
     * The photo as first loaded; every filter in ApplyEffectTask starts from it and effect index 0
     * puts it back.
     */
    Bitmap originalBitmap;
    /**
     * Result of the latest ApplyEffectTask, written on the background thread and shown in
     * onPostExecute.
     */
    Bitmap effectBitmap;
    LoadingHelper loadingHelper;
    /**
     * The overlay as last loaded or transformed. showEffect's success callback sets it from
     * selectedFrame, and each rotate or flip replaces it with a new bitmap; it is null until a
     * first download succeeds.
     */
    Bitmap currentBitmap;
    /**
     * Built on the first color tap and reused afterwards, so the picker keeps its last color
     * between openings.
     */
    Dialog colorDialog;
    ColorPicker colorPicker;
    Handler adHandler;
    /**
     * Recreated on every showSaveDialog call to serve that call's banner.
     */
    Handler saveAdHandler;

    /**
     * Ignores the system back key, so the activity closes only through backButton or the save
     * dialog's home button, both of which request an ad first.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Dispatches by view identity. Save and category taps count toward the ad counter through
     * recordUserAction; color, rotate and flip taps do not.
     */
    public void onClick(View v)
    {
        if (v == this.backButton)
        {
            this.app.showAd(getApplicationContext(), false);
            finish();
        } else if (v == this.saveButton)
        {
            // Offline state is read from the notice's visibility rather than from a fresh network
            // check, so the save runs only while the notice is hidden.
            if (this.internetText.getVisibility() != View.VISIBLE) {
                recordUserAction();
                new SaveImageTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), "Please Check your Internet connection!", Toast.LENGTH_SHORT).show();
            }
        } else if (v == this.threedButton)
        {
            recordUserAction();
            selectCategory(threedKey);
        } else if (v == this.branchButton)
        {
            recordUserAction();
            selectCategory(branchKey);
        } else if (v == this.cloudButton)
        {
            recordUserAction();
            selectCategory(smokeKey);
        } else if (v == this.maskButton)
        {
            recordUserAction();
            selectCategory(maskKey);
        } else if (v == this.pixelButton)
        {
            recordUserAction();
            selectCategory(pixelKey);
        } else if (v == this.shapeButton)
        {
            recordUserAction();
            selectCategory(shapeKey);
        } else if (v == this.flareButton)
        {
            recordUserAction();
            selectCategory(flareKey);
        } else if (v == this.effectButton)
        {
            recordUserAction();
            selectCategory(effectKey);
        } else if (v == colorButton)
        {
            // The first tap builds the dialog and its listeners; later taps only reopen it.
            if (colorDialog == null)
            {
                colorDialog = new Dialog(MainActivity.this, R.style.Theme_TransparentNew);
                colorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                colorDialog.setContentView(R.layout.picker);
                colorDialog.setCancelable(true);
                Window window = colorDialog.getWindow();
                // Sets the enter and exit animation through the window's attribute object.
                window.getAttributes().windowAnimations = R.style.dialogAnimation;

                colorPicker = (ColorPicker) colorDialog.findViewById(R.id.picker);
                SVBar svBar = (SVBar) colorDialog.findViewById(R.id.svbar);
                ImageView closeButton = (ImageView) colorDialog.findViewById(R.id.close);

                // Linking the SV bar lets it change the saturation and value of the picker's
                // color.
                colorPicker.addSVBar(svBar);
                int size = (80 * app.screenHeight) / 1280;
                FrameLayout.LayoutParams buttonParam = new FrameLayout.LayoutParams(size, size,
                        Gravity.RIGHT | Gravity.TOP);
                closeButton.setLayoutParams(buttonParam);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Closing commits the picker's current color to the overlay and to
                        // colorFilterValue, which later non-flare overlays reuse.
                        selectedFrame.setColorFilter(colorPicker.getColor());
                        colorFilterValue = colorPicker.getColor();
                        colorDialog.dismiss();
                    }
                });
                colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        // Recolors the overlay live while the user drags; since the dialog can be
                        // canceled, backing out keeps whatever color was last applied here.
                        selectedFrame.setColorFilter(color);
                        colorFilterValue = color;
                    }
                });
            }
            // Shows the color in effect before this opening as the old center color, next to the
            // new pick.
            colorPicker.setOldCenterColor(colorPicker.getColor());
            if (colorDialog != null && !colorDialog.isShowing())
            {
                colorDialog.show();
            }
        } else if (v == rotateButton)
        {
            // Rotates the current overlay a quarter turn clockwise, building a new bitmap each
            // time; four taps return it to its first orientation. Before any overlay has loaded
            // currentBitmap is null, the exception is dropped and nothing changes.
            try {
                Bitmap originalImage = currentBitmap;
                Matrix mat = new Matrix();
                mat.postRotate(90);
                // Width and height swap in the result, so a 400 by 300 overlay becomes 300 by 400;
                // the last argument smooths the resampling.
                currentBitmap = Bitmap.createBitmap(originalImage, 0, 0,
                        originalImage.getWidth(), originalImage.getHeight(), mat,
                        true);
                selectedFrame.setImageBitmap(currentBitmap);
            } catch (Exception e) {
            }
        } else if (v == flipButton)
        {
            flipBitmap(false);
        } else if (v == flipButton1)
        {
            flipBitmap(true);
        }
    }

    /**
     * Mirrors currentBitmap, shows the result and keeps it as the new currentBitmap, like rotation
     * does. A second tap of the same button restores the overlay, and any exception, such as no
     * overlay yet, is ignored.
     */
    private void flipBitmap(boolean horizontal) {
        try {
            Bitmap originalImage = currentBitmap;
            Matrix mat = new Matrix();
            if (horizontal) {
                // Negating the y scale turns the overlay upside down; the else branch negates x
                // instead, mirroring it left to right.
                mat.preScale(1.0f, -1.0f);
            } else {
                mat.preScale(-1.0f, 1.0f);
            }
            currentBitmap = Bitmap.createBitmap(originalImage, 0, 0,
                    originalImage.getWidth(), originalImage.getHeight(), mat,
                    true);
            selectedFrame.setImageBitmap(currentBitmap);
        } catch (Exception e) {
        }
    }

    /**
     * Downloads one overlay into selectedFrame. screen true clears the tint, as flare overlays
     * use; false applies colorFilterValue. The tint is set right after the load starts without
     * waiting for it, and offline nothing is loaded.
     */
    private void showEffect(String effectPath, boolean screen) {
        if (SS.isNetworkAvailable(getApplicationContext()))
        {
            internetText.setVisibility(View.GONE);
            // The spinner shows and Save hides until one of the two callbacks below runs.
            progressBar.setVisibility(View.VISIBLE);
            // Save stays hidden while the overlay downloads and comes back when the download ends.
            saveButton.setVisibility(View.GONE);
            Picasso.with(getApplicationContext()).load(effectPath).into(selectedFrame, new Callback()
            {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                    // Caches the shown bitmap so rotate and flip have something to work from.
                    currentBitmap = ((BitmapDrawable) selectedFrame.getDrawable()).getBitmap();
                }

                @Override
                public void onError() {
                    // On failure currentBitmap keeps the previous overlay while the view may show
                    // something else.
                    progressBar.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                }
            });
            if (screen)
            {
                selectedFrame.setColorFilter(Color.TRANSPARENT);
            } else
            {
                selectedFrame.setColorFilter(colorFilterValue);
            }
        } else
        {
            // Starts the slide only while the notice is hidden, so repeated offline taps don't
            // replay the animation.
            if (internetText.getVisibility() == View.GONE)
            {
                internetText.setVisibility(View.VISIBLE);
                internetText.startAnimation(slideAnimation);
            }
        }
    }

    /**
     * true while the overlay last loaded by selectCategory came from flare; the effect category
     * reads it to keep that overlay untinted. Thumbnail taps in other strips leave it unchanged.
     */
    boolean flareMode = false;

    /**
     * Switches the bottom strip to one category. It hides every strip and resets every button,
     * then shows the chosen strip, marks its button, loads its first overlay unless the key is
     * effect, and highlights entry 0. An unknown key leaves every strip hidden; offline, only the
     * notice changes.
     */
    private void selectCategory(String key) {
        if (SS.isNetworkAvailable(getApplicationContext())) {
            threedLayout.setVisibility(View.GONE);
            branchLayout.setVisibility(View.GONE);
            maskLayout.setVisibility(View.GONE);
            smokeLayout.setVisibility(View.GONE);
            pixelLayout.setVisibility(View.GONE);
            shapeLayout.setVisibility(View.GONE);
            flareLayout.setVisibility(View.GONE);
            effectLayout.setVisibility(View.GONE);
            // Here the *_selected drawables give the unmarked look; the chosen button receives its
            // *_default drawable below.
            threedButton.setBackgroundResource(R.drawable.threed_selected);
            pixelButton.setBackgroundResource(R.drawable.pixel_selected);
            shapeButton.setBackgroundResource(R.drawable.shape_selected);
            flareButton.setBackgroundResource(R.drawable.flare_selected);
            effectButton.setBackgroundResource(R.drawable.effect_selected);
            branchButton.setBackgroundResource(R.drawable.branch);
            cloudButton.setBackgroundResource(R.drawable.smoke_selected);
            maskButton.setBackgroundResource(R.drawable.mask_selected);
            colorButton.setVisibility(View.VISIBLE);
            // Restores the user's tint, which a flare overlay may have cleared; the flare and
            // effect branches can clear it again.
            selectedFrame.setColorFilter(colorFilterValue);
            if (key.equals(threedKey)) {
                flareMode = false;
                threedLayout.setVisibility(View.VISIBLE);
                threedButton.setBackgroundResource(R.drawable.threed_default);
                showEffect(thumbnailUrl(key, 0), false);
                highlightThumb(key, 0);
                threedSelects[0].setBackgroundResource(R.drawable.selected);
            } else if (key.equals(pixelKey)) {
                flareMode = false;
                pixelLayout.setVisibility(View.VISIBLE);
                pixelButton.setBackgroundResource(R.drawable.pixel_default);
                showEffect(thumbnailUrl(key, 0), false);
                highlightThumb(key, 0);
                pixelSelects[0].setBackgroundResource(R.drawable.selected);
            } else if (key.equals(shapeKey)) {
                flareMode = false;
                shapeLayout.setVisibility(View.VISIBLE);
                shapeButton.setBackgroundResource(R.drawable.shape_default);
                showEffect(thumbnailUrl(key, 0), false);
                highlightThumb(key, 0);
                pixelSelects[0].setBackgroundResource(R.drawable.selected);
            } else if (key.equals(flareKey)) {
                flareMode = true;
                flareLayout.setVisibility(View.VISIBLE);
                flareButton.setBackgroundResource(R.drawable.flare_default);
                // Flare overlays load untinted, and the color button is hidden so no tint can be
                // picked for them.
                showEffect(thumbnailUrl(key, 0), true);
                highlightThumb(key, 0);
                pixelSelects[0].setBackgroundResource(R.drawable.selected);
                colorButton.setVisibility(View.GONE);
            } else if (key.equals(effectKey)) {
                effectLayout.setVisibility(View.VISIBLE);
                effectButton.setBackgroundResource(R.drawable.effect_default);
                colorButton.setVisibility(View.GONE);
                if (flareMode) {
                    selectedFrame.setColorFilter(Color.TRANSPARENT);
                }
            } else if (key.equals(branchKey)) {
                flareMode = false;
                branchLayout.setVisibility(View.VISIBLE);
                branchButton.setBackgroundResource(R.drawable.branck_defualt);
                showEffect(thumbnailUrl(key, 0), false);
                highlightThumb(key, 0);
                branchSelects[0].setBackgroundResource(R.drawable.selected);
            } else if (key.equals(smokeKey)) {
                flareMode = false;
                smokeLayout.setVisibility(View.VISIBLE);
                cloudButton.setBackgroundResource(R.drawable.smoke_default);
                showEffect(thumbnailUrl(key, 0), false);
                highlightThumb(key, 0);
                smokeSelects[0].setBackgroundResource(R.drawable.selected);
            } else if (key.equals(maskKey)) {
                flareMode = false;
                maskLayout.setVisibility(View.VISIBLE);
                maskButton.setBackgroundResource(R.drawable.mask_default);
                showEffect(thumbnailUrl(key, 0), false);
                highlightThumb(key, 0);
                maskSelects[0].setBackgroundResource(R.drawable.selected);
            }
            // Posted so the jump back to the start happens after the newly visible strip has been
            // laid out.
            horizontalScroll.post(new Runnable() {
                public void run() {
                    horizontalScroll.scrollTo(0, 0);
                }
            });
        } else {
            if (internetText.getVisibility() == View.GONE) {
                internetText.setVisibility(View.VISIBLE);
                internetText.startAnimation(slideAnimation);
            }
        }
    }

    /**
     * Highlights the thumbnail located at the given position in the given
     * category (pass this.threedKey, etc).
     */
    private void highlightThumb(String category, int position) {
        // Marks only the entry at position and clears the rest; a position outside the array
        // clears every marker, and an unknown category changes nothing.
        if (category.equals(threedKey)) {
            for (int i = 0; i < threedFrames.length; i++) {
                if (i == position) {
                    threedSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                } else {
                    threedSelects[i].setBackgroundResource(0);
                }
            }
        } else if (category.equals(branchKey)) {
            for (int i = 0; i < branchFrames.length; i++) {
                if (i == position) {
                    branchSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                } else {
                    branchSelects[i].setBackgroundResource(0);
                }
            }
        } else if (category.equals(smokeKey)) {
            for (int i = 0; i < smokeFrames.length; i++) {
                if (i == position) {
                    smokeSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                } else {
                    smokeSelects[i].setBackgroundResource(0);
                }
            }
        } else if (category.equals(maskKey)) {
            for (int i = 0; i < maskFrames.length; i++) {
                if (i == position) {
                    maskSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                } else {
                    maskSelects[i].setBackgroundResource(0);
                }
            }
        } else if (category.equals(pixelKey)) {
            for (int i = 0; i < pixelFrames.length; i++) {
                if (i == position) {
                    pixelSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                } else {
                    pixelSelects[i].setBackgroundResource(0);
                }
            }
        } else if (category.equals(shapeKey)) {
            for (int i = 0; i < shapeFrames.length; i++) {
                if (i == position) {
                    shapeSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                } else {
                    shapeSelects[i].setBackgroundResource(0);
                }
            }
        } else if (category.equals(flareKey)) {
            for (int i = 0; i < flareFrames.length; i++) {
                if (i == position) {
                    flareSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                } else {
                    flareSelects[i].setBackgroundResource(0);
                }
            }
        } else if (category.equals(effectKey)) {
            for (int i = 0; i < effectFrames.length; i++) {
                if (i == position) {
                    effectSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                } else {
                    effectSelects[i].setBackgroundResource(0);
                }
            }
        }
    }

    /**
     * Increments an action counter and shows an ad once it exceeds
     * app.adInterval, starting the count over.
     */
    void recordUserAction() {
        // With adInterval 3 the counter runs 1, 2, 3, 4 and the fourth action resets it and
        // requests an ad, so one ad comes per adInterval + 1 actions.
        app.adCounter++;
        if (app.adCounter > app.adInterval) {
            app.adCounter = 0;
            app.showAd(getApplicationContext(), false);
        }
    }

    /**
     * Applies the chosen BitmapFilter style to originalBitmap off the UI thread and shows the
     * result in photoSortrView, with the loading helper covering the screen meanwhile.
     */
    private final class ApplyEffectTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingHelper.show();
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Styles listed here get extra arguments passed as written; any other index calls the
            // library with the index alone.
            switch (effectIndex)
            {
                case 3:
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 3, 5);
                    break;
                case 4:
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 4, 5);
                    break;
                case 5:
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 5, 200, 100, 50);
                    break;
                case 6:
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 6, 10);
                    break;
                case 12:
                    // Builds a circle centered on the photo with a radius of a third of its width;
                    // a 900 by 600 photo gives radius 300, center y 300 and center x 450, passed
                    // in that order.
                    int width = MainActivity.this.originalBitmap.getWidth();
                    int height = MainActivity.this.originalBitmap.getHeight();
                    int centerx = width / 2;
                    int centery = height / 2;
                    int radius = width / 3;
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 12, radius, centery, centerx);
                    break;
                case 13:
                    // Passes 95 percent of half the width, 380.0 for an 800-pixel-wide photo; the
                    // 2d keeps the division in floating point.
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 13, (MainActivity.this.originalBitmap.getWidth() / 2d) * 95 / 100);
                    break;
                case 15:
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 15, 1.2);
                    break;
                case 16:
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 16, 0.6);
                    break;
                case 18:
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, 18, 10, 1);
                    break;
                default:
                    effectBitmap = cn.Ragnarok.BitmapFilter.changeStyle(MainActivity.this.originalBitmap, effectIndex);
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object s)
        {
            super.onPostExecute(s);
            loadingHelper.dismiss();
            // Clearing first leaves only the filtered photo in the view.
            photoSortrView.clearImages();
            photoSortrView.addImage(MainActivity.this, MainActivity.this.effectBitmap);
        }
    }

    /**
     * Fills the image file name into the URL template in place of its
     * placeholder.
     */
    private String thumbnailUrl(String prefix, int index) {
        // Indexes start at 0 but file numbers at 1, so prefix thumb_p with index 0 puts
        // thumb_p1.png where the placeholder was.
        return app.imageUrlTemplate.replace("JAINEX", prefix + (index + 1) + ".png");
    }

    /**
     * Finds the tapped thumbnail by identity, marks it, counts the action and loads the matching
     * overlay; every other marker is cleared in the same loop and again by highlightThumb.
     */
    private View.OnClickListener threedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < threedImages.length; i++) {
                if (view == threedImages[i]) {
                    recordUserAction();
                    threedSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                    showEffect(thumbnailUrl(threedKey, i), false);
                    highlightThumb(threedKey, i);
                } else {
                    threedSelects[i].setBackgroundResource(0);
                }
            }
        }
    };

    private View.OnClickListener branchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < branchImages.length; i++) {
                if (view == branchImages[i]) {
                    recordUserAction();
                    branchSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                    showEffect(thumbnailUrl(branchKey, i), false);
                    highlightThumb(branchKey, i);
                } else {
                    branchSelects[i].setBackgroundResource(0);
                }
            }
        }
    };

    private View.OnClickListener smokeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < smokeImages.length; i++) {
                if (view == smokeImages[i]) {
                    recordUserAction();
                    smokeSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                    showEffect(thumbnailUrl(smokeKey, i), false);
                    highlightThumb(smokeKey, i);
                } else {
                    smokeSelects[i].setBackgroundResource(0);
                }
            }
        }
    };

    private View.OnClickListener maskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < maskImages.length; i++) {
                if (view == maskImages[i]) {
                    recordUserAction();
                    maskSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                    showEffect(thumbnailUrl(maskKey, i), false);
                    highlightThumb(maskKey, i);
                } else {
                    maskSelects[i].setBackgroundResource(0);
                }
            }
        }
    };

    private View.OnClickListener pixelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < pixelImages.length; i++) {
                if (view == pixelImages[i]) {
                    recordUserAction();
                    pixelSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                    showEffect(thumbnailUrl(pixelKey, i), false);
                    highlightThumb(pixelKey, i);
                } else {
                    pixelSelects[i].setBackgroundResource(0);
                }
            }
        }
    };

    private View.OnClickListener shapeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < shapeImages.length; i++) {
                if (view == shapeImages[i]) {
                    recordUserAction();
                    shapeSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                    showEffect(thumbnailUrl(shapeKey, i), false);
                    highlightThumb(shapeKey, i);
                } else {
                    shapeSelects[i].setBackgroundResource(0);
                }
            }
        }
    };

    /**
     * Works like the other overlay strips, except that flare overlays load untinted.
     */
    private View.OnClickListener flareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < flareImages.length; i++) {
                if (view == flareImages[i]) {
                    recordUserAction();
                    flareSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                    showEffect(thumbnailUrl(flareKey, i), true);
                    highlightThumb(flareKey, i);
                } else {
                    flareSelects[i].setBackgroundResource(0);
                }
            }
        }
    };

    /**
     * Effect taps change the photo itself rather than the overlay; the marker and ad counter
     * behave as in the other strips.
     */
    private View.OnClickListener effectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < effectImages.length; i++) {
                if (view == effectImages[i]) {
                    recordUserAction();
                    effectSelects[i]
                            .setBackgroundResource(R.drawable.selected);
                    highlightThumb(effectKey, i);
                    // Index 0 puts the unfiltered photo back directly, without a background task.
                    if (i==0)
                    {
                        photoSortrView.clearImages();
                        photoSortrView.addImage(MainActivity.this, originalBitmap);
                    }
                    else
                    {
                        // effectIndex is set before execute so the task reads this tap's choice.
                        effectIndex = i;
                        new ApplyEffectTask().execute();
                    }

                } else {
                    effectSelects[i].setBackgroundResource(0);
                }
            }

        }
    };

    /**
     * Saves the photo frame as a PNG in the pictures folder, then shows the
     * save dialog.
     */
    final class SaveImageTask extends
            AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingHelper.show();
        }

        /**
         * Draws the photo frame into a bitmap and writes it to a new file.
         * Runs off the UI thread. Returns the file's path, or null when it
         * could not be written.
         */
        @Override
        protected Object doInBackground(Object... params) {

            // Captures photoFrame as currently drawn, photo and overlay together, at its on-screen
            // size.
            final Bitmap bitmap = Bitmap.createBitmap(photoFrame.getWidth(), photoFrame.getHeight(), Bitmap.Config.ARGB_8888);
            photoFrame.draw(new Canvas(bitmap));


            File root = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The result of mkdirs is not checked; if the folder can't be made, opening the stream
            // below fails and the save returns null.
            File dir = new File(root, "Photo Lab Effect");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Names carry the date and time to the second, so two saves within the same second
            // write the same file and the later one replaces it.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String format = formatter.format(new Date());
            String imageName = "photo_shattering_" + format + ".png";
            String path = dir.getPath();
            // Kept in a field so onPostExecute and the share buttons can reach the file; it is set
            // even when the write below fails.
            savedPath = path + File.separator + imageName;
            try {
                FileOutputStream out = new FileOutputStream(savedPath);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return savedPath;
        }

        /**
         * Executed on UI thread: lets the media scanner pick up the saved
         * file, then shows the save dialog. A failed save only says so.
         */
        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            // A null result means the write failed; the save dialog stays closed.
            if (data == null) {
                loadingHelper.dismiss();
                Toast.makeText(getApplicationContext(), "Could not save the photo!", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // From KitKat on the single file is scanned; earlier versions get a media-mounted
                // broadcast for the whole pictures folder. A failed broadcast is only logged and
                // the dialog still opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(savedPath));
                    intent.setData(uri);
                    sendBroadcast(intent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://"
                                    + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The loader closes before the dialog opens, on both the success path and the failure
            // path above.
            loadingHelper.dismiss();
            showSaveDialog();
        }

    }

    Dialog saveDialog;
    ProgressBar saveProgressBar;
    FrameLayout saveAdFrame;
    ImageView saveImageView;
    String savedPath;

    /**
     * Shows the saved picture with sharing options. The dialog and its listeners are built once
     * and reused; each call then replaces the banner, reloads the preview from savedPath, requests
     * an ad and shows the dialog.
     */
    private void showSaveDialog() {
        if (saveDialog == null) {
            saveDialog = new Dialog(MainActivity.this,
                    R.style.Theme_Transparent);
            saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            saveDialog.setContentView(R.layout.save_dialog);
            // Not cancelable, so the back key can't close it; close, home and the two send buttons
            // dismiss it, and rate leaves it open.
            saveDialog.setCancelable(false);
            LinearLayout mainLinear = (LinearLayout) saveDialog.findViewById(R.id.main_linear);
            FrameLayout top_linear = (FrameLayout) saveDialog.findViewById(R.id.top_linear);
            ImageView home = (ImageView) saveDialog.findViewById(R.id.home);
            TextView title = (TextView) saveDialog.findViewById(R.id.title);
            ImageView close = (ImageView) saveDialog.findViewById(R.id.close);
            FrameLayout image_frame = (FrameLayout) saveDialog.findViewById(R.id.image_frame);
            saveImageView = (ImageView) saveDialog.findViewById(R.id.image);
            saveProgressBar = (ProgressBar) saveDialog.findViewById(R.id.progressBar1);
            saveAdFrame = (FrameLayout) saveDialog.findViewById(R.id.adbar);
            LinearLayout button_linear = (LinearLayout) saveDialog.findViewById(R.id.button_linear);
            LinearLayout whatsappbutton = (LinearLayout) saveDialog.findViewById(R.id.whatsapp_btn);
            ImageView whatsappimage = (ImageView) saveDialog.findViewById(R.id.whatsappicon);
            TextView whatsapptext = (TextView) saveDialog.findViewById(R.id.whatsapptext);
            LinearLayout share = (LinearLayout) saveDialog.findViewById(R.id.share_btn);
            ImageView shareimage = (ImageView) saveDialog.findViewById(R.id.shareicon);
            TextView sharetext = (TextView) saveDialog.findViewById(R.id.sharetext);
            LinearLayout rate = (LinearLayout) saveDialog.findViewById(R.id.rate_btn);
            ImageView rateimage = (ImageView) saveDialog.findViewById(R.id.rateicon);
            TextView ratetext = (TextView) saveDialog.findViewById(R.id.ratetext);

            title.setPadding((15 * app.screenWidth) / 720, 0, 0, 0);
            // Same 720 by 1280 scaling as the main screen: a 100-pixel header at 1280, 150 at
            // 1920.
            int top_size = (100 * app.screenHeight) / 1280;
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, top_size);
            top_linear.setLayoutParams(topParams);
            LinearLayout.LayoutParams button_linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            button_linear.setLayoutParams(button_linear_params);
            button_linear.setPadding(0, (15 * app.screenHeight) / 1280, 0, (25 * app.screenHeight) / 1280);
            int size = (80 * app.screenWidth) / 720;
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
            buttonParams.bottomMargin = (5 * app.screenWidth) / 720;
            whatsappimage.setLayoutParams(buttonParams);
            shareimage.setLayoutParams(buttonParams);
            rateimage.setLayoutParams(buttonParams);
            // The preview frame is a square as wide as the screen.
            int frame_size = app.screenWidth;
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(frame_size, frame_size);
            image_frame.setLayoutParams(imageParams);
            int closebutton_size = (80 * app.screenHeight) / 1280;
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closebutton_size, closebutton_size, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            closeParams.rightMargin = (15 * app.screenWidth) / 720;
            close.setLayoutParams(closeParams);
            FrameLayout.LayoutParams homeParams = new FrameLayout.LayoutParams(closebutton_size, closebutton_size, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            homeParams.leftMargin = (15 * app.screenWidth) / 720;
            home.setLayoutParams(homeParams);
            FrameLayout.LayoutParams linear_params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            mainLinear.setLayoutParams(linear_params);
            int progressbar_size = app.screenWidth / 10;
            FrameLayout.LayoutParams progressBarPramas = new FrameLayout.LayoutParams(progressbar_size, progressbar_size, Gravity.CENTER);
            saveProgressBar.setLayoutParams(progressBarPramas);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidth(40));
            whatsapptext.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidth(27));
            sharetext.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidth(30));
            ratetext.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidth(30));

            // Opens the store listing for this app's package; if nothing handles the market scheme
            // the exception is only logged.
            rate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id="
                                        + getPackageName()));
                        startActivity(rateIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Close only dismisses the dialog and leaves the editor open, after requesting an ad.
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    app.showAd(getApplicationContext(), false);
                    saveDialog.dismiss();
                }
            });
            // Home also finishes the activity, the other exit besides backButton.
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.showAd(getApplicationContext(), false);
                    saveDialog.dismiss();
                    finish();
                }
            });
            // Sends the saved file straight to the package set below when isWhatsAppInstalled
            // finds it, otherwise shows a short notice; the dialog closes either way.
            whatsappbutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    app.showAd(getApplicationContext(), false);
                    if (isWhatsAppInstalled()) {
                        try {
                            Intent share = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            // savedPath is read at tap time, so the latest save is the one sent.
                            Uri uri = Uri.fromFile(new File(savedPath));
                            share.setPackage("com.whatsapp");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("image/*");
                            startActivity(share);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Whats app not installed!", Toast.LENGTH_SHORT)
                                .show();
                    }
                    saveDialog.dismiss();
                }
            });
            // The same send without a target package, so the system decides which app receives it.
            share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    app.showAd(getApplicationContext(), false);
                    try {
                        Intent share = new Intent(
                                android.content.Intent.ACTION_SEND);
                        Uri uri = Uri.fromFile(new File(savedPath));
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("image/*");
                        startActivity(share);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    saveDialog.dismiss();
                }
            });
        }
        // Drops the previous call's banner so the frame holds only one, and hides the frame until
        // saveAdHandler receives a message.
        saveAdFrame.removeAllViews();
        saveAdFrame.setVisibility(View.GONE);
        saveAdHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // the banner has loaded, so its frame can be shown
                saveAdFrame.setVisibility(View.VISIBLE);
                return false;
            }
        });
        AdView mAdView = new AdView(this);
        mAdView.setAdUnitId(getResources().getString(R.string.banner_id));
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdListener(new BannerAdListener(this, saveAdHandler));
        saveAdFrame.addView(mAdView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The spinner stays until the preview loads; onError leaves it showing.
        saveProgressBar.setVisibility(View.VISIBLE);
        // fit() defers the load until saveImageView has been measured and scales to that size;
        // centerCrop fills the square without distortion.
        Picasso.with(getApplicationContext()).load(new File(savedPath)).fit().centerCrop().into(saveImageView,
                new Callback() {

                    @Override
                    public void onSuccess() {
                        saveProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                    }
                });
        // An ad is requested on every opening, separate from the banner inside the dialog.
        app.showAd(getApplicationContext(), false);
        if (saveDialog != null && !saveDialog.isShowing()) {
            saveDialog.show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * path that returns false.
     */
    boolean isWhatsAppInstalled() {
        PackageManager packageManager = getPackageManager();
        boolean whatsappInstalled;
        try {
            packageManager.getPackageInfo("com.whatsapp",
                    PackageManager.GET_ACTIVITIES);
            whatsappInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            whatsappInstalled = false;
        }
        return whatsappInstalled;
    }
}
