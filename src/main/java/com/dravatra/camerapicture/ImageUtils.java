/*
 * Turns a picked image Uri into a file path, reads the image size without decoding it, and decodes
 * it scaled and turned by its EXIF rotation. It also converts dp to pixels, fits a bitmap into a
 * box, draws a logo onto a copy, and gives a whole string one typeface. getResampleImageBitmap
 * chains the path lookup, the bounds read and ExifUtils in that order.
 */
package com.dravatra.camerapicture;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.io.IOException;

public class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 50dp at density 2.75 is 137.5, which gives 138.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A content Uri's file path from the MediaStore, a file Uri's own path. */
    public static String getRealPathFromURI(Uri uri, Context context) {
        // Any scheme other than content, such as file, returns the Uri's path as it is.
        if (!"content".equals(uri.getScheme()))
            return uri.getPath();
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // A null cursor falls back to the Uri's path; an empty one gives null, which
        // getResampleImageBitmap turns into an IOException.
        if (cursor == null)
            return uri.getPath();
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }

    /** The image's outWidth and outHeight, read without decoding it. */
    public static BitmapFactory.Options getBitmapDims(Uri uri, Context context) {
        return getBitmapDims(getRealPathFromURI(uri, context));
    }

    private static BitmapFactory.Options getBitmapDims(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and fills only outWidth and
        // outHeight, which are not positive when the file can't be read; the caller checks for
        // that.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * The image turned by its EXIF rotation and scaled so that its longer side is exactly
     * maxSide; null when it can't be decoded.
     */
    public static Bitmap getResampleImageBitmap(Uri uri, Context context, int maxSide) throws IOException {
        String path = getRealPathFromURI(uri, context);
        if (path == null)
            throw new IOException("No file for " + uri);
        BitmapFactory.Options options = getBitmapDims(path);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0)
            return null;
        options.inJustDecodeBounds = false;
        // The sample size doubles while halving once more still keeps the long side at or above
        // maxSide. With a 4000-pixel side and maxSide 1000 it stops at 4, since 4000 / 8 = 500 is
        // too small.
        options.inSampleSize = 1;
        // Decodes at the smallest power-of-two reduction that still keeps maxSide.
        while (longSide / (options.inSampleSize * 2) >= maxSide)
            options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null)
            return null;

        // The scale comes from the decoded size, which sampling may have rounded, and it also
        // enlarges an image smaller than maxSide. A decoded 1000x750 with maxSide 1820 scales by
        // 1.82 to 1820x1365.
        float scale = maxSide / (float) Math.max(decoded.getWidth(), decoded.getHeight());
        int width = Math.round(decoded.getWidth() * scale), height = Math.round(decoded.getHeight() * scale);
        Matrix matrix = new Matrix();
        // Each axis is scaled to the rounded target size. The rotation is added after the scale,
        // so for 90 or 270 the result's width and height swap.
        matrix.postScale(width / (float) decoded.getWidth(), height / (float) decoded.getHeight());
        matrix.postRotate(ExifUtils.getExifRotation(path));
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }

    /** The bitmap scaled, aspect kept, to fit inside width x height. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // The smaller ratio makes both sides fit, and each side is at least 1 pixel. For example,
        // 400x300 into 200x200 gives scale 0.5 and a 200x150 result.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** A new bitmap of the image with the logo at its bottom-right corner. */
    public static Bitmap mergelogo(Bitmap image, Bitmap logo) {
        // The logo's top-left corner sits at the image size less the logo size; a logo larger than
        // the image starts at a negative offset and is clipped.
        Bitmap merged = image.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(merged).drawBitmap(logo, merged.getWidth() - logo.getWidth(), merged.getHeight() - logo.getHeight(), null);
        return merged;
    }

    public static SpannableString getSpannableString(Context context, final Typeface typeface, int stringId) {
        SpannableString string = new SpannableString(context.getString(stringId));
        // The span sets the typeface both for measuring and for drawing, so the laid-out width
        // matches the glyphs drawn.
        string.setSpan(new MetricAffectingSpan() {
            @Override
            public void updateMeasureState(TextPaint paint) {
                paint.setTypeface(typeface);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setTypeface(typeface);
            }
        }, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }
}
