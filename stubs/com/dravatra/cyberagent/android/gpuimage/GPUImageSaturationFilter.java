/*
 * Stand-in for the GPUImage filter library, which renders with OpenGL ES and cannot run under
 * Robolectric: the same colour adjustments, done on the CPU with a ColorMatrix.
 */
package com.dravatra.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/** Mixes the luminance and the colour by saturation: 0.0 is grey, 1.0 leaves it as it is. */
public class GPUImageSaturationFilter extends GPUImageFilter {
    private static final float R = 0.2125f, G = 0.7154f, B = 0.0721f;
    private float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public ColorMatrix getColorMatrix() {
        float s = saturation, g = 1 - s;
        return new ColorMatrix(new float[]{
                R * g + s, G * g, B * g, 0, 0,
                R * g, G * g + s, B * g, 0, 0,
                R * g, G * g, B * g + s, 0, 0,
                0, 0, 0, 1, 0});
    }
}
