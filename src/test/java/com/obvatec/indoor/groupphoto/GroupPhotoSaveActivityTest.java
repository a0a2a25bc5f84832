/*
 * Robolectric tests that open the screen showing a saved group photo and check the GPUImage filter
 * chain set on its view. Before each test the device is made to report OpenGL ES 2.0 support.
 * filtersOf builds the activity from an intent and returns the filters of the view's filter group,
 * and field reads a filter's private float by reflection. One test passes a file and white-balance
 * values as extras; the other passes none and expects the defaults.
 */
package com.obvatec.indoor.groupphoto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupPhotoSaveActivityTest {

    @Before
    public void reportGles2() {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // The high 16 bits hold the major version, so 0x20000 reads as ES 2.0, which GPUImage
        // checks before it sets up.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
    }

    private List<GPUImageFilter> filtersOf(Intent intent) {
        GroupPhotoSaveActivity activity = Robolectric.buildActivity(GroupPhotoSaveActivity.class, intent).setup().get();
        GPUImageView view = (GPUImageView) activity.findViewById(
                activity.getResources().getIdentifier("gpuimage", "id", activity.getPackageName()));
        // The cast requires the view's filter to be a filter group; any other filter would throw
        // ClassCastException.
        return ((GPUImageFilterGroup) view.getFilter()).getFilters();
    }

    private static float field(GPUImageFilter filter, String name) {
        // Unboxes the reflected value, so the named field must hold a Float.
        return (Float) ReflectionHelpers.getField(filter, name);
    }

    @Test
    public void thePhotoIsShownGrayThenWhiteBalancedWithTheGivenValues() throws Exception {
        // An empty file is enough, because only the filters are checked, not the image.
        File photo = File.createTempFile("photo", ".jpg");
        new FileOutputStream(photo).close();
        Bundle extras = new Bundle();
        extras.putString("filename", "file://" + photo.getAbsolutePath());
        extras.putFloat("temperature", 4000f);
        extras.putFloat("tint", 20f);

        List<GPUImageFilter> filters = filtersOf(new Intent().putExtras(extras));
        // The order matters: grayscale first, then white balance, with both values compared
        // exactly.
        assertEquals(2, filters.size());
        assertTrue(filters.get(0) instanceof GPUImageGrayscaleFilter);
        assertTrue(filters.get(1) instanceof GPUImageWhiteBalanceFilter);
        assertEquals(4000f, field(filters.get(1), "mTemperature"), 0f);
        assertEquals(20f, field(filters.get(1), "mTint"), 0f);
    }

    @Test
    public void withoutExtrasTheWhiteBalanceStaysNeutral() {
        List<GPUImageFilter> filters = filtersOf(new Intent());
        // 5000 and 0 are the values expected when no extras are given.
        assertEquals(5000f, field(filters.get(1), "mTemperature"), 0f);
        assertEquals(0f, field(filters.get(1), "mTint"), 0f);
    }
}
