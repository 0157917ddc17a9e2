/*
 * These Robolectric tests drive the home activity MainScreen against the local content server,
 * which setUp starts before each test. Most results are read from the SS singleton and its static
 * getters and setters, and from the screen's views and dialogs. goOffline must run before an
 * activity is built so that the screen takes its offline path. launchOnline waits for the last
 * fetch to finish. handles and nextStarted check which activity or page a click opens, reduced to
 * one comparable string.
 */
package com.lab.PhotoLabEffects;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Used both to grant and to check the request, so its order must match what the screen asks
     * for.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes ConnectivityManager report no connection, so an activity
        // built after this fetches nothing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Launches the home screen and waits for the last of its three fetches, the image list. */
    static MainScreen launchOnline() throws Exception {
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        // waitFor polls the condition up to the given limit and gives false if it never holds,
        // which fails the assert.
        assertTrue(AppTestSupport.waitFor(() -> !SS.getInstance().names.isEmpty(), 20));
        return screen;
    }

    /** Lets the package manager resolve a VIEW intent for the given address, as an installed app would. */
    static void handles(String address) {
        // Registers a resolve for this exact VIEW intent. With checkActivities(true), starting an
        // intent that nothing resolves throws ActivityNotFoundException.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), info);
    }

    static String nextStarted(MainScreen screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Data comes first, for store and web pages, then the explicit component's class, for
        // SecondScreen, then the action, for the permission request. Null means nothing was
        // started, which the denied-permission case relies on.
        return intent == null ? null : intent.getDataString() != null ? intent.getDataString()
                : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void launchReadsSettingsShowsBannersAndClosesLoadingDialog() throws Exception {
        MainScreen screen = launchOnline();
        SS settings = SS.getInstance();
        assertEquals(screen.getResources().getDisplayMetrics().widthPixels, settings.screenWidth);
        assertEquals("http://127.0.0.1:8765/list", settings.imageListUrl);
        assertEquals("http://127.0.0.1:8765/images/JAINEX", settings.imageUrlTemplate);
        assertEquals("1", SS.getNumber());
        // the first session's flags are rebuilt for the layout that the config names
        assertEquals("1", settings.ids[13]);
        assertEquals(View.VISIBLE, screen.adBar.getVisibility());
        // The Facebook banner is the container's first child, and it reads "Ad" once loadAd has
        // run.
        TextView facebookBanner = (TextView) ((android.view.ViewGroup) screen.findViewById(R.id.adbar_facebook)).getChildAt(0);
        assertEquals("Ad", facebookBanner.getText().toString());
        // The loading dialog is the last dialog made, and it must be closed once the fetches end.
        assertSame(screen.adDialog, ShadowDialog.getLatestDialog());
        assertFalse(screen.adDialog.isShowing());
    }

    @Test
    public void offlineLaunchBuildsClassicFlagsAndFetchesNothing() throws Exception {
        goOffline();
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        // The condition never holds, so this only lets two units of waiting pass for any
        // background work, and its result is ignored.
        AppTestSupport.waitFor(() -> false, 2);
        String[] ids = SS.getInstance().ids;
        assertEquals(150, ids.length);
        assertEquals("1", ids[14]);
        assertEquals("0", ids[13]);
        assertEquals("1", ids[95]);
        // The saved lock is Arrays.toString of the flags, such as "[1, 0, 1]", the form that
        // setLock is given later and that is read back into the flags.
        assertEquals(Arrays.toString(ids), SS.getLock());
        // The classic layout gives 10 effects, and the new layout gives 19.
        assertEquals(10, SS.getInstance().effectIds.size());
        assertNull(screen.adDialog);
        assertEquals("com.effect.photopaintsketch", screen.selectedPackage);
        assertEquals("1.0", SS.getName());
    }

    @Test
    public void flagsFollowTheNewLayoutAndSavedFlagsComeBack() throws Exception {
        goOffline();
        // The new-layout flag must be set before launch to select that layout.
        SS.setNew(true);
        Robolectric.buildActivity(MainScreen.class).setup();
        assertEquals("1", SS.getInstance().ids[13]);
        assertEquals("0", SS.getInstance().ids[14]);
        assertEquals(19, SS.getInstance().effectIds.size());
        // With a saved lock, the next launch restores it as is: "[1, 0, 1]" gives three flags, not
        // 150.
        SS.setLock("[1, 0, 1]");
        Robolectric.buildActivity(MainScreen.class).setup();
        assertArrayEquals(new String[] {"1", "0", "1"}, SS.getInstance().ids);
    }

    @Test
    public void laterLaunchFetchesConfigAppInfoAndJpgNames() throws Exception {
        // A number and a lock already saved make this a later launch, and the lock survives it.
        SS.setNumber("1");
        SS.setLock("[0, 1]");
        MainScreen screen = launchOnline();
        // The icon only becomes a BitmapDrawable after its download from /icons/, so this waits
        // for both late fetches.
        assertTrue(AppTestSupport.waitFor(() -> SS.getInstance().names.contains("frame4.jpg")
                && screen.valentineGifIcon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 20));
        assertEquals("2.0", SS.getName());
        assertTrue(SS.isNew());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), SS.getInstance().effectIds);
        assertArrayEquals(new String[] {"0", "1"}, SS.getInstance().ids);
        assertEquals("Sketch Pencil - Photo Art", screen.valentineGifText.getText().toString());
        assertEquals("com.sketch.photopencil", screen.selectedPackage);
        assertEquals("market://details?id=com.sketch.photopencil", SS.lastMessage);
        assertEquals(Arrays.asList("frame1.jpg", "frame2.jpg", "frame4.jpg"), SS.getInstance().names);
    }

    @Test
    public void appInfoReplyWithoutDataKeepsDefaults() throws Exception {
        // With the file moved, the server answers /app with {"success":false}, so the screen keeps
        // its built-in promoted app.
        File info = new File("stubs/server/data/apps/com.lab.PhotoLabEffects.json");
        File aside = new File("target/app-info-aside.json");
        assertTrue(info.renameTo(aside));
        try {
            MainScreen screen = launchOnline();
            assertEquals("Water Paint - Photo Sketch Effect", screen.valentineGifText.getText().toString());
            assertEquals("com.effect.photopaintsketch", screen.selectedPackage);
            assertEquals("market://details?id=com.effect.photopaintsketch", SS.lastMessage);
        } finally {
            // The file is moved back even when an assert fails, so later tests still get app info.
            assertTrue(aside.renameTo(info));
        }
    }

    @Test
    public void modeButtonsOpenThePickerWithTheirEffectType() throws Exception {
        goOffline();
        // Granting first lets each button open the picker without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        View[] buttons = {screen.rectBoxButton, screen.effectButton, screen.shatteringButton, screen.magicBoxButton};
        // Each button's index in the array is the effect type it sets: 0 to 3.
        for (int type = 0; type < 4; type++) {
            buttons[type].performClick();
            assertEquals(SecondScreen.class.getName(), nextStarted(screen));
            assertEquals(type, SS.getInstance().effectType);
        }
    }

    @Test
    public void withoutStorageModeButtonAsksAndOnlyAGrantOpensIt() throws Exception {
        goOffline();
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        screen.shatteringButton.performClick();
        assertArrayEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(screen));
        // Request code 1 with one result -1 (denied) opens nothing, and both 0 (granted) open the
        // picker with the shattering type, 2.
        screen.onRequestPermissionsResult(1, STORAGE, new int[] {0, -1});
        assertNull(nextStarted(screen));
        screen.onRequestPermissionsResult(1, STORAGE, new int[] {0, 0});
        assertEquals(SecondScreen.class.getName(), nextStarted(screen));
        assertEquals(2, SS.getInstance().effectType);
    }

    @Test
    public void promotedAppAndTilesOpenStorePagesOrTheWeb() throws Exception {
        goOffline();
        // From here, an intent that nothing resolves throws, so both addresses are registered
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles("market://details?id=com.effect.photopaintsketch");
        handles("http://play.google.com/store/apps/details?id=com.awesome.videostatus");
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        screen.valentineGif.performClick();
        assertEquals("market://details?id=com.effect.photopaintsketch", nextStarted(screen));
        // The first tile opens the web page, since only that address was registered for it.
        screen.appLayouts[0].performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.awesome.videostatus", nextStarted(screen));
    }

    @Test
    public void backShowsExitDialogWithLaterRateAndExit() throws Exception {
        goOffline();
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.exitDialog.isShowing());
        // "Later" only dismisses, so a second back press can reuse the same dialog.
        screen.exitDialog.findViewById(R.id.later).performClick();
        assertFalse(screen.exitDialog.isShowing());
        screen.onBackPressed();
        screen.rateButton.performClick();
        // Rate opens the app's own store page.
        assertEquals("market://details?id=com.lab.PhotoLabEffects", nextStarted(screen));
        // Exit finishes the activity.
        screen.exitDialog.findViewById(R.id.exit).performClick();
        assertTrue(screen.isFinishing());
    }
}
