/*
 * Shows a full-width save dialog with save and cancel buttons. Either button returns RESULT_OK
 * carrying the clicked view's id. Touches outside the inner panel close the window without a
 * result, and every exit plays the bottom slide animations.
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
import android.widget.LinearLayout;

public class SavePopupWindow extends Activity implements View.OnClickListener{
	private Button btn_save;
	private Button btn_cancel;
	private LinearLayout layout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout, view ids and animations are resolved by name at runtime. A name that does
	    // not exist resolves to 0 and the lookups that follow break.
	    setContentView(this.getResources().getIdentifier("save_dialog", "layout", getPackageName()));
        
 		//获取屏幕像素
 		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screen_w = dm.widthPixels;
 				
		//设置窗口宽度
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Setting the width to the display width in pixels makes the dialog-styled window span the
		// screen.
		p.width = screen_w;
		getWindow().setAttributes(p);
		
 		btn_save = (Button)findViewById(this.getResources().getIdentifier("btn_save", "id", getPackageName()));
 		btn_cancel = (Button)findViewById(this.getResources().getIdentifier("btn_cancel", "id", getPackageName()));
 		layout = (LinearLayout)findViewById(this.getResources().getIdentifier("pop_layout", "id", getPackageName()));
 		
 		//绑定弹出框事件 
 		layout.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {
              
            }  
        }); 
 		
 		//绑定与控件绑定事件
 		btn_cancel.setOnClickListener(this);
 		btn_save.setOnClickListener(this);
	}
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Finishing without setResult leaves RESULT_CANCELED, which distinguishes a dismissal from
        // either button.
        finish();
		// This call must directly follow finish() to replace the default exit animation.
		this.overridePendingTransition(this.getResources().getIdentifier("push_bottom_in", "anim", getPackageName()),
				this.getResources().getIdentifier("push_bottom_out", "anim", getPackageName()));
        return true;
    }
	@Override
	public void onClick(View v) {
 		Intent intent = new Intent(); 
 		intent.setClass(this, IndoorAct.class);
 		// The id is a build-time resource id, so the caller compares it against ids resolved from
 		// the same names.
 		intent.putExtra("Click", v.getId()); 
		// Cancel also returns OK; the caller must check the button id.
		this.setResult(RESULT_OK, intent);
		finish();
		this.overridePendingTransition(this.getResources().getIdentifier("push_bottom_in", "anim", getPackageName()),
				this.getResources().getIdentifier("push_bottom_out", "anim", getPackageName()));
	}

}
