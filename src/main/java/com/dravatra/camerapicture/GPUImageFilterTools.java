/*
 * Builds one of three GPUImage colour filters at its neutral setting and lets a FilterAdjuster
 * move it from a slider's percentage. The adjuster checks the filter's concrete class on each
 * call, so it only has an effect on the filter kinds made here. A filter of any other class is
 * left unchanged.
 */
package com.dravatra.camerapicture;

import android.content.Context;

import com.dravatra.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import com.dravatra.cyberagent.android.gpuimage.GPUImageContrastFilter;
import com.dravatra.cyberagent.android.gpuimage.GPUImageFilter;
import com.dravatra.cyberagent.android.gpuimage.GPUImageSaturationFilter;

/**
 * Creates the cutout's colour filters and maps a slider's 0..100 onto each filter's range, 50
 * being the neutral value of each.
 */
public class GPUImageFilterTools {
    public enum FilterType {
        CONTRAST, BRIGHTNESS, SATURATION
    }

    public static GPUImageFilter createFilterForType(Context context, FilterType type) {
        switch (type) {
            case CONTRAST:
                // These starting values equal what adjust(50) gives: contrast 1.0, brightness 0.0
                // and saturation 1.0.
                return new GPUImageContrastFilter(1.0f);
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter(0.0f);
            case SATURATION:
                return new GPUImageSaturationFilter(1.0f);
            default:
                // Reached only by a FilterType constant that has no case here.
                throw new IllegalStateException("No filter of type " + type);
        }
    }

    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        /** Contrast 0.0..2.0, brightness -1.0..1.0, saturation 0.0..2.0. */
        public void adjust(int percent) {
            if (filter instanceof GPUImageContrastFilter)
                ((GPUImageContrastFilter) filter).setContrast(range(percent, 0.0f, 2.0f));
            else if (filter instanceof GPUImageBrightnessFilter)
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percent, -1.0f, 1.0f));
            else if (filter instanceof GPUImageSaturationFilter)
                ((GPUImageSaturationFilter) filter).setSaturation(range(percent, 0.0f, 2.0f));
        }

        /**
         * Maps percent linearly onto start..end; for -1..1, 75 gives -1 + 2 * 75 / 100 = 0.5.
         * Percentages outside 0..100 are not clamped and land past the range.
         */
        private static float range(int percent, float start, float end) {
            return start + (end - start) * percent / 100.0f;
        }
    }
}
