/*
 * Runs the group-photo camera screen: the preview starts only once both the camera (opened in
 * onResume) and the surface holder (set in surfaceCreated) are present, whichever arrives last.
 * onPause releases the camera, and surfaceDestroyed drops the holder, so neither callback starts a
 * preview on a released camera or a dead surface. Each shot is handed, together with the overlay
 * bitmap, its screen rect and the screen size, to SavePictureTask, whose onSaved callback reports
 * the saved path.
 */
package com.obvatec.indoor.groupphoto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvatec.indoor.groupphoto.utils.SavePictureTask;

import java.io.File;
import java.io.IOException;

/**
 * Group photo: the camera preview with the overlay drawable named by the "name" extra on top.
 * The shutter takes a photo, which SavePictureTask stretches to the screen size, covers with the
 * overlay at its on-screen rect and saves as a JPEG under Pictures; the saved path is then shown.
 */
public class GroupPhotoActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PictureCallback, SavePictureTask.OnPictureSaveListener {

    private Camera camera = null;
    private SurfaceHolder holder = null;
    private ImageView overlayView;
    private Bitmap overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, views and the overlay are looked up by resource name at run time rather than
        // through generated ids.
        setContentView(getResources().getIdentifier("activity_camera", "layout", getPackageName()));

        String name = getIntent().getStringExtra("name");
        overlay = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier(name, "drawable", getPackageName()));
        overlayView = (ImageView) findViewById(getResources().getIdentifier("zoom_view", "id", getPackageName()));
        overlayView.setImageBitmap(overlay);

        SurfaceView preview = (SurfaceView) findViewById(getResources().getIdentifier("glsurfaceview_camera", "id", getPackageName()));
        preview.getHolder().addCallback(this);

        findViewById(getResources().getIdentifier("btn_camera_shutter", "id", getPackageName()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses camera, which is non-null only between onResume and onPause; this
                        // activity is the JPEG callback.
                        camera.takePicture(null, null, GroupPhotoActivity.this);
                    }
                });
        findViewById(getResources().getIdentifier("btn_cancel", "id", getPackageName()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the default camera each time the screen resumes, since onPause released it.
        camera = Camera.open();
        // If the surface is not ready yet, surfaceCreated starts the preview instead.
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and releases so other apps can open the camera; the null field tells
        // surfaceCreated not to start a preview.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        try {
            // Failure to attach the surface is only logged, leaving no preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("GroupPhotoActivity", "preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        // On first creation, onResume has already opened the camera, so the preview starts here.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so the next onResume waits for a new surface before starting the preview.
        holder = null;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera c) {
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        int[] location = new int[2];
        // The overlay's on-screen rect, e.g. a 300×200 view at (40, 500) gives (40, 500, 340,
        // 700), is where the task draws the overlay on the photo, which it scales to the screen
        // size.
        overlayView.getLocationOnScreen(location);
        RectF rect = new RectF(location[0], location[1],
                location[0] + overlayView.getWidth(), location[1] + overlayView.getHeight());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Named by the current time in milliseconds, e.g. 1700000000000.jpg, under the public
        // Pictures folder.
        String fileName = new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
        new SavePictureTask(this, fileName, rect, overlay, dm.widthPixels, dm.heightPixels, this).execute(photo);
        // takePicture stops the preview; start it again for the next photo.
        c.startPreview();
    }

    @Override
    public void onSaved(String path) {
        // Tells the user "Saved:" followed by the full path.
        Toast.makeText(this, "已保存：" + path, Toast.LENGTH_LONG).show();
    }
}
