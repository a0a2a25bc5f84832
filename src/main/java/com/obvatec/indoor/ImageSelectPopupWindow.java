/*
 * Shows a full-width activity with three buttons: open camera, select image and cancel. A click on
 * any of them returns RESULT_OK with the clicked button's view id. A touch that no button handles
 * closes the window without setting a result, and both exits play the same bottom slide
 * animations.
 */
package com.obvatec.indoor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class ImageSelectPopupWindow extends Activity implements View.OnClickListener{
	private Button btn_open_camera;
	private Button btn_select_img;
	private Button btn_cancel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout, the view ids and the animations are all looked up by name at runtime.
	    // getIdentifier returns 0 for a name that does not exist, so renaming a resource breaks
	    // the lookups below.
	    setContentView(this.getResources().getIdentifier("selectimg_opencamera_dialog", "layout", getPackageName()));
        
 		//获取屏幕像素
 		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screen_w = dm.widthPixels;
 				
		//设置窗口宽度
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// The window width is set to the display width in pixels so the dialog-styled window spans
		// the screen.
		p.width = screen_w;
		getWindow().setAttributes(p);
		
 		btn_open_camera = (Button)findViewById(this.getResources().getIdentifier("btn_open_camera", "id", getPackageName()));
 		btn_select_img = (Button)findViewById(this.getResources().getIdentifier("btn_select_img", "id", getPackageName()));
 		btn_cancel = (Button)findViewById(this.getResources().getIdentifier("btn_cancel_select", "id", getPackageName()));
 		
 		//绑定与控件绑定事件
 		btn_cancel.setOnClickListener(this);
 		btn_select_img.setOnClickListener(this);
 		btn_open_camera.setOnClickListener(this);
	}
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed. Finishing here
        // without setResult leaves the default result, RESULT_CANCELED.
        finish();
		// overridePendingTransition has to follow finish() directly to replace the default exit
		// animation.
		this.overridePendingTransition(this.getResources().getIdentifier("push_bottom_in", "anim", getPackageName()),
				this.getResources().getIdentifier("push_bottom_out", "anim", getPackageName()));
        return true;
    }
	@Override
	public void onClick(View v) {
 		Intent intent = new Intent(); 
 		intent.setClass(this, IndoorAct.class);
 		// The id is generated at build time, so the caller must resolve the same resource names
 		// with getIdentifier in order to compare against it.
 		intent.putExtra("Click", v.getId()); 
		// The caller tells the choice apart by the button's resource id, including cancel.
		this.setResult(RESULT_OK, intent);
		finish();
		this.overridePendingTransition(this.getResources().getIdentifier("push_bottom_in", "anim", getPackageName()),
				this.getResources().getIdentifier("push_bottom_out", "anim", getPackageName()));
	}

}
