/*
 * Stand-in for the GPUImage filter library, which renders with OpenGL ES and cannot run under
 * Robolectric: the same colour adjustments, done on the CPU with a ColorMatrix.
 */
package com.dravatra.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/** (c - 0.5) * contrast + 0.5 on each channel; 1.0 leaves it as it is. */
public class GPUImageContrastFilter extends GPUImageFilter {
    private float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public ColorMatrix getColorMatrix() {
        float k = contrast, offset = 127.5f * (1 - k);
        return new ColorMatrix(new float[]{
                k, 0, 0, 0, offset,
                0, k, 0, 0, offset,
                0, 0, k, 0, offset,
                0, 0, 0, 1, 0});
    }
}
