package com.lab.PhotoLabEffects;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ContentServer;

/** Starts the stubs/ content server once, waits for the app's background work, and draws views. */
class AppTestSupport {
    private static boolean serverStarted;

    static synchronized void startServer() throws IOException {
        if (!serverStarted) {
            try {
                ContentServer.start();
            } catch (BindException alreadyServing) {
                // another sandbox of this run serves already
            }
            serverStarted = true;
        }
    }

    /** Runs the main looper on Robolectric's clock, with short real pauses for the worker threads. */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void savePng(View view, String name) throws IOException {
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
