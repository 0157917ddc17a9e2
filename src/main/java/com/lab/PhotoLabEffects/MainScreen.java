/*
 * Builds the app's start screen: it sizes every view against a 720x1280 reference using the screen
 * size stored in the shared settings object, starts banner ads and an interstitial, and opens
 * SecondScreen with an effectType chosen by one of four buttons. When the network is available,
 * onCreate shows a loader dialog for at most six seconds and starts three AsyncTasks that fetch
 * remote config, promoted-app details and an image list. These write back into settings, SS and
 * this activity's fields. loadEffectState runs once from onCreate and again from the config task's
 * background thread. The exit dialog is built on the first back press and reused after that.
 */
package com.lab.PhotoLabEffects;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import ads.BannerAdListener;

import config.ServerUrls;

import com.squareup.picasso.Picasso;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import util.EffectCatalog;
import util.JsonRequester;

/**
 * Handles clicks for the four effect buttons, the promoted-app banner and the six app tiles. Each
 * click is told apart by comparing view identity in onClick.
 */
public class MainScreen extends Activity implements OnClickListener {
    /**
     * Each button sets a different settings.effectType before SecondScreen opens: effect 1, rect
     * box 0, shattering 2, magic box 3.
     */
    Button effectButton,shatteringButton, rectBoxButton,
            magicBoxButton;
    LinearLayout bottomLinear, valentineGif;
    TextView rateButton, valentineGifText, downloadText, downloadTitle;
    TextView descText;
    ImageView valentineGifIcon;
    SS settings = SS.getInstance();
    /**
     * appLayouts, iconViews and titleViews are filled by findViews and share an index with titles,
     * packageNames and iconResIds. Index i matches the layout ids app(i+1), icon(i+1) and
     * text(i+1).
     */
    LinearLayout[] appLayouts = new LinearLayout[6];
    ImageView[] iconViews = new ImageView[6];
    TextView[] titleViews = new TextView[6];
    String[] titles = new String[] {
            "Video Status\n- Lyrical Video Songs",  "Photo Effect- Photo Lab Pic Art",
            "Photo Blending Effect -Double Exposure", "Boys Hair\nStyle 2018",
            "Water Paint -Photo Sketch Effect", "Photography Poses -Photoshoot Style"
    };
    String[] packageNames = new String[]{
            "com.awesome.videostatus",  "com.picart.photoeffectnew",
            "com.blend.photoblenddoubleexposure", "com.hair.boynewhairstyle",
            "com.effect.photopaintsketch", "com.photography.photoposes"
    };
    int[] iconResIds = new int[]{
            R.drawable.icon_video_status,  R.drawable.icon_six_pic_art,
            R.drawable.icon_double_exposure, R.drawable.icon_boy_hair,
            R.drawable.icon_water,
            R.drawable.icon_poses
    };
    FrameLayout valentineFrame, adBar, nativeAdFrame;
    Animation exitAnimation;
    Dialog adDialog, exitDialog;
    /**
     * Holds the package the promoted banner links to. onCreate gives it a default, and
     * FetchAppInfoTask replaces it when its request succeeds.
     */
    String selectedPackage = "";
    String logoUrl = "";
    String appName = "";
    Handler handler;
    /**
     * Set only when SS reported an empty number on this launch. It makes loadEffectState rebuild
     * the default ids even if a lock string already exists.
     */
    boolean firstRun = false;
    JsonRequester apiClient = new JsonRequester();
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Remembers which button asked for storage permission, so onRequestPermissionsResult can open
     * SecondScreen with the matching effectType once access is granted.
     */
    int pendingAction = 0;

