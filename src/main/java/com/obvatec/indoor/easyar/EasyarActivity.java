/*
 * Runs an AR camera screen: it starts the EasyAR engine and the native layer with a targets file,
 * adds a GL view that draws through native calls, and wires the overlay controls (target
 * thumbnails, video panel, close and cancel buttons, camera-view seek bars). Static callbacks
 * (targetRecognized, onVideoShow, onVideoLost, onExcavatorShow) post numbered messages to a static
 * Handler, which then acts on the static instance set in onCreate. The static settings
 * targetsFile, showTargets and showPrompt must be set before the activity is created. A recognized
 * target opens a video panel, a web view or a group-photo screen, or is returned to the caller as
 * the activity result. lastTargetTitle and gotten stop the same target from being handled again
 * and again.
 */
package com.obvatec.indoor.easyar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.easyar.engine.EasyAR;

import com.obvatec.indoor.IndoorAct;
import com.obvatec.indoor.groupphoto.GroupPhotoActivity;
import com.obvatec.indoor.webview.FullScreenWebViewActivity;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one live activity is expected: instance is overwritten on each onCreate, and the handler
 * and the static callbacks act on whichever activity set it last.
 */
public class EasyarActivity extends Activity {
    static {
        // Loaded when the class is first initialized, so both libraries are in place before any
        // native method below can be called.
        System.loadLibrary("EasyAR");
        System.loadLibrary("ARNative");
    }

    /**
     * targets is the targetsFile path and camera_index picks the camera; onCreate always passes 0.
     */
    private native boolean nativeInit(String targets,int camera_index);
    private native void nativeDestory();
    private native void nativeRotationChange(boolean isLandscape);
    public static native void nativeInitGL();
    public static native void nativeResizeGL(int w, int h);
    public static native void nativeRender();
    public  static  native void nativeClicked(int x,int y);
    private static native void setFullScreen(boolean isFullScreen);
    /**
     * Takes seven camera-view matrix entries; both callers pass -1, 0, 0, 1 for the first four and
     * vary only m21 and m23.
     */
    private static native void setCameraview( float m11, float m12, float m13, float m14,
                                             float m21, float m22, float m23 );
    private static native void stopPlay();
    private static native void resetLastTargetName();

    /**
     * Passed to nativeInit in onCreate, so it must be assigned before the activity starts.
     */
    public static String targetsFile = "";
    /**
     * When 1, onCreate shows the cover panel with its thumbnail and buttons at start-up.
     */
    public static int showTargets = 0;
    /**
     * When 1, onCreate shows the prompt dialog whose back button finishes the activity.
     */
    public static int showPrompt = 0;
    /**
     * Name of the last kind 4 or kind 5 target handled; a repeat of the same name is ignored until
     * the video panel's close button clears it.
     */
    private static String lastTargetTitle = "";
    /**
     * Set once a target of another kind has been dispatched, so only the first such recognition
     * acts; onPause clears it.
     */
    private static boolean gotten = false;
    public static EasyarActivity instance = null;

    /**
     * Written by the cover view's touch listener and read by its click listener, which runs after
     * the touch events of the same tap.
     */
    private PointF clickPos = new PointF();

    private ImageView cancelBtn = null;
    private AlertDialog dialog = null;
    private ViewGroup lastJpgPanel = null;
    private ImageView coverImage = null;
    private View cancelPlay = null;
    private ViewGroup video_panel = null;

    private SeekBar seekbar14 = null;
    private SeekBar seekbar23 = null;
    private SeekBar seekbar5 = null;
    private SeekBar seekbar6 = null;
    private SeekBar seekbar7 = null;

