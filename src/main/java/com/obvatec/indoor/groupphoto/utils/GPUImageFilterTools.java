package com.obvatec.indoor.groupphoto.utils;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * Builds the GPUImage filters the photo screens use.
 */
public class GPUImageFilterTools {

    public enum FilterType {
        GRAYSCALE, WHITE_BALANCE
    }

    /**
     * The white balance filter starts at the neutral 5000 K with no tint.
     */
    public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
        switch (type) {
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case WHITE_BALANCE:
                return new GPUImageWhiteBalanceFilter(5000.0f, 0.0f);
            default:
                throw new IllegalStateException("No filter of that type!");
        }
    }
}
