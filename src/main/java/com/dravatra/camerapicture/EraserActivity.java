/*
 * Loads the photo named by the intent's data Uri, fits it to the screen minus a 50dp strip, and
 * shows a mutable copy that finger strokes erase with a CLEAR paint. onCreate must finish before
 * any touch, because it builds workBitmap, workCanvas and the eraser paint that onTouch draws
 * with. orgBitmap keeps the fitted photo, while bitmap is set only when done is pressed, just
 * before AdvanceEditActivity starts. Both are static, so they outlive this screen for the next one
 * to read.
 */
package com.dravatra.camerapicture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows the cropped photo and erases it where the user drags a finger. bitmap is the erased
 * cutout and orgBitmap the same photo unerased, both for AdvanceEditActivity.
 */
public class EraserActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    public static Bitmap bitmap;
    public static Bitmap orgBitmap;
    private static final int BRUSH_RADIUS_DP = 20;

    private ImageView main_img;
    private Bitmap workBitmap;
    private Canvas workCanvas;
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);
        findViewById(R.id.btn_tut).setVisibility(View.GONE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The usable height is the screen height less 50dp; at density 2 that takes 100 pixels
        // off.
        int height = displayMetrics.heightPixels - ImageUtils.dpToPx(this, 50);
        int width = displayMetrics.widthPixels;

        Bitmap bm = null;
        Uri data = getIntent().getData();
        try {
            // getResampleImageBitmap makes the longer side equal to the larger of width and
            // height, so one side may still overflow the area; the check below handles that.
            if (data != null)
                bm = ImageUtils.getResampleImageBitmap(data, this, Math.max(width, height));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null bitmap comes from a missing Uri, a file that won't decode, or the IOException
        // when no file path is found. The screen then closes before the touch listener is set, so
        // onTouch never sees the unset fields.
        if (bm == null) {
            Toast.makeText(this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The bitmap is resized when either side overflows, or when both sides fall short so that
        // it grows to fill the area. One that already touches an edge and fits is kept. For a
        // 1080x1820 area, a 1820x1365 bitmap scales by min(1080/1820, 1820/1365) = 0.593 to
        // 1080x810.
        if ((bm.getWidth() > width || bm.getHeight() > height) || (bm.getWidth() < width && bm.getHeight() < height))
            bm = ImageUtils.resizeBitmap(bm, width, height);
        orgBitmap = bm;
        // Erasing works on an ARGB_8888 mutable copy so orgBitmap stays whole; setHasAlpha lets
        // cleared pixels show as transparent even when the source had no alpha.
        workBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
        workBitmap.setHasAlpha(true);
        workCanvas = new Canvas(workBitmap);

        // CLEAR sets stroked pixels to fully transparent instead of painting a colour; round caps
        // and joins keep the erased path smooth.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setStyle(Paint.Style.STROKE);
        eraser.setStrokeCap(Paint.Cap.ROUND);
        eraser.setStrokeJoin(Paint.Join.ROUND);
        // The stroke width is the brush diameter, twice the 20dp radius.
        eraser.setStrokeWidth(2 * ImageUtils.dpToPx(this, BRUSH_RADIUS_DP));

        main_img = findViewById(R.id.main_img);
        main_img.setImageBitmap(workBitmap);
        main_img.setOnTouchListener(this);
    }

    /** Clears a round brush along the finger's path, in bitmap coordinates. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The inverted image matrix maps the touch from view coordinates into bitmap pixels, so
        // strokes land under the finger however the image is scaled or centred.
        Matrix inverse = new Matrix();
        main_img.getImageMatrix().invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = point[0];
                lastY = point[1];
                // With the round cap, a tap alone clears a dot the size of the brush.
                workCanvas.drawPoint(lastX, lastY, eraser);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move joins the previous point to the new one, so a fast drag leaves no gaps
                // between events.
                workCanvas.drawLine(lastX, lastY, point[0], point[1], eraser);
                lastX = point[0];
                lastY = point[1];
                break;
            // Up, cancel and other actions draw nothing and skip the redraw.
            default:
                return true;
        }
        // The bitmap changed in place, so the view must be told to redraw it.
        main_img.invalidate();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Back and done each have a button and a text view that share one case.
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.txt_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.btn_done:
            case R.id.txt_done:
                // The work bitmap itself is handed over, not a copy.
                bitmap = workBitmap;
                Intent intent = new Intent(EraserActivity.this, AdvanceEditActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            default:
                break;
        }
    }
}
