/*
 * Robolectric test that takes a group photo end to end: a shadow camera answers takePicture with a
 * blue JPEG, the shutter click saves it, and the saved file is decoded and checked. Native
 * graphics mode makes bitmaps really drawn, encoded and decoded. The test records the overlay's
 * screen position first, waits for the media scanner to receive the saved path, then samples
 * pixels just inside and just outside the overlay. This shows the overlay was drawn onto the photo
 * at the place it appears on screen.
 */
package com.obvatec.indoor.groupphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GroupPhotoActivityTest.BlueCamera.class)
public class GroupPhotoActivityTest {

    /** The device's camera: every picture is a blue 64x48 JPEG. */
    @Implements(Camera.class)
    public static class BlueCamera extends ShadowCamera {
        /**
         * The camera this shadow stands for, passed back to the callback as the real API would
         * pass it.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG is lossy, which is why colours are later compared with a tolerance.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by less than 40, enough for JPEG loss and blending near edges;
        // the failure message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void theShutterSavesThePhotoAtScreenSizeWithTheOverlayWhereItShows() throws Exception {
        GroupPhotoActivity activity = Robolectric.buildActivity(GroupPhotoActivity.class,
                new Intent().putExtra("name", "szs_2")).setup().get();
        View overlay = activity.findViewById(activity.getResources().getIdentifier("zoom_view", "id", activity.getPackageName()));
        int[] at = new int[2];
        // Read before the click: the overlay's top-left corner in screen pixels, which map one to
        // one onto the photo because its size must equal the screen's.
        overlay.getLocationOnScreen(at);

        activity.findViewById(activity.getResources().getIdentifier("btn_camera_shutter", "id", activity.getPackageName())).performClick();
        // SavePictureTask writes on a background thread, then hands the file to the media scanner.
        Set<String> saved = ShadowMediaScannerConnection.getSavedPaths();
        // Polls up to 100 times at 50 ms, running main-looper work each time so the hand-off to
        // the scanner can happen.
        for (int i = 0; i < 100 && saved.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            saved = ShadowMediaScannerConnection.getSavedPaths();
        }
        // Exactly one file must be saved for one shutter press.
        assertEquals(1, saved.size());
        String path = saved.iterator().next();
        assertTrue(path.endsWith(".jpg"));

        Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(path));
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, photo.getWidth());
        assertEquals(screen.heightPixels, photo.getHeight());
        // The first sample is four pixels in from the top-left corner; width - 5 is four pixels in
        // from the right edge, since the last column is width - 1.
        assertColor(Color.RED, photo.getPixel(at[0] + 4, at[1] + 4));
        assertColor(Color.RED, photo.getPixel(at[0] + overlay.getWidth() - 5, at[1] + overlay.getHeight() - 5));
        // Four pixels outside on the left, and beyond the bottom-right corner, must still show the
        // camera's blue.
        assertColor(Color.BLUE, photo.getPixel(at[0] - 4, at[1] + 4));
        assertColor(Color.BLUE, photo.getPixel(at[0] + overlay.getWidth() + 4, at[1] + overlay.getHeight() + 4));
    }
}
