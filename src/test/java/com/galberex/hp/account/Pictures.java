package com.galberex.hp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/** Plays the gallery and the crop screen for a screen that asked the gallery for a picture. */
final class Pictures {

    static void pickAndCrop(Activity screen, int color) throws IOException {
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        // The crop screen writes the square of the size asked for to the output asked for.
        int size = crop.getIntExtra("outputX", 0);
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        square.eraseColor(color);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
    }
}