    @SuppressWarnings({ "deprecation" })
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Screen size is stored before findViews, because every size and text size there is scaled
        // from settings.screenWidth and settings.screenHeight.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        settings.screenHeight = dm.heightPixels;
        settings.screenWidth = dm.widthPixels;
        // encryptionKey is assigned before the four asset values below are processed. Each
        // readAsset call comes right after settings.assetFileName is set to the file it should
        // read.
        settings.encryptionKey = getPackageName();
        settings.assetFileName = "array_name.json";
        settings.imageListUrl = settings.encryptText(settings.readAsset(getApplicationContext()));
        settings.assetFileName = "array_image.json";
        settings.number = settings.encryptText(settings.readAsset(getApplicationContext()));
        settings.assetFileName = "array_key.json";
        SS.lastMessage = settings.encryptText(settings.readAsset(getApplicationContext()));
        settings.assetFileName = "array_collection.json";
        settings.imageUrlTemplate = settings.encryptText(settings.readAsset(getApplicationContext()));
        findViews();
        // The banner bar starts hidden and is shown only when this handler receives a message with
        // what == 123. The BannerAdListener below is given the handler.
        adBar.setVisibility(View.GONE);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 123:
                        adBar.setVisibility(View.VISIBLE);
                        break;


                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });

        com.google.android.gms.ads.AdView bannerView = new com.google.android.gms.ads.AdView(this);
        bannerView.setAdUnitId(getResources().getString(R.string.banner_id));
        bannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        bannerView.setAdListener(new BannerAdListener(this, handler));
        adBar.addView(bannerView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        bannerView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());



        final FrameLayout browseNativeAdLayout = (FrameLayout) findViewById(R.id.adbar_facebook);
        AdView adView;
        // If creating or loading the Facebook banner throws, the stack trace is printed and the
        // screen continues without that banner.
        try {
            adView = new AdView(this, getResources().getString(R.string.banner_id_fb), AdSize.BANNER_HEIGHT_50);
            adView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            browseNativeAdLayout.addView(adView);
            adView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        settings.startAdTimer();
        settings.loadFacebookAd(getApplicationContext());
        settings.loadGoogleAd(getApplicationContext());
        settings.ids = new String[150];
        // An empty number from SS counts as a first launch. The lock is cleared and the number set
        // to "1", and firstRun makes loadEffectState write fresh defaults.
        if(SS.getNumber().equals("")){
            SS.setLock("");
            SS.setNumber("1");
            firstRun = true;
        }
        // ServerUrls is set up before FetchConfigTask reads ServerUrls.urls[7].
        ServerUrls.init(getApplicationContext());
        valentineGifText.setText("Water Paint - Photo Sketch Effect");
        valentineGifIcon.setImageResource(R.drawable.icon_water);
        selectedPackage = "com.effect.photopaintsketch";
        loadEffectState();
        if (SS.isNetworkAvailable(getApplicationContext())) {

            // Instantiate an InterstitialAd object.
            Context context = getApplicationContext();
            try {
                final InterstitialAd interstitialAd = new InterstitialAd(context,
                        context.getResources().getString(R.string.interstitial_id_fb));
                // Only onAdLoaded does any work. The interstitial is shown only if the loader
                // dialog is still up, which means an ad that loads after the six-second timer
                // closes the dialog is never displayed.
                interstitialAd.setAdListener(new InterstitialAdListener() {

                    @Override
                    public void onError(Ad ad, com.facebook.ads.AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        try {
                            if (adDialog != null && adDialog.isShowing()) {
                                adDialog.dismiss();
                                interstitialAd.show();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {

                    }
                });

                // Load a new interstitial.
                interstitialAd.loadAd();
            } catch (Exception e) {
                //do nothing
            }
            if(adDialog==null){
                adDialog = new Dialog(this, R.style.Theme_Transparent);
                adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                adDialog.setContentView(R.layout.native_dialog_dp);
                adDialog.setCancelable(false);
                LinearLayout mainLinear = (LinearLayout) adDialog.findViewById(R.id.main_linear);
                nativeAdFrame = (FrameLayout) adDialog.findViewById(R.id.native_frame);
                LinearLayout loaderLinear = (LinearLayout) adDialog.findViewById(R.id.loader_linear);
                descText = (TextView) adDialog.findViewById(R.id.desc);
                loaderLinear.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams mainLinearParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                mainLinear.setLayoutParams(mainLinearParams);
                // Loader height uses the 1280 reference height. On a 1920-pixel-tall screen it is
                // 100 * 1920 / 1280 = 150 px.
                int h = 100 * settings.screenHeight / 1280;
                loaderLinear.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
                descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.scaleWidth(40));
            }
            nativeAdFrame.setVisibility(View.GONE);
            if (adDialog != null && !adDialog.isShowing()) {
                adDialog.show();
            }
            // Ticks every second but only acts at the end: after 6000 ms the loader dialog is
            // dismissed if it is still showing.
            new CountDownTimer(6000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (adDialog != null && adDialog.isShowing()) {
                        adDialog.dismiss();
                    }
                }
            }.start();

            // execute() queues these on AsyncTask's default serial executor, so config, app info
            // and image list are fetched one after another in this order.
            new FetchConfigTask().execute();
            new FetchAppInfoTask().execute();
            new FetchImageListTask().execute();
        }
    }

    /**
     * Fills settings.ids and settings.effectIds. A saved lock string is parsed back when present;
     * otherwise default ids are written and saved. It can run on the UI thread from onCreate or on
     * a background thread from FetchConfigTask.
     */
    private void loadEffectState(){
        if(!SS.getLock().equals("")&&!firstRun){
            // Reverses the Arrays.toString format written below. For example, "[1, 0, 1]" loses
            // its brackets and spaces to become "1,0,1", which splits into three entries. The
            // resulting array length equals the stored count, not 150.
            settings.ids = SS.getLock().replace("[","").replace("]","").replace(" ","").split(",");
        }else{
            String str;
            SS.setName(EffectCatalog.defaultName);
            // With the 150-slot array, the new layout marks indexes 4, 9, 13 and then every fifth
            // up to 53, plus 56 and above, as "1". The classic layout marks 4, 9, 14 and then
            // every fifth up to 59, plus 69, 79, 89 and 95 and above. All other indexes get "0".
            if(SS.isNew()){
                for (int i = 0; i < settings.ids.length; i++) {
                    if(i == 4||i == 9||i == 13||i == 18||i == 23||i == 28||i == 33||i == 38||i == 43||i == 48||i == 53 || i >= 56){
                        str = "1";
                    }else{
                        str = "0";
                    }
                    settings.ids[i] = str;
                }
            }else{
                for (int i = 0; i < settings.ids.length; i++) {
                    if(i == 4||i == 9||i == 14||i == 19||i == 24||i == 29||i == 34||i == 39||i == 44||i == 49||i == 54||i == 59||
                            i == 69||i == 79||i == 89 || i >= 95){
                        str = "1";
                    }else{
                        str = "0";
                    }
                    settings.ids[i] = str;
                }
            }
            SS.setLock(Arrays.toString(settings.ids));
        }
        // effectIds is cleared before refilling, so running this method twice replaces the list
        // instead of appending a second copy.
        settings.effectIds.clear();
        if(SS.isNew()) {
            for (int i = 0; i < EffectCatalog.newEffects.length; i++) {
                settings.effectIds.add(EffectCatalog.newEffects[i]);
            }
        }else{
            for (int i = 0; i < EffectCatalog.classicEffects.length; i++) {
                settings.effectIds.add(EffectCatalog.classicEffects[i]);
            }
        }
    }

    private void findViews() {
        bottomLinear = (LinearLayout) findViewById(R.id.bottom_linear);
        adBar = (FrameLayout) findViewById(R.id.adbar);
        downloadText = (TextView) findViewById(R.id.download);
        effectButton = (Button) findViewById(R.id.effect_btn);
        magicBoxButton = (Button) findViewById(R.id.magic_box);
        rectBoxButton = (Button) findViewById(R.id.rect_box);
        shatteringButton = (Button) findViewById(R.id.shaterring_btn);
        downloadTitle = (TextView) findViewById(R.id.download_title);
        valentineFrame = (FrameLayout) findViewById(R.id.valentine_frame);
        valentineGif = (LinearLayout) findViewById(R.id.valentine_gif);
        valentineGifText = (TextView) findViewById(R.id.valentine_gif_text);
        valentineGifIcon = (ImageView) findViewById(R.id.valentine_gif_icon);
        // Ids are looked up by name, e.g. "icon3" for index 2. A name with no matching id resolves
        // to 0, and findViewById then returns null.
        for(int i = 0; i < iconViews.length; i++){
            appLayouts[i] = (LinearLayout) findViewById(getResources().getIdentifier("app" + (i+1), "id", getPackageName()));
            iconViews[i] = (ImageView) findViewById(getResources().getIdentifier("icon" + (i+1), "id", getPackageName()));
            titleViews[i] = (TextView) findViewById(getResources().getIdentifier("text" + (i+1), "id", getPackageName()));
            // Text scales with width. On a 1080-pixel-wide screen, 27 * 1080 / 720 = 40.5, which
            // integer division cuts to 40 px.
            titleViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * settings.screenWidth / 720);
            iconViews[i].setImageResource(iconResIds[i]);
            titleViews[i].setText(titles[i]);
            appLayouts[i].setOnClickListener(this);
        }
        // Must run after the views above are found, because it sets layout params on all of them.
        applyLayoutParams();
        effectButton.setOnClickListener(this);
        magicBoxButton.setOnClickListener(this);
        rectBoxButton.setOnClickListener(this);
        shatteringButton.setOnClickListener(this);
        effectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * settings.screenWidth / 720);
        magicBoxButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * settings.screenWidth / 720);
        rectBoxButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * settings.screenWidth / 720);
        shatteringButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * settings.screenWidth / 720);
        downloadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * settings.screenWidth / 720);
        valentineGif.setOnClickListener(this);
        valentineGifText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * settings.screenWidth / 720);
        downloadTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23 * settings.screenWidth / 720);
        downloadTitle.setPadding(0, 5 * settings.screenHeight / 1280, 0, 5 * settings.screenHeight / 1280);
    }

    private void applyLayoutParams() {
        int width, height;
        // One params object is reused for several views, so views that share it also share any
        // later change made through it.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomLinear.setLayoutParams(layoutParams);
        // Icons are square. At 1080 px wide, each side is 100 * 1080 / 720 = 150 px.
        width = height = 100 * settings.screenWidth / 720;
        layoutParams = new LayoutParams(width, height);
        layoutParams.bottomMargin = 5 * settings.screenHeight / 1280;
        layoutParams.topMargin = 5 * settings.screenHeight / 1280;
        for(int i = 0; i < iconViews.length; i++){
            iconViews[i].setLayoutParams(layoutParams);
        }
        // Each effect button is a square of 220 * width / 720, e.g. 330 px at 1080 px wide, with
        // side margins of 12 * width / 720 (18 px).
        width = height = 220 * settings.screenWidth / 720;
        int mar = 12 * settings.screenWidth / 720;
        layoutParams = new LayoutParams(width, height);
        layoutParams.leftMargin = mar;
        layoutParams.rightMargin = mar;
        effectButton.setLayoutParams(layoutParams);
        rectBoxButton.setLayoutParams(layoutParams);
        shatteringButton.setLayoutParams(layoutParams);
        magicBoxButton.setLayoutParams(layoutParams);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = 10 * settings.screenHeight / 1280;
        for(int i = 0; i < iconViews.length; i++){
            titleViews[i].setLayoutParams(layoutParams);
        }
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = layoutParams.bottomMargin = 10 * settings.screenHeight / 1280;
        downloadText.setLayoutParams(layoutParams);
        // The existing params are cast to LinearLayout.LayoutParams and changed in place, so
        // valentineFrame's parent must be a LinearLayout. The changes take effect when the views
        // are first laid out after onCreate.
        layoutParams = (LayoutParams) valentineFrame.getLayoutParams();
        layoutParams.height = settings.scaleHeight(130);
        mar = 5 * settings.screenHeight / 1280;
        layoutParams.rightMargin = mar;
        layoutParams.leftMargin = mar;
        layoutParams.bottomMargin = mar;
        // The cast requires new_tag's parent to be a FrameLayout.
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) findViewById(R.id.new_tag).getLayoutParams();
        frameParams.width = frameParams.height = settings.scaleHeight(110);
        layoutParams = (LayoutParams) valentineGifIcon.getLayoutParams();
        layoutParams.width = layoutParams.height = 110 * settings.screenHeight / 1280;
        layoutParams.rightMargin = 10 * settings.screenWidth / 720;
        layoutParams = (LayoutParams) valentineGifText.getLayoutParams();
        layoutParams.topMargin = layoutParams.bottomMargin = 2 * settings.screenHeight / 1280;
    }

    /**
     * Any PERMISSION_DENIED result stops here. pendingAction maps straight to effectType: 0,
     * 1 and 2 keep their own value, and any other value gives 3. An empty result array, from a
     * dismissed prompt, stops here too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked; every request in this activity uses code 1.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        if(pendingAction == 0){
            settings.effectType = 0;
            startActivity(new Intent(getApplicationContext(), SecondScreen.class));
        }else if(pendingAction == 1) {
            settings.effectType = 1;
            startActivity(new Intent(getApplicationContext(), SecondScreen.class));
        }else if(pendingAction == 2) {
            settings.effectType = 2;
            startActivity(new Intent(getApplicationContext(), SecondScreen.class));
        }else {
            settings.effectType = 3;
            startActivity(new Intent(getApplicationContext(), SecondScreen.class));
        }
    }

    /**
     * Returns false at the first permission that is not granted. An empty permissions array yields
     * true.
     */
    private static boolean hasPermissions(Activity activity, String[] permissions) {
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // If both storage permissions are held, SecondScreen opens at once. Otherwise
        // pendingAction records the button and the system prompt is shown; the launch then
        // continues in onRequestPermissionsResult.
        if(view == effectButton){
            if (hasPermissions(this, PERMISSIONS)) {
                settings.effectType = 1;
                startActivity(new Intent(getApplicationContext(), SecondScreen.class));
            }else{
                pendingAction = 1;
                requestPermissions(PERMISSIONS, 1);
            }
        }else if(view == rectBoxButton){
            if (hasPermissions(this, PERMISSIONS)) {
                settings.effectType = 0;
                startActivity(new Intent(getApplicationContext(), SecondScreen.class));
            }else{
                pendingAction = 0;
                requestPermissions(PERMISSIONS, 1);
            }
        }else if(view == shatteringButton){
            if (hasPermissions(this, PERMISSIONS)) {
                settings.effectType = 2;
                startActivity(new Intent(getApplicationContext(), SecondScreen.class));
            }else{
                pendingAction = 2;
                requestPermissions(PERMISSIONS, 1);
            }
        }else if(view == magicBoxButton){
            if (hasPermissions(this, PERMISSIONS)) {
                settings.effectType = 3;
                startActivity(new Intent(getApplicationContext(), SecondScreen.class));
            }else{
                pendingAction = 3;
                requestPermissions(PERMISSIONS, 1);
            }
        }else if(view == valentineGif){
            // marketType chooses the store URI prefix: 0 is the Play Store scheme and 1 and 2 are
            // other store schemes. Any other value gives no prefix, so the URI is just the package
            // name. If no app handles the scheme, the matching web URL is opened instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((settings.marketType == 0 ? "market://details?id="
                        : settings.marketType == 1 ? "amzn://apps/android?p="
                        : settings.marketType == 2 ? "samsungapps://ProductDetail/" : "") + selectedPackage)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((settings.marketType == 0 ? "http://play.google.com/store/apps/details?id="
                        : settings.marketType == 1 ? "http://www.amazon.com/gp/mas/dl/android?p="
                        : settings.marketType == 2 ? "http://www.samsungapps.com/appquery/appDetail.as?appId=" : "") + selectedPackage)));
            }
        }
        // Runs after the if chain on every click, opening the Play Store page for whichever app
        // tile matches the clicked view.
        for(int i = 0; i < iconViews.length; i++){
            if(view == appLayouts[i]){
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNames[i])));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageNames[i])));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {   //Exit Dialog
        // The dialog is built on the first back press only, then reused, so its sizes come from
        // the screen size recorded at that time.
        if (exitDialog == null) {
            exitDialog = new Dialog(this, R.style.Theme_Transparent);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(R.layout.exit);
            exitDialog.setCancelable(true);
            exitAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
            LinearLayout mainLinear = (LinearLayout) exitDialog.findViewById(R.id.main_linear);
            TextView titleText = (TextView) exitDialog.findViewById(R.id.title);
            TextView contentText = (TextView) exitDialog.findViewById(R.id.desc);
            LinearLayout buttonLinear = (LinearLayout) exitDialog.findViewById(R.id.button_linear);
            TextView exitButton = (TextView) exitDialog.findViewById(R.id.exit);
            // rateButton is kept in a field so the show step below can animate it.
            rateButton = (TextView) exitDialog.findViewById(R.id.rate);
            TextView laterButton = (TextView) exitDialog.findViewById(R.id.later);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * settings.screenWidth / 720);
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * settings.screenWidth / 720);
            exitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * settings.screenWidth / 720);
            rateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * settings.screenWidth / 720);
            laterButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * settings.screenWidth / 720);
            // The button row is 670 * width / 720 wide, e.g. 1005 px at 1080 px wide. Its three
            // buttons each have weight 1 and split that width evenly.
            int w = 670 * settings.screenWidth / 720;
            int h = 100 * settings.screenHeight / 1280;

            LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
            titleTextParams.bottomMargin = 15 * settings.screenHeight / 1280;
            titleText.setLayoutParams(titleTextParams);

            LinearLayout.LayoutParams buttonLinearParams = new LinearLayout.LayoutParams(w, h);
            buttonLinearParams.bottomMargin = 15 * settings.screenHeight / 1280;
            buttonLinearParams.topMargin =  55 * settings.screenHeight / 1280;
            buttonLinear.setLayoutParams(buttonLinearParams);

            LinearLayout.LayoutParams butonParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            exitButton.setLayoutParams(butonParam);
            laterButton.setLayoutParams(butonParam);

            LinearLayout.LayoutParams ratButonParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            int m = 20 * settings.screenWidth / 720;
            ratButonParam.leftMargin = m;
            ratButonParam.rightMargin = m;
            rateButton.setLayoutParams(ratButonParam);

            FrameLayout.LayoutParams mainLinearParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            m = 10 * settings.screenWidth / 720;
            mainLinearParams.leftMargin = m;
            mainLinearParams.rightMargin = m;
            mainLinear.setLayoutParams(mainLinearParams);

            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exit closes this activity. Later only dismisses the dialog.
                    finish();
                }
            });

            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((settings.marketType == 0 ? "market://details?id="
                                : settings.marketType == 1 ? "amzn://apps/android?p="
                                : settings.marketType == 2 ? "samsungapps://ProductDetail/" : "") + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((settings.marketType == 0 ? "http://play.google.com/store/apps/details?id="
                                : settings.marketType == 1 ? "http://www.amazon.com/gp/mas/dl/android?p="
                                : settings.marketType == 2 ? "http://www.samsungapps.com/appquery/appDetail.as?appId=" : "") + getPackageName())));
                    }
                }
            });

            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(exitDialog != null && exitDialog.isShowing()){
                        exitDialog.dismiss();
                    }
                }
            });
        }
        // The scale animation starts only if the rate button has no animation attached, so
        // repeated back presses do not restart it.
        if (exitDialog != null && !exitDialog.isShowing()) {
            exitDialog.show();
            if(rateButton.getAnimation() == null) {
                rateButton.startAnimation(exitAnimation);
            }
        }
    }

    /**
     * Fetches remote config in the background and returns null. Any exception is swallowed, which
     * leaves the settings from onCreate in place.
     */
    private final class FetchConfigTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return fetchConfig();
        }

        private String fetchConfig() {
            String queryResult = "";
            try {
                List<NameValuePair> paramsList = new ArrayList<>();
                queryResult = apiClient.makeHttpRequest(SS.encryptTextDefault(ServerUrls.urls[7]), "GET", paramsList);
                // The response is used only if its text contains "data". It updates SS's name and
                // new-layout flag, then reruns loadEffectState on this background thread so ids
                // and effectIds match the new flag.
                if (queryResult.contains("data")) {
                    SS.setName(SS.getVersion(queryResult));
                    SS.setNew(SS.isNewLayout(queryResult));
                    loadEffectState();
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Fetches details of the app to promote. The background part fills appName, selectedPackage
     * and logoUrl; onPostExecute then updates the banner on the UI thread.
     */
    private final class FetchAppInfoTask extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground and read in onPostExecute. It keeps the banner unchanged when the
         * request or parsing fails.
         */
        boolean loaded = false;

        @Override
        protected String doInBackground(String... params) {
            return fetchAppInfo();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (loaded) {
                valentineGifText.setText(appName);
                settings.assetFileName = "array2.json";
                // The logo URL is the processed text of array2.json followed by logoUrl.
                // noPlaceholder keeps the current icon until the new image arrives, and a failed
                // load leaves it unchanged.
                Picasso.with(getApplicationContext()).load(SS.encryptTextDefault(settings.readAsset(getApplicationContext())) + logoUrl).noPlaceholder().into(valentineGifIcon, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }

        private String fetchAppInfo() {
            String queryResult = "";
            try {
                List<NameValuePair> paramsList = new ArrayList<>();
                // Posts this app's package name as the "app" parameter to the address derived from
                // array1.json.
                paramsList.add(new BasicNameValuePair("app", getPackageName()));
                settings.assetFileName = "array1.json";
                queryResult = apiClient.makeHttpRequest(SS.encryptTextDefault(settings.readAsset(getApplicationContext())), "POST", paramsList);
                if (queryResult.contains("data")) {
                    // Reads name, package and logo from data[0]. Each needs its own JSONObject
                    // parse, and any missing key throws before loaded becomes true.
                    appName = new JSONObject(queryResult).getJSONArray("data").getJSONObject(0).getString("name");
                    selectedPackage = new JSONObject(queryResult).getJSONArray("data").getJSONObject(0).getString("package");
                    logoUrl = new JSONObject(queryResult).getJSONArray("data").getJSONObject(0).getString("logo");
                    loaded = true;
                    // data[1].link is optional. If it is missing, the throw is caught here, and
                    // the app info already read still counts as loaded.
                    try {
                        SS.lastMessage = new JSONObject(queryResult).getJSONArray("data").getJSONObject(1).getString("link");
                    }catch (Exception e){
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Downloads a JSON array from settings.imageListUrl and keeps only entries whose text contains
     * ".jpg" in settings.names.
     */
    private final class FetchImageListTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return fetchImageList();
        }

        private String fetchImageList() {
            String queryResult = "";
            try {
                List<NameValuePair> paramsList = new ArrayList<>();
                queryResult = apiClient.makeHttpRequest(settings.imageListUrl, "GET", paramsList);
                JSONArray jsonArray = new JSONArray(queryResult);
                // A new list is assigned only after the response parses as a JSON array, so a
                // failed request or parse leaves the previous settings.names unchanged.
                settings.names = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry has its own try, so one bad entry is skipped and the rest are
                    // still read.
                    try {
                        if (jsonArray.getString(i).contains(".jpg")) {
                            settings.names.add(jsonArray.getString(i));
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
    }
}
