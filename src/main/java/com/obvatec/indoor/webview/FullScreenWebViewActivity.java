/*
 * Opens the URL from the launching intent in a full-screen WebView with JavaScript and DOM storage
 * on and file access off. Links clicked in the page load in the same WebView, and the page title
 * is copied into the title text view. Panorama URLs hide the title bar and show a loading panel
 * for 2.5 seconds. Other URLs hide the cancel button. Both the back and cancel buttons close the
 * activity, and onDestroy blanks the WebView before teardown.
 */
package com.obvatec.indoor.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

public class FullScreenWebViewActivity extends Activity implements View.OnClickListener {

	private WebView webView;
	private ViewGroup loadingPanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int resourceID;
		
        resourceID = this.getResources().getIdentifier("activity_fullscreen_webview", "layout", this.getPackageName());
		setContentView(resourceID);
		
		
		resourceID = this.getResources().getIdentifier("webview", "id", this.getPackageName());
		webView = (WebView)findViewById(resourceID);

		// Allowing file access is turned off here, so the page cannot load file URLs.
		WebSettings ws = webView.getSettings();
        //让WebView能够执行javaScript  
        ws.setJavaScriptEnabled(true);
        //禁止访问文件
        ws.setAllowFileAccess(false);
        ws.setSupportZoom(true); //设为false为不支持变焦
        
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        //设置Web视图
        webView.setWebViewClient(new WebViewClientDemo());
        webView.setWebChromeClient(new WebViewChromeClientDemo());
        
        resourceID = this.getResources().getIdentifier("btn_back", "id", this.getPackageName());
        findViewById(resourceID).setOnClickListener(this);
        
        resourceID = this.getResources().getIdentifier("btn_cancel", "id", this.getPackageName());
        findViewById(resourceID).setOnClickListener(this);
        
        resourceID = this.getResources().getIdentifier("loading_panel", "id", this.getPackageName());
        loadingPanel = (ViewGroup)findViewById(resourceID);

		Uri uri = getIntent().getData();
        if (!uri.toString().startsWith("http")) {
        	Toast.makeText(this, "无效二维码", Toast.LENGTH_SHORT).show();
        } else {
        	Log.i("wwww",".FullScreenWebViewActivity().getDataString(): "+getIntent().getDataString());
        	Log.i("wwww",".FullScreenWebViewActivity().getDataString(): "+getIntent().getData());
        	
	        webView.loadUrl(uri.toString());
	        
	        // Any URL containing "/Panorama" counts, whatever its host or position in the path.
	        if (uri.toString().contains("/Panorama")) {
	        	resourceID = this.getResources().getIdentifier("title", "id", this.getPackageName());
		        findViewById(resourceID).setVisibility(View.GONE);
		        
		        loadingPanel.setVisibility(View.VISIBLE);
		        
		        // The Handler is created on the main thread, so the Runnable that hides the
		        // loading panel runs there 2500 ms later.
		        Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						loadingPanel.setVisibility(View.GONE);
					}
				}, 2500);
	        } else {
	        	// On non-panorama pages only the back button remains to close the activity.
	        	resourceID = this.getResources().getIdentifier("btn_cancel", "id", this.getPackageName());
	        	findViewById(resourceID).setVisibility(View.GONE);
	        	
	        }
	        
        }


	}
	
	private class WebViewChromeClientDemo extends WebChromeClient
	{
	    public void openFileChooser(ValueCallback<Uri> uploadMsg)
	    {
	        openFileChooser(uploadMsg, "");
	    }
	     
	    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
	    {
	    	
	    }
	    
	    /**
	     * The three-argument form passes its callback on to the two-argument form and drops the
	     * capture argument.
	     */
	    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture) 

		{

			openFileChooser(uploadMsg,acceptType);

		}
		
		
		@Override
	    public void onProgressChanged(WebView view, int newProgress) {  
	     
	    }
		
		@Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)   
        {  
            return super.onJsAlert(view, url, message, result);
        } 
		
		@Override 
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,JsPromptResult result)    
        {  
           return super.onJsPrompt(view, url, message, defaultValue, result);
        }   
       
		@Override 
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)   
        {  
            return super.onJsConfirm(view, url, message, result);
        } 
		
	    @Override
        public void onReceivedTitle(WebView view, String title) {  
	        super.onReceivedTitle(view, title);
	        int resourceID;
	        
	        // The title view is looked up on each title change and set to the title the page
	        // reports.
	        resourceID = getResources().getIdentifier("title_text", "id", getPackageName());
	        final TextView textView = (TextView)findViewById(resourceID);
	        textView.setText(title);
	    }
	 
	}
	
	private class WebViewClientDemo extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.i("WebViewClientDemo","shouldOverrideUrlLoading:::::::::::: " +url);
			
	        view.loadUrl(url);
			// The link is loaded here, in this WebView; returning true keeps the WebView from
			// loading it a second time or handing it to another app.
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{   
			super.onPageFinished(view, url);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
    }
  
	@Override
	public void onDestroy() {
		// Replaces the current page with a blank one and reloads before the activity is destroyed,
		// so the old page's content is no longer shown in the WebView.
		webView.loadUrl("about:blank");
		webView.reload();
		
		super.onDestroy();

    }

	/**
	 * Both registered buttons share this handler, so either one simply finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

}
