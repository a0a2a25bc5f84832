/*
 * Shows one picture through a grayscale-then-white-balance filter chain and lets the user save the
 * filtered result. onCreate reads the image URI and the white-balance values from the launching
 * intent, wires the save button, and builds and applies the filter group. A tap on the button runs
 * saveImage, and the GPUImageView reports back through onPictureSaved, which shows the saved URI.
 */
package com.obvatec.indoor.groupphoto;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obvatec.indoor.groupphoto.utils.GPUImageFilterTools;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class GroupPhotoSaveActivity extends Activity implements View.OnClickListener,
        GPUImageView.OnPictureSavedListener {
	
    private GPUImageView mGPUImageView;
    private GPUImageFilter mFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int resourceID;
		
        // Layout and view ids are looked up by name at run time, so each name must exist in the
        // app's resources or the lookup yields 0.
        resourceID = this.getResources().getIdentifier("activity_gallery", "layout", this.getPackageName());
		setContentView(resourceID);

        resourceID = this.getResources().getIdentifier("button_save", "id", this.getPackageName());
        findViewById(resourceID).setOnClickListener(this);

		resourceID = this.getResources().getIdentifier("gpuimage", "id", this.getPackageName());
	
        mGPUImageView = (GPUImageView) findViewById(resourceID);
        // Defaults used only when the intent has no extras; if extras exist but a key is missing,
        // Bundle.getFloat returns 0.
        float tep = 5000;
        float tint = 0;
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	tep = bundle.getFloat("temperature");
        	tint = bundle.getFloat("tint");
	        // The image is set only when extras are present, so without them the view renders with
	        // no picture.
	        Uri uri = Uri.parse(bundle.getString("filename"));
	        mGPUImageView.setImage(uri);
        }

        
        // Filters run in the order added: the image is made gray first, and the white-balance
        // filter then works on that gray output.
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        GPUImageFilter grayFilter = GPUImageFilterTools.createFilterForType(this,
                GPUImageFilterTools.FilterType.GRAYSCALE);
        // The cast below relies on the WHITE_BALANCE type producing a GPUImageWhiteBalanceFilter.
        GPUImageFilter whiteBalanceFilter = GPUImageFilterTools.createFilterForType(this,
                GPUImageFilterTools.FilterType.WHITE_BALANCE);
        
        ((GPUImageWhiteBalanceFilter)whiteBalanceFilter).setTemperature(tep);
        ((GPUImageWhiteBalanceFilter)whiteBalanceFilter).setTint(tint);
        filterGroup.addFilter(grayFilter);
        filterGroup.addFilter(whiteBalanceFilter);
        
        mFilter = filterGroup;
        mGPUImageView.setFilter(mFilter);
        mGPUImageView.requestRender();
        
	}

    @Override
    public void onClick(View v) {
        saveImage();
    }

    @Override
    public void onPictureSaved(final Uri uri) {
        Toast.makeText(this, "Saved: " + uri.toString(), Toast.LENGTH_SHORT).show();
    }

    private void saveImage() {
        // The name is the current time in milliseconds plus ".jpg", so saves made at different
        // moments get different names.
        String fileName = System.currentTimeMillis() + ".jpg";
        mGPUImageView.saveToPictures("GPUImage", fileName, this);
    }
}
