/*
 * Stand-in for the GPUImage filter library, which renders with OpenGL ES and cannot run under
 * Robolectric: the same colour adjustments, done on the CPU with a ColorMatrix.
 */
package com.dravatra.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/** c + brightness on each channel; 0.0 leaves it as it is. */
public class GPUImageBrightnessFilter extends GPUImageFilter {
    private float brightness;

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    public ColorMatrix getColorMatrix() {
        float offset = 255 * brightness;
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0});
    }
}