    /**
     * Created with the default constructor, so it uses the Looper of the thread that first
     * initializes this class; every case except 1 dereferences instance, which must already be
     * set.
     */
    private static Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by targetRecognized for kind 4, carrying the target's fields in a Bundle.
                case 5:{
                    int key = msg.getData().getInt("key");
                    String title = msg.getData().getString("title");
                    String url = msg.getData().getString("url");
                    String content = msg.getData().getString("content");
                    instance.showVideoView(key, title, url, content);
                }
                break;
                // Sent by onExcavatorShow; shows a short toast with no data.
                case 4: {
                    Toast.makeText(instance, "请点击土堆进行互动交互", Toast.LENGTH_SHORT).show();
                }
                break;
                // Sent by onVideoLost, with full already turned from an int into a boolean.
                case 3:{
                    boolean full = msg.getData().getBoolean("full");
                    instance.onVideoLostex(full);
                }
                break;
                // Sent by onVideoShow, with the same full flag.
                case 2: {
                    boolean full = msg.getData().getBoolean("full");
                    instance.onVideoShowex(full);
                }
                break;
                // Sent by the cover view click, carrying the last touch position.
                case 1:
                    int clickX = msg.getData().getInt("x");
                    int clickY = msg.getData().getInt("y");
                    Log.i("Indoor", "mesaage call nativeClicked ... ");
                    nativeClicked(clickX, clickY);
                break;
                // Sent by targetRecognized for other kinds; the name travels in msg.obj rather
                // than a Bundle.
                case 0:
                    String name =  (String)msg.obj;
                    instance.onTargetREcognized(name);
                break;
            }
        }
    };

    /**
     * One listener shared by all five seek bars; any change re-reads the bars and sends a whole
     * new camera view.
     */
    private SeekBar.OnSeekBarChangeListener seekbar = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.i("Indoor", "video_panel, width: " + EasyarActivity.this.video_panel.getWidth() + ", height: " + EasyarActivity.this.video_panel.getHeight());
            Log.i("Indoor", "video_panel, x: " + EasyarActivity.this.video_panel.getX() + ", y: " + EasyarActivity.this.video_panel.getY());
            float v2 = 0.0f;
            float v3 =  0.0f;
            float v6 = 0.0f;
            // Progress is centred on 10000 and scaled by 1/10000, so progress 15000 gives 0.5 and
            // 5000 gives -0.5.
            float v1 = -(EasyarActivity.this.seekbar14.getProgress()-10000)*1.0f/10000.0f;
            float v4 = (EasyarActivity.this.seekbar14.getProgress()-10000)*1.0f/10000.0f;
            float v5 = (EasyarActivity.this.seekbar5.getProgress()-10000)*1.0f/10000.0f;
            // Not centred: progress 5000 gives v7 = -0.5, so this term is never positive while
            // progress stays at or above zero.
            float v7 = -EasyarActivity.this.seekbar7.getProgress()*1.0f/10000.0f;
            Log.i("Indoor", "v1: " + v1 + "v2: " + v2 + "v3: " + v3 + "v4: " + v4 + "v5: " + v5 + "v6: " + v6 + "v7: " + v7);
            // Only v5 and v7 reach the native side, as m21 and m23; for example seekbar5 at 12000
            // gives m21 = 0.2.
            setCameraview(-1.0f, 0.0f, 0.0f, 1.0f, v5, 0.0f, v7);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at run time, so a renamed resource gives id 0
        // and a null view rather than a build error.
        setContentView(getResources().getIdentifier("activity_easyar", "layout", getPackageName()));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;

        int key_id = getResources().getIdentifier("easyar_key", "string", getPackageName());
        String key = getString(key_id);
        // The key string comes from the easyar_key resource; the engine is initialized before
        // nativeInit and before the GL view is created.
        EasyAR.initialize(this, key);

        nativeInit(targetsFile,0);
        setFullScreen(true);
        GLView glView = new GLView(this);
        glView.setRenderer(new Renderer());
        // Puts the GL surface in the media-overlay layer so it draws over the regular window
        // surface.
        glView.setZOrderMediaOverlay(true);

        int previewRid = getResources().getIdentifier("preview", "id", getPackageName());
        ((ViewGroup) findViewById(previewRid)).addView(glView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Passes true only for ROTATION_0; every other rotation is reported as false.
        nativeRotationChange(getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0);

        int btn_cancel_arRid = getResources().getIdentifier("btn_cancel_ar", "id", getPackageName());
        cancelBtn =(ImageView) findViewById(btn_cancel_arRid);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EasyarActivity.this.finish();
            }
        });

        // The id name is looked up exactly as written; it must match the layout resource name.
        int cover_view_id = getResources().getIdentifier("cover_vew", "id", getPackageName());
        View cover_view = findViewById(cover_view_id);

        cover_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("Indoor", "onTouch ... ");
                clickPos.set(event.getX(), event.getY());

                // Returning false leaves the event unconsumed, so the view still receives the
                // click that follows.
                return false;
            }
        });

        cover_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Indoor", "setOnClickListener ... ");
                // clickPos holds the last touch seen, in cover_view coordinates. The message hands
                // them to nativeClicked, once per tap.
                Message msg = new Message();
                msg.what = 1;
                Bundle data=new Bundle();
                data.putInt("x", (int)clickPos.x);
                data.putInt("y", (int)clickPos.y);
                msg.setData(data);
                // Goes through the handler so nativeClicked runs on the handler's thread.
                mhandler.sendMessage(msg);

            }
        });

        // delete_img hides the cover panel and more_image shows it again.
        int delete_img_id = getResources().getIdentifier("delete_img", "id", getPackageName());
        View delete_img = findViewById(delete_img_id);
        delete_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int cover_panel_id = getResources().getIdentifier("cover_panel", "id", getPackageName());
                EasyarActivity.this.findViewById(cover_panel_id).setVisibility(View.GONE);
            }
        });

        int more_image_id = getResources().getIdentifier("more_image", "id", getPackageName());
        View more_image = findViewById(more_image_id);
        more_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int cover_panel_id = getResources().getIdentifier("cover_panel", "id", getPackageName());
                EasyarActivity.this.findViewById(cover_panel_id).setVisibility(View.VISIBLE);
            }
        });

        int cover_image_id = getResources().getIdentifier("cover_image", "id", getPackageName());
        coverImage = (ImageView)findViewById(cover_image_id);

        // Every other value leaves these views as the layout sets them.
        if (showTargets == 1) {
            int cover_panel_id = getResources().getIdentifier("cover_panel", "id", getPackageName());
            View cover_panel = findViewById(cover_panel_id);
            cover_panel.setVisibility(View.VISIBLE);
            delete_img.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.VISIBLE);
            more_image.setVisibility(View.VISIBLE);
        }

        int cancel_play_id = getResources().getIdentifier("cancel_play", "id", getPackageName());
        cancelPlay = findViewById(cancel_play_id);
        cancelPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlay();
                coverImage.setVisibility(View.VISIBLE);
                cancelPlay.setVisibility(View.GONE);
            }
        });

        // jpg1_panel starts as the selected panel, matching the first thumbnail.
        int jpg_panel_id = getResources().getIdentifier("jpg1_panel", "id", getPackageName());
        lastJpgPanel = (ViewGroup)findViewById(jpg_panel_id);
        // Wires thumbnails jpg1 to jpg4; each view's tag holds its 1-based index, which the click
        // handler uses to build resource names.
        for (int i = 0; i < 4; i++) {
            String name = "jpg" + (i + 1);
            int jpg_img_id = getResources().getIdentifier(name, "id", getPackageName());
            View jpg_img = findViewById(jpg_img_id);
            jpg_img.setTag(i+1);
            jpg_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int tag = Integer.parseInt(v.getTag().toString());
                    String name = "jpg" + tag + "_panel";
                    int jpg_panel_id = getResources().getIdentifier(name, "id", getPackageName());
                    ViewGroup jpg_panel = (ViewGroup) EasyarActivity.this.findViewById(jpg_panel_id);
                    // Clicking the thumbnail that is already selected does nothing; otherwise the
                    // old panel's background is cleared to transparent and the new one is tinted.
                    if (EasyarActivity.this.lastJpgPanel != jpg_panel) {
                        EasyarActivity.this.lastJpgPanel.setBackgroundColor(Color.parseColor("#00000000"));
                        jpg_panel.setBackgroundColor(Color.parseColor("#33000000"));

                        // Thumbnail 3, for example, shows the drawable named png3 in coverImage.
                        name="png"+tag;
                        int img_id = getResources().getIdentifier(name, "drawable", getPackageName());
                        EasyarActivity.this.coverImage.setImageResource(img_id);

                        EasyarActivity.this.lastJpgPanel = jpg_panel;
                        int cover_panel_id = getResources().getIdentifier("cover_panel", "id",  getPackageName());
                        // Choosing a thumbnail also closes the cover panel.
                        EasyarActivity.this.findViewById(cover_panel_id).setVisibility(View.GONE);
                    }
                }
            });
        }



        // Closing the video panel stops both the VideoView and native playback.
        int close_img_id = getResources().getIdentifier("close_img", "id", getPackageName());
        ImageView close_img = (ImageView) findViewById(close_img_id);
        close_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int video_panel_id = getResources().getIdentifier("video_panel", "id", getPackageName());
                EasyarActivity.this.findViewById(video_panel_id).setVisibility(View.GONE);

                int video_view_id = getResources().getIdentifier("video_view", "id", getPackageName());
                VideoView video_view = (VideoView) EasyarActivity.this.findViewById(video_view_id);
                video_view.pause();
                video_view.stopPlayback();
                // Clearing the name lets the same kind 4 target open the panel again.
                lastTargetTitle = "";

                stopPlay();
                resetLastTargetName();
            }
        });

        // All five bars share the one listener; seekbar23 and seekbar6 trigger an update but their
        // values do not change the result.
        int seek_bar_id = getResources().getIdentifier("seekbar14", "id", getPackageName());
        this.seekbar14 = (SeekBar) findViewById(seek_bar_id);
        this.seekbar14.setOnSeekBarChangeListener(seekbar);

        seek_bar_id = getResources().getIdentifier("seekbar23", "id", getPackageName());
        this.seekbar23 = (SeekBar) findViewById(seek_bar_id);
        this.seekbar23.setOnSeekBarChangeListener(seekbar);

        seek_bar_id = getResources().getIdentifier("seekbar5", "id", getPackageName());
        this.seekbar5 = (SeekBar) findViewById(seek_bar_id);
        this.seekbar5.setOnSeekBarChangeListener(seekbar);

        seek_bar_id = getResources().getIdentifier("seekbar6", "id", getPackageName());
        this.seekbar6 = (SeekBar) findViewById(seek_bar_id);
        this.seekbar6.setOnSeekBarChangeListener(seekbar);

        seek_bar_id = getResources().getIdentifier("seekbar7", "id", getPackageName());
        this.seekbar7 = (SeekBar) findViewById(seek_bar_id);
        this.seekbar7.setOnSeekBarChangeListener(seekbar);

        // setOnClickListener keeps only one listener per view, so this one takes the place of the
        // one set above.
        close_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int video_panel_id = getResources().getIdentifier("video_panel", "id", getPackageName());
                EasyarActivity.this.findViewById(video_panel_id).setVisibility(View.GONE);

                int video_view_id = getResources().getIdentifier("video_view", "id", getPackageName());
                VideoView video_view = (VideoView) EasyarActivity.this.findViewById(video_view_id);
                video_view.pause();
                video_view.stopPlayback();
                lastTargetTitle = "";

                stopPlay();
                resetLastTargetName();
            }
        });

        // The camera view can only be computed once the panel has a size and position, so the work
        // waits for the first layout pass.
        int video_panel_id = getResources().getIdentifier("video_panel", "id", getPackageName());
        this.video_panel = (ViewGroup) EasyarActivity.this.findViewById(video_panel_id);
        ViewTreeObserver vto = this.video_panel.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed straight away so the computation runs once, not on every later layout.
                EasyarActivity.this.video_panel.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Rect outRect1 = new Rect();

                int navHeight = 0;
                WindowManager windowManager = (WindowManager) EasyarActivity.this.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                try {
                    // Real metrics include the system bars; it is called through reflection so
                    // that a failure lands in the catch block.
                    Class<?> c = Class.forName("android.view.Display");
                    Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                    method.invoke(display, displayMetrics);

                    EasyarActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
                    // Full display height minus the visible frame height, which is the space the
                    // system bars take.
                    navHeight = displayMetrics.heightPixels - outRect1.height();
                } catch (Exception e) {
                    // Falls back to getMetrics, which may leave out the system bars, so navHeight
                    // can come out smaller.
                    displayMetrics = new DisplayMetrics();
                    EasyarActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    EasyarActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
                    navHeight = displayMetrics.heightPixels - outRect1.height();
                    e.printStackTrace();
                }

                // Aligns the AR camera view with the on-screen position and width of the video panel
                float xScale = EasyarActivity.this.video_panel.getWidth()*1.0f/(displayMetrics.widthPixels);
                // For example, a 540 px wide panel on a 1080 px display gives xScale 0.5 and
                // z_scale 3.0.
                float z_scale = 1.5f/xScale;
                // With the same numbers: 1.5 / 3.0 × 1080 × 0.7875 = 425.25.
                float y_change = 1.5f/z_scale*displayMetrics.widthPixels*0.7875f;
                // A visible height of 1800 with navHeight 120 gives (1800 - 120) / 2 + 120 = 960.
                float base_y = (outRect1.height()-navHeight)*1.0f/2.0f+navHeight;
                // Continuing: 960 minus the panel's y, minus its x × 35/45, minus 212.625, then ×
                // 3.0 / 1.5 / 1090.
                float map_y = (base_y-EasyarActivity.this.video_panel.getY()
                        -EasyarActivity.this.video_panel.getX()*35.0f/45.0f-y_change/2.0f)*z_scale/1.5f/1090f;
                // Both values are negated before they are sent, so m21 = -map_y and m23 =
                // -z_scale.
                EasyarActivity.setCameraview(-1.0f, 0.0f, 0.0f, 1.0f, -map_y, 0.0f, -z_scale);

            }
        });

        // The positive button only dismisses the dialog; the negative button also finishes the
        // activity.
        if (showPrompt == 1) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("AR互动需要扫描AR互动图片或现场实景，请将摄像头对准现场有AR互动的场景或图片")
                    .setPositiveButton("进入", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            EasyarActivity.this.finish();
                        }
                    })
                    .show();
        }
    }
    /**
     * Shows the cover image and hides the cancel-play button again when video is lost.
     */
    public void onVideoLostex(boolean full){
        if(coverImage.getVisibility()!=View.VISIBLE){
            coverImage.setVisibility(View.VISIBLE);
        }
        if(cancelPlay.getVisibility()!=View.GONE){
            cancelPlay.setVisibility(View.GONE);
        }

    }
    /**
     * Hides the cover image; the cancel-play button shows only when full is true and is hidden
     * otherwise.
     */
    public void onVideoShowex(boolean full){
        if(coverImage.getVisibility()!=View.GONE){
            coverImage.setVisibility(View.GONE);
        }
        if(full&&cancelPlay.getVisibility()!=View.VISIBLE){
            cancelPlay.setVisibility(View.VISIBLE);
        }
        if(!full&&cancelPlay.getVisibility()!=View.GONE){
            cancelPlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sends the rotation flag again after a configuration change, with the same rule as in
        // onCreate.
        nativeRotationChange(getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Native teardown runs after the framework's onDestroy.
        nativeDestory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the native last-target name each time the activity resumes.
        EasyAR.onResume();
        resetLastTargetName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EasyAR.onPause();
        // Lets the next recognition of an unhandled kind dispatch message 0 again after the
        // activity comes back.
        gotten=false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Runs on the handler's thread from message 5; key and url are only logged, while title and
     * content fill the panel.
     */
    public void showVideoView(int key, String title, String url, String content) {
        Log.i("Indoor", "showVideoView, key: " + key + ", title: " + title + ", url: " + url + ", content: " + content);
        int video_panel_id = getResources().getIdentifier("video_panel", "id", getPackageName());
        ViewGroup video_panel = (ViewGroup) EasyarActivity.this.findViewById(video_panel_id);

        int video_title_id = getResources().getIdentifier("video_title", "id", getPackageName());
        TextView video_title = (TextView) EasyarActivity.this.findViewById(video_title_id);
        video_title.setText(title);

        int video_content_id = getResources().getIdentifier("video_content", "id", getPackageName());
        TextView video_content = (TextView) EasyarActivity.this.findViewById(video_content_id);
        video_content.setText(content);

        video_panel.setVisibility(View.VISIBLE);
    }

    public void onTargetREcognized(String name){
        Log.i("Indoor", "EasyarActivity onTargetREcognized: " + name);
        // Keeps only the last character: "gp_szs3" becomes "szs_3", passed as "name" to the
        // group-photo screen while this activity stays open.
        if(name.startsWith("gp_szs")){
            String newName = name.substring(name.length()-1);
            newName = "szs_" + newName;
            Intent intent = new Intent(EasyarActivity.this, GroupPhotoActivity.class);
            Bundle value = new Bundle();
            value.putString("name", newName);
            intent.putExtras(value);
            startActivity(intent);

        }
        else{
            // Any other name goes back to the caller under the extra "Name" with RESULT_OK, and
            // this activity finishes.
            Intent intent = new Intent();
            intent.setClass(EasyarActivity.this, IndoorAct.class);
            intent.putExtra("Name", name);
            EasyarActivity.this.setResult(RESULT_OK, intent);
            EasyarActivity.this.finish();
        }
    }

    /**
     * Sorts a recognition by kind: 4 opens the video panel through the handler, 5 opens a web
     * view, and any other kind goes to onTargetREcognized once until the next onPause.
     */
    public static void targetRecognized(int key, int kind, String name, String url, String content) {
        Log.i("Indoor", "targetRecognized, key: " + key + ", kind: " + kind + ", name: " + name + ", url: " + url);

        if(kind==4){
            // The same title in a row is dropped, so a target seen frame after frame opens the
            // panel only once.
            if(!name.equals(lastTargetTitle)){
                lastTargetTitle = name;
                Message msg = new Message();
                msg.what = 5;
                Bundle data = new Bundle();
                data.putInt("key", key);
                data.putString("title", name);
                data.putString("url", url);
                data.putString("content", content);
                msg.setData(data);
                mhandler.sendMessage(msg);
            }

        }
        // Opens the local web page in a full-screen web view
        else if(kind==5){
            if(!name.equals(lastTargetTitle)){
                // All-digit names are skipped and do not update lastTargetTitle.
                if(!instance.isNumeric(name)){
                    lastTargetTitle=name;
                    Intent intent = new Intent(instance,
                            FullScreenWebViewActivity.class);
                    intent.setData(Uri
                            .parse("http://127.0.0.1:19900/webgl/index.html"));
                    // Started directly from the caller's thread through instance, not through the
                    // handler.
                    instance.startActivity(intent);
                }

            }

        }
        else if(!gotten){
            // Set before the message is posted, so later calls are dropped even before the first
            // message is handled.
            gotten=true;
            mhandler.sendMessage(mhandler.obtainMessage(0,name));
        }
    }

    /**
     * The whole string must match, so "123" gives true and "12a" gives false; the pattern is
     * compiled again on each call.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    public static void onVideoLost(int full) {
        Message msg = new Message();
        msg.what = 3;
        Bundle data = new Bundle();
        // Only 1 counts as full; 0, 2 or any other value give false.
        data.putBoolean("full", full == 1);
        msg.setData(data);
        mhandler.sendMessage(msg);
    }
    public static void onVideoShow(int full){
        Message msg = new Message();
        msg.what = 2;
        Bundle data = new Bundle();
        data.putBoolean("full", full == 1);
        msg.setData(data);
        mhandler.sendMessage(msg);
    }

    /**
     * Only posts message 4, which shows the toast on the handler's thread.
     */
    public static void onExcavatorShow(){
        Message msg = new Message();
        msg.what = 4;
        mhandler.sendMessage(msg);
    }
}
