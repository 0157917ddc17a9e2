/*
 * Starts the gallery picker as soon as the activity is created and handles its result in
 * onActivityResult, which finishes this activity in every case. A good pick is decoded in two
 * passes, bounds first and then subsampled, and is scaled down to the screen width before being
 * stored for the editor. A decode failure shows a toast instead of opening the editor.
 */
package com.lab.PhotoLabEffects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import java.io.InputStream;

/**
 * Lets the user pick a photo from the gallery, puts it, scaled to about the screen's width, in
 * SS.image and opens the editor. A cancelled pick goes back to the home screen.
 */
public class SecondScreen extends Activity {
    static final int PICK_IMAGE = 1;
    /**
     * Read when the activity is constructed, so SS.onCreate must already have run.
     */
    SS app = SS.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, another request code or an empty reply goes straight to finish.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                // max with 1 keeps the width positive when screenWidth has not been set.
                int width = Math.max(app.screenWidth, 1);
                options.inSampleSize = 1;
                // Doubles the sample size while halving once more would still leave at least the
                // target width. A 1200 px photo on a 720 px screen stays at 1, since 1200 / 2 =
                // 600 < 720.
                while (options.outWidth / (options.inSampleSize * 2) >= width) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap bitmap;
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
                // Then scales down to the exact width and keeps the aspect ratio: 1200x900 becomes
                // 720 x 900 * 720 / 1200 = 720x540.
                if (bitmap.getWidth() > width) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
                }
                app.image = bitmap;
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Could not open this photo", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
