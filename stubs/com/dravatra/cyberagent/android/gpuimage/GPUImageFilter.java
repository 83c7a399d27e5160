/*
 * Stand-in for the GPUImage filter library, which renders with OpenGL ES and cannot run under
 * Robolectric: the same colour adjustments, done on the CPU with a ColorMatrix.
 */
package com.dravatra.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/** The base filter, which leaves colours as they are. */
public class GPUImageFilter {
    public ColorMatrix getColorMatrix() {
        return new ColorMatrix();
    }
}
