package com.lab.PhotoLabEffects;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app on Robolectric, its host here: the stubs/ content server, then the home screen,
 * whose picture is written to target/home-screen.png. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).create().start().resume().visible().get();
        // the loading dialog closes and the promoted app's icon arrives from the server
        AppTestSupport.waitFor(() -> screen.valentineGifIcon.getDrawable() != null
                && !screen.selectedPackage.equals("com.effect.photopaintsketch"), 20);
        AppTestSupport.waitFor(() -> false, 7);
        View root = screen.getWindow().getDecorView();
        AppTestSupport.savePng(root, "home-screen.png");
        System.out.println("Home screen written to target/home-screen.png");
    }
}
