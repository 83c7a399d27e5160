/*
 * Reads the orientation tag from an image file's EXIF data and turns it into the degrees
 * ImageUtils rotates the decoded bitmap by.
 */
package com.dravatra.camerapicture;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {
    /** The degrees of the file's EXIF orientation: 0, 90, 180 or 270; 0 when it can't be read. */
    public static int getExifRotation(String path) {
        try {
            // A missing tag defaults to ORIENTATION_NORMAL, which falls to the default case and
            // gives 0, as do the flipped and transposed orientations.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
