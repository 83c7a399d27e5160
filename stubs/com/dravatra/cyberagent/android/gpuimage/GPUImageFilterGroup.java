/*
 * Stand-in for the GPUImage filter library, which renders with OpenGL ES and cannot run under
 * Robolectric: the same colour adjustments, done on the CPU with a ColorMatrix.
 */
package com.dravatra.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters = new ArrayList<>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    /** The filters' matrices applied in the order they were added. */
    @Override
    public ColorMatrix getColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        // Unlike GPUImage's per-pass rendering, nothing clamps between filters.
        for (GPUImageFilter filter : filters) {
            matrix.postConcat(filter.getColorMatrix());
        }
        return matrix;
    }
}
