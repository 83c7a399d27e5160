package com.dravatra.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The cropper's view, which also tells the size of the bitmap it was last given: the frame that
 * getActualCropRect measures in.
 */
public class CropImageView extends com.edmodo.cropper.CropImageView {
    private int bitmapWidth, bitmapHeight;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap throws here before reaching the parent view.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        super.setImageBitmap(bitmap);
    }

    /**
     * 0 until a bitmap has been set.
     */
    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }
}
