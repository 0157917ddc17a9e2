/*
 * Robolectric tests that drive the editor along the same route a user takes: the home screen's
 * effect button, then SecondScreen's gallery pick of a generated photo, then MainActivity, with
 * the content server from AppTestSupport answering its network requests. Most tests open the
 * editor online and wait for the save button to become visible, which the tests use as the sign
 * that loading has finished. They then check overlays, strips, tint, transforms, effects, touch,
 * saving, the save dialog's buttons and interstitial timing. Pixels are read from drawn views or
 * from drawable bitmaps.
 */
package com.lab.PhotoLabEffects;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.Ragnarok.BitmapFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give 720x1280 px at xhdpi's double density, so the picked 1200 px photo is scaled
 * to 720 px wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {
    @Before
    public void setUp() throws Exception {
        // Every test needs the server. startServer starts it only once per JVM, so calling it in
        // each setUp costs little.
        AppTestSupport.startServer();
    }

    /** A photo the user picks: left half red, right half blue. */
    static Uri photo() throws Exception {
        // 1200x900 is wider than the 720 px screen, so SecondScreen scales it to 720x540.
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < 900; y++) {
            for (int x = 600; x < 1200; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        // Written to the cache dir so that a file Uri can be returned as the pick result.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens the editor as the user does: a mode on the home screen, a picked photo, then MainActivity. */
    static MainActivity openEditor(boolean online) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeScreenTest.STORAGE);
        MainScreen home = Robolectric.buildActivity(MainScreen.class).setup().get();
        home.effectButton.performClick();
        // Replays the intent that the home screen started into a real SecondScreen, whose onCreate
        // fires the picker request at once.
        SecondScreen pick = Robolectric.buildActivity(SecondScreen.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Intent request = shadowOf(pick).getNextStartedActivity();
        assertEquals("image/*", request.getType());
        // Returns the generated photo as the picker's answer, which runs SecondScreen's decode and
        // scaling.
        shadowOf(pick).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo()));
        Intent next = shadowOf(pick).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(pick.isFinishing());
        if (!online) {
            // Called just before the editor is built, so the editor has no network from the start.
            HomeScreenTest.goOffline();
        }
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        if (online) {
            // Up to 20 seconds of waiting gives the editor's worker threads time to finish
            // loading.
            assertTrue(AppTestSupport.waitFor(() -> editor.saveButton.getVisibility() == View.VISIBLE, 20));
        }
        return editor;
    }

    @Test
    public void cancelledPickGoesBackHome() throws Exception {
        SecondScreen pick = Robolectric.buildActivity(SecondScreen.class).setup().get();
        // RESULT_CANCELED with null data takes SecondScreen's early path, which finishes without
        // starting the editor.
        shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(pick.isFinishing());
        assertNull(shadowOf(pick).getNextStartedActivity());
    }

    static int overlayPixel(MainActivity editor, int x, int y) {
        // Reads the overlay's own bitmap rather than the drawn view, so x and y are in the
        // overlay's pixels.
        return ((BitmapDrawable) editor.selectedFrame.getDrawable()).getBitmap().getPixel(x, y);
    }

    static int thumbnailPixel(ImageView thumbnail) throws Exception {
        // Thumbnails load asynchronously, and there is no pixel to read until a BitmapDrawable has
        // been set.
        assertTrue(AppTestSupport.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable, 20));
        return ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(75, 75);
    }

    /** Waits for the overlay that a category or thumbnail asked for. */
    static void waitForOverlay(MainActivity editor, ImageView thumbnail) throws Exception {
        // The test treats an equal pixel at 75,75 in the overlay and in the thumbnail as meaning
        // that the same image was loaded into both.
        int expected = thumbnailPixel(thumbnail);
        assertTrue(AppTestSupport.waitFor(() -> editor.saveButton.getVisibility() == View.VISIBLE
                && overlayPixel(editor, 75, 75) == expected, 20));
    }

    @Test
    public void openingShowsPhotoFirst3dOverlayAndEveryStrip() throws Exception {
        MainActivity editor = openEditor(true);
        // 1200x900 scaled to the 720 px screen width gives a height of 900 * 720 / 1200 = 540.
        assertEquals(720, SS.getInstance().image.getWidth());
        assertEquals(540, SS.getInstance().image.getHeight());
        assertEquals(View.VISIBLE, editor.threedLayout.getVisibility());
        assertEquals(View.GONE, editor.flareLayout.getVisibility());
        waitForOverlay(editor, editor.threedImages[0]);
        // These are the last index of each strip. Reading a pixel from each proves that every
        // strip filled up to its end.
        ImageView[] lastThumbnails = {editor.threedImages[18], editor.branchImages[9], editor.smokeImages[4],
                editor.maskImages[11], editor.pixelImages[24], editor.shapeImages[14], editor.flareImages[61], editor.effectImages[19]};
        for (ImageView thumbnail : lastThumbnails) {
            thumbnailPixel(thumbnail);
        }
        Bitmap frame = AppTestSupport.draw(editor.photoFrame);
        // x 100 and x 600 fall on the two halves of the drawn photo.
        assertEquals(Color.RED, frame.getPixel(100, 600));
        assertEquals(Color.BLUE, frame.getPixel(600, 600));
        // Saved under target only for checking by eye; nothing is asserted on it.
        AppTestSupport.savePng(editor.getWindow().getDecorView(), "editor.png");
    }

    @Test
    public void offlineOpeningShowsBannerHidesSaveAndRefusesSave() throws Exception {
        MainActivity editor = openEditor(false);
        assertEquals(View.VISIBLE, editor.internetText.getVisibility());
        assertEquals(View.GONE, editor.saveButton.getVisibility());
        // Calls onClick directly because the hidden button can't be tapped; the handler must still
        // refuse to save.
        editor.onClick(editor.saveButton);
        assertEquals("Please Check your Internet connection!", ShadowToast.getTextOfLatestToast());
        assertNull(editor.savedPath);
    }

    @Test
    public void categoriesShowTheirStripMarkTheirButtonAndLoadTheFirstOverlay() throws Exception {
        MainActivity editor = openEditor(true);
        View[] buttons = {editor.branchButton, editor.cloudButton, editor.maskButton, editor.pixelButton,
                editor.shapeButton, editor.flareButton, editor.threedButton};
        View[] strips = {editor.branchLayout, editor.smokeLayout, editor.maskLayout, editor.pixelLayout,
                editor.shapeLayout, editor.flareLayout, editor.threedLayout};
        ImageView[] firsts = {editor.branchImages[0], editor.smokeImages[0], editor.maskImages[0], editor.pixelImages[0],
                editor.shapeImages[0], editor.flareImages[0], editor.threedImages[0]};
        // The expected background resources for each active button, in the same order as buttons
        // and strips. The resource names are used as they stand.
        int[] active = {R.drawable.branck_defualt, R.drawable.smoke_default, R.drawable.mask_default, R.drawable.pixel_default,
                R.drawable.shape_default, R.drawable.flare_default, R.drawable.threed_default};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            waitForOverlay(editor, firsts[i]);
            assertEquals(View.VISIBLE, strips[i].getVisibility());
            // getCreatedFromResId tells which drawable resource the background was inflated from.
            assertEquals(active[i], shadowOf(buttons[i].getBackground()).getCreatedFromResId());
            for (View other : strips) {
                // Exactly one strip is visible after each click.
                assertTrue(other == strips[i] || other.getVisibility() == View.GONE);
            }
        }
        Bitmap overlay = editor.currentBitmap;
        editor.effectButton.performClick();
        // A condition that never holds simply lets one second of looper time and worker-thread
        // time pass.
        AppTestSupport.waitFor(() -> false, 1);
        assertEquals(View.VISIBLE, editor.effectLayout.getVisibility());
        assertEquals(View.GONE, editor.colorButton.getVisibility());
        // Opening the effects keeps the same overlay bitmap object and hides the colour button.
        assertSame(overlay, editor.currentBitmap);
    }

    @Test
    public void thumbnailTapLoadsItsOverlayAndMarksIt() throws Exception {
        MainActivity editor = openEditor(true);
        editor.shapeButton.performClick();
        editor.shapeImages[7].performClick();
        waitForOverlay(editor, editor.shapeImages[7]);
        // Only the tapped thumbnail's select view gets the selected background, and the first
        // thumbnail's background is cleared.
        assertEquals(R.drawable.selected, shadowOf(editor.shapeSelects[7].getBackground()).getCreatedFromResId());
        assertNull(editor.shapeSelects[0].getBackground());
        // an overlay missing on the server
        SS.getInstance().imageUrlTemplate = SS.getInstance().imageUrlTemplate.replace("/images/", "/missing/");
        // With the template pointing at a path the server doesn't serve, the load fails. The test
        // only needs the progress bar to clear and Save to stay visible.
        editor.shapeImages[3].performClick();
        assertTrue(AppTestSupport.waitFor(() -> editor.progressBar.getVisibility() == View.GONE, 20));
        assertEquals(View.VISIBLE, editor.saveButton.getVisibility());
    }

    @Test
    public void sliderSetsOverlayOpacity() throws Exception {
        MainActivity editor = openEditor(true);
        assertEquals(0.6f, editor.selectedFrame.getAlpha(), 0.001f);
        editor.seekBar.setProgress(45);
        // The overlay starts at 0.6 alpha, and the slider sets alpha to progress / 100, so 45
        // gives 0.45.
        assertEquals(0.45f, editor.selectedFrame.getAlpha(), 0.001f);
    }

    @Test
    public void pickedColourTintsOverlayAndSurvivesCategorySwitchButNotFlares() throws Exception {
        MainActivity editor = openEditor(true);
        editor.colorButton.performClick();
        assertTrue(editor.colorDialog.isShowing());
        editor.colorPicker.setColor(Color.GREEN);
        editor.colorDialog.findViewById(R.id.close).performClick();
        assertFalse(editor.colorDialog.isShowing());
        // SRC_ATOP tints only where the overlay is opaque. The expected filter uses the colour as
        // read back from the picker.
        PorterDuffColorFilter tint = new PorterDuffColorFilter(editor.colorPicker.getColor(), PorterDuff.Mode.SRC_ATOP);
        assertEquals(tint, editor.selectedFrame.getColorFilter());
        editor.maskButton.performClick();
        assertEquals(tint, editor.selectedFrame.getColorFilter());
        editor.flareButton.performClick();
        // Flares reset the tint to colour 0 instead of removing the filter.
        assertEquals(new PorterDuffColorFilter(0, PorterDuff.Mode.SRC_ATOP), editor.selectedFrame.getColorFilter());
    }

    @Test
    public void rotateAndFlipsTurnTheOverlay() throws Exception {
        MainActivity editor = openEditor(true);
        // the overlay's disc starts at the top left
        assertNotEquals(0, Color.alpha(overlayPixel(editor, 40, 40)));
        // With the disc first at 40,40, flipButton mirrors it to 160,40, flipButton1 then moves it
        // to 160,160, and rotate moves it from there to 40,160.
        editor.flipButton.performClick();
        assertEquals(0, Color.alpha(overlayPixel(editor, 40, 40)));
        assertNotEquals(0, Color.alpha(overlayPixel(editor, 160, 40)));
        editor.flipButton1.performClick();
        assertNotEquals(0, Color.alpha(overlayPixel(editor, 160, 160)));
        editor.rotateButton.performClick();
        assertNotEquals(0, Color.alpha(overlayPixel(editor, 40, 160)));
        assertEquals(0, Color.alpha(overlayPixel(editor, 160, 160)));
    }

    @Test
    public void effectThumbnailsApplyTheirStyleToTheOriginalAndZeroRestoresIt() throws Exception {
        MainActivity editor = openEditor(true);
        editor.effectButton.performClick();
        // Kept to prove that effects start from this untouched original and never replace it.
        Bitmap original = editor.originalBitmap;
        editor.effectImages[8].performClick();
        // Effect 8 is expected to turn the point 100,355 cyan.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.draw(editor.photoSortrView).getPixel(100, 355) == Color.CYAN, 20));
        editor.effectImages[12].performClick();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.draw(editor.photoSortrView).getPixel(300, 355) != Color.CYAN, 20));
        // Effect 12 must equal changeStyle applied to the original with these arguments, which
        // shows it is not stacked on top of effect 8.
        assertTrue(editor.effectBitmap.sameAs(BitmapFilter.changeStyle(original, 12, 240, 270, 360)));
        assertNotEquals(Color.RED, AppTestSupport.draw(editor.photoSortrView).getPixel(300, 355));
        editor.effectImages[0].performClick();
        // Index 0 brings back the unfiltered red photo. The test asserts this without waiting, so
        // the restore takes effect at once.
        assertEquals(Color.RED, AppTestSupport.draw(editor.photoSortrView).getPixel(100, 355));
        assertSame(original, editor.originalBitmap);
    }

    @Test
    public void onePhotoFingerMovesItAndTwoZoomIt() throws Exception {
        MainActivity editor = openEditor(true);
        View view = editor.photoSortrView;
        assertEquals(Color.RED, AppTestSupport.draw(view).getPixel(100, 355));
        // Dragging 400 px to the right moves the photo off x 100, and 600,40 lies above the photo,
        // so both points read transparent.
        touch(view, MotionEvent.ACTION_DOWN, 300, 355);
        touch(view, MotionEvent.ACTION_MOVE, 700, 355);
        touch(view, MotionEvent.ACTION_UP, 700, 355);
        assertEquals(0, Color.alpha(AppTestSupport.draw(view).getPixel(100, 355)));
        assertEquals(0, Color.alpha(AppTestSupport.draw(view).getPixel(600, 40)));
        touch(view, MotionEvent.ACTION_DOWN, 500, 355);
        // The second finger at 600 sets lastSpan to 100. Moving it to 700 makes the span 200,
        // which doubles the scale so the photo reaches up to y 40.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 355, 600, 355);
        touch(view, MotionEvent.ACTION_MOVE, 500, 355, 700, 355);
        assertNotEquals(0, Color.alpha(AppTestSupport.draw(view).getPixel(600, 40)));
    }

    static void touch(View view, int action, float... xy) {
        // The arguments are x,y pairs, one pair per pointer, and the pointers get ids 0, 1 and so
        // on in order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Goes through dispatchTouchEvent so that the view's onTouchEvent receives it the way a
        // real touch would.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static MainActivity saveEdit() throws Exception {
        MainActivity editor = openEditor(true);
        editor.saveButton.performClick();
        // Saving counts as done once its dialog is showing and the dialog's progress bar has
        // hidden.
        assertTrue(AppTestSupport.waitFor(() -> editor.saveDialog != null && editor.saveDialog.isShowing()
                && editor.saveProgressBar.getVisibility() == View.GONE, 20));
        return editor;
    }

    @Test
    public void saveWritesFramePngAndShowsItsPreview() throws Exception {
        MainActivity editor = saveEdit();
        File saved = new File(editor.savedPath);
        assertEquals("Photo Lab Effect", saved.getParentFile().getName());
        // Only the form of the timestamped name is checked, since its digits depend on the clock.
        assertTrue(saved.getName().matches("photo_shattering_\\d{8}_\\d{6}\\.png"));
        Bitmap png = android.graphics.BitmapFactory.decodeStream(new java.io.FileInputStream(saved));
        assertEquals(editor.photoFrame.getWidth(), png.getWidth());
        assertEquals(Color.BLUE, png.getPixel(600, 600));
        // 75 * 710 / 200 is 266 in integer math, and the saved image must not show the plain red
        // photo at 266,266.
        assertNotEquals(Color.RED, png.getPixel(75 * 710 / 200, 75 * 710 / 200));
        assertNotNull(((ImageView) editor.saveDialog.findViewById(R.id.image)).getDrawable());
        // Lets one second of looper time pass before the dialog is drawn to a PNG.
        AppTestSupport.waitFor(() -> false, 1);
        AppTestSupport.savePng(editor.saveDialog.getWindow().getDecorView(), "save-dialog.png");
    }

    @Test
    public void saveIntoUnwritableFolderSaysSoAndShowsNoDialog() throws Exception {
        MainActivity editor = openEditor(true);
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file with the folder's name stops the save folder from being created, so the
        // save must fail.
        assertTrue(new File(pictures, "Photo Lab Effect").createNewFile());
        editor.saveButton.performClick();
        assertTrue(AppTestSupport.waitFor(() -> "Could not save the photo!".equals(ShadowToast.getTextOfLatestToast()), 20));
        assertNull(editor.saveDialog);
        // Whatever dialog was shown last must not be left showing.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveDialogSharesRatesAndCloses() throws Exception {
        MainActivity editor = saveEdit();
        editor.saveDialog.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The saved photo is shared as a file Uri of savedPath.
        assertEquals(Uri.fromFile(new File(editor.savedPath)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(editor.saveDialog.isShowing());

        // Each button closes the dialog, so it is shown again before the next click.
        editor.saveDialog.show();
        editor.saveDialog.findViewById(R.id.whatsapp_btn).performClick();
        // Before that package is installed, the button only shows a toast and starts nothing.
        // After installPackage, it starts an intent addressed to that package.
        assertEquals("Whats app not installed!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(editor.getPackageManager()).installPackage(whatsapp);
        editor.saveDialog.show();
        editor.saveDialog.findViewById(R.id.whatsapp_btn).performClick();
        assertEquals("com.whatsapp", shadowOf(editor).getNextStartedActivity().getPackage());

        editor.saveDialog.show();
        editor.saveDialog.findViewById(R.id.rate_btn).performClick();
        assertEquals("market://details?id=com.lab.PhotoLabEffects", shadowOf(editor).getNextStartedActivity().getDataString());
        editor.saveDialog.findViewById(R.id.close).performClick();
        assertFalse(editor.saveDialog.isShowing());
        // close only hides the dialog, while home finishes the editor.
        assertFalse(editor.isFinishing());
        editor.saveDialog.show();
        editor.saveDialog.findViewById(R.id.home).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backButtonShowsDueAdAndClosesButBackKeyIsIgnored() throws Exception {
        MainActivity editor = openEditor(true);
        // The system back key is ignored, while the on-screen back button closes the editor.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        com.google.android.gms.ads.InterstitialAd loaded = SS.getInstance().googleInterstitial;
        assertTrue(loaded.isLoaded());
        // Advancing the main looper's clock moves SystemClock.uptimeMillis under Robolectric, so
        // showAd's timer has run out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(SS.AD_TIMER_MS));
        editor.backButton.performClick();
        // A shown ad reports that it is no longer loaded, and that is how the test sees it was
        // shown. By then SS has already put a new ad in googleInterstitial, which is why the old
        // reference is kept.
        assertFalse(loaded.isLoaded());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void actionsPastTheIntervalShowAnInterstitial() throws Exception {
        MainActivity editor = openEditor(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(SS.AD_TIMER_MS));
        com.google.android.gms.ads.InterstitialAd loaded = SS.getInstance().googleInterstitial;
        // The counter is reset so that adInterval clicks fill it without showing an ad. The next
        // click shows the ad and sets the counter back to 0.
        SS.getInstance().adCounter = 0;
        for (int i = 0; i < SS.getInstance().adInterval; i++) {
            editor.threedButton.performClick();
        }
        assertTrue(loaded.isLoaded());
        editor.threedButton.performClick();
        assertFalse(loaded.isLoaded());
        assertEquals(0, SS.getInstance().adCounter);
    }
}
