/*
 * Holds process-wide state in the Application subclass: onCreate stores the instance in a static
 * field, and getInstance and every static preference accessor rely on it. Asset reading,
 * screen-relative scaling, the network check and parsing of the config reply are stand-alone
 * helpers, while the preference getters and setters share one private preferences file named
 * settings. The ad methods share googleInterstitial, facebookInterstitial and adTimerStart. The
 * load methods create a fresh ad, and showAd shows whichever one is loaded, starts loading a
 * replacement for that network and restarts the timer.
 */
package com.lab.PhotoLabEffects;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.android.gms.ads.AdRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state: screen size, the settings read from the assets, the saved effect flags,
 * the photo handed to the editor, and the interstitial ads.
 */
public class SS extends Application {
    private static SS instance;
    /** An interstitial may show again this long after the last one, without being forced. */
    static final long AD_TIMER_MS = 60000;

    public int screenWidth, screenHeight;
    public String encryptionKey, assetFileName;
    public String imageListUrl, number, imageUrlTemplate;
    public static String lastMessage;
    public List<String> names = new ArrayList<>();
    public String[] ids;
    public List<Integer> effectIds = new ArrayList<>();
    public int effectType;
    /** 0 Play store, 1 Amazon, 2 Samsung. */
    public int marketType = 0;
    public Bitmap image;
    public int adCounter;
    public int adInterval = 3;
    long adTimerStart;
    com.google.android.gms.ads.InterstitialAd googleInterstitial;
    com.facebook.ads.InterstitialAd facebookInterstitial;

    @Override
    public void onCreate() {
        super.onCreate();
        // prefs() dereferences this field, so a static accessor called before onCreate throws a
        // NullPointerException.
        instance = this;
    }

    public static SS getInstance() {
        return instance;
    }

    public String readAsset(Context context) {
        // assetFileName must be set first. Any IOException, such as a missing asset, yields an
        // empty string instead of an exception.
        try (InputStream in = context.getAssets().open(assetFileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, so the loop stops on any count that is not above
            // zero.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 and trimmed, so a trailing newline in the asset is dropped.
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** The assets that ship here hold plain addresses, so the text is returned as given. */
    public String encryptText(String text) {
        return text;
    }

    public static String encryptTextDefault(String text) {
        return text;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no active network, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static SharedPreferences prefs() {
        // Each call looks up the same private file. apply writes to disk in the background, so the
        // setters don't wait for the write to finish.
        return instance.getSharedPreferences("settings", MODE_PRIVATE);
    }

    public static String getNumber() {
        return prefs().getString("number", "");
    }

    public static void setNumber(String value) {
        prefs().edit().putString("number", value).apply();
    }

    public static String getLock() {
        return prefs().getString("lock", "");
    }

    public static void setLock(String value) {
        prefs().edit().putString("lock", value).apply();
    }

    public static String getName() {
        return prefs().getString("name", "");
    }

    public static void setName(String value) {
        prefs().edit().putString("name", value).apply();
    }

    public static boolean isNew() {
        return prefs().getBoolean("new", false);
    }

    public static void setNew(boolean value) {
        prefs().edit().putBoolean("new", value).apply();
    }

    /** The config reply is {"data":[{"version":...,"new_layout":...}]}. */
    public static String getVersion(String reply) throws Exception {
        // Only the first element of data is read. A missing key, a wrong type or an empty array
        // throws a JSONException to the caller.
        return new JSONObject(reply).getJSONArray("data").getJSONObject(0).getString("version");
    }

    public static boolean isNewLayout(String reply) throws Exception {
        return new JSONObject(reply).getJSONArray("data").getJSONObject(0).getBoolean("new_layout");
    }

    /** Scales a width given for a 720 px wide screen. */
    public int scaleWidth(int value) {
        // Multiplies before dividing so integer division loses less: on a 1080 px wide screen, 100
        // becomes 100 * 1080 / 720 = 150.
        return value * screenWidth / 720;
    }

    /** Scales a height given for a 1280 px tall screen. */
    public int scaleHeight(int value) {
        // On a 1920 px tall screen, 64 becomes 64 * 1920 / 1280 = 96.
        return value * screenHeight / 1280;
    }

    public void loadGoogleAd(Context context) {
        // Each call replaces the previous Google ad object, so after showAd the field holds a new
        // ad that is still loading.
        googleInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
        googleInterstitial.setAdUnitId(context.getString(R.string.interstitial_id));
        googleInterstitial.loadAd(new AdRequest.Builder().build());
    }

    public void loadFacebookAd(Context context) {
        facebookInterstitial = new com.facebook.ads.InterstitialAd(context, context.getString(R.string.interstitial_id_fb));
        facebookInterstitial.loadAd();
    }

    public void startAdTimer() {
        // Uses uptimeMillis, the same clock that showAd compares against, so the two must stay on
        // the same clock.
        adTimerStart = SystemClock.uptimeMillis();
    }

    /** Shows a loaded interstitial when forced or once the timer has run out. */
    public void showAd(Context context, boolean force) {
        // Unless forced, nothing shows until AD_TIMER_MS has passed since startAdTimer. With the
        // timer started at 10000 ms, a call at 50000 ms returns, since 40000 < 60000, and a call
        // at 70000 ms goes on. adTimerStart is 0 until the timer is first started, so before that
        // only the uptime counts.
        if (!force && SystemClock.uptimeMillis() - adTimerStart < AD_TIMER_MS) {
            return;
        }
        // Google comes first. Facebook is tried only when no Google ad is loaded.
        if (googleInterstitial != null && googleInterstitial.isLoaded()) {
            googleInterstitial.show();
            loadGoogleAd(context);
        } else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
            loadFacebookAd(context);
        } else {
            // With nothing loaded, the timer is left alone, so the next call can show as soon as
            // an ad has arrived.
            return;
        }
        // Reached only after an ad was shown.
        startAdTimer();
    }
}
