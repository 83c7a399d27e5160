/*
 * These tests cover the eraser screen and the feather screen after it. The two screens share
 * static bitmaps: EraserActivity.orgBitmap holds the loaded photo and EraserActivity.bitmap holds
 * the cutout. AdvanceEditActivity.bitmap holds the feathered result, which the tests read
 * directly. eraseBand loads a red and blue photo and drags a line across its middle. It then
 * presses Done and returns the intent of the next screen, which the feather tests use to open
 * AdvanceEditActivity.
 */
package com.dravatra.camerapicture;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseAndFeatherTest {
    /** Erases a band across the middle of a two-colour photo and presses Done. */
    private Intent eraseBand() throws Exception {
        Uri photo = Uri.fromFile(Fixtures.jpeg("photo.jpg", Fixtures.twoColours(300, 200, Color.RED, Color.BLUE)));
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, new Intent().setData(photo)).setup().get();
        // Runs pending main-thread work so the photo is loaded before orgBitmap and the image
        // matrix are read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView view = eraser.findViewById(R.id.main_img);
        Bitmap shown = EraserActivity.orgBitmap;
        // A horizontal line across the bitmap's middle row, from the left edge to the right edge,
        // in bitmap pixels.
        float[] band = {0, shown.getHeight() / 2f, shown.getWidth(), shown.getHeight() / 2f};
        // Maps the line into view coordinates through the ImageView's matrix, so the touches land
        // on those bitmap pixels.
        view.getImageMatrix().mapPoints(band);
        Fixtures.touch(view, MotionEvent.ACTION_DOWN, band[0], band[1]);
        Fixtures.touch(view, MotionEvent.ACTION_MOVE, band[2], band[3]);
        Fixtures.touch(view, MotionEvent.ACTION_UP, band[2], band[3]);
        eraser.findViewById(R.id.txt_done).performClick();
        // Returns the intent Done started, or null if it started none.
        return shadowOf(eraser).getNextStartedActivity();
    }

    @Test
    public void draggingErasesTheBandAndDoneOpensTheFeatherScreen() throws Exception {
        Intent next = eraseBand();
        assertEquals(AdvanceEditActivity.class.getName(), next.getComponent().getClassName());
        Bitmap cutout = EraserActivity.bitmap, photo = EraserActivity.orgBitmap;
        // The cutout keeps the photo's size, so pixels can be compared at the same coordinates.
        assertEquals(photo.getWidth(), cutout.getWidth());
        int middle = cutout.getHeight() / 2;
        // Every fifth pixel along the dragged row must be fully transparent.
        for (int x = 0; x < cutout.getWidth(); x += 5)
            assertEquals(0, Color.alpha(cutout.getPixel(x, middle)));
        // Pixels near the top-left and bottom-right corners lie outside the band and must stay
        // exactly as in the photo.
        assertEquals(photo.getPixel(10, 5), cutout.getPixel(10, 5));
        assertEquals(photo.getPixel(cutout.getWidth() - 10, cutout.getHeight() - 5), cutout.getPixel(cutout.getWidth() - 10, cutout.getHeight() - 5));
        assertTrue(Fixtures.isNear(cutout.getPixel(10, 5), Color.RED));
        // Laid over a background, the erased band lets it through.
        Bitmap over = Bitmap.createBitmap(cutout.getWidth(), cutout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(over);
        canvas.drawColor(Color.GREEN);
        canvas.drawBitmap(cutout, 0, 0, null);
        assertTrue(Fixtures.isNear(over.getPixel(cutout.getWidth() / 2, middle), Color.GREEN));
    }

    @Test
    public void noPhotoIsReported() {
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class).setup().get();
        assertEquals(eraser.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        assertTrue(eraser.isFinishing());
    }

    @Test
    public void seekBarFeathersTheEdgeFromTheOriginalAndZeroRestoresTheCutout() throws Exception {
        // The feather screen is opened with the intent Done produced, after a real erase.
        AdvanceEditActivity edit = Robolectric.buildActivity(AdvanceEditActivity.class, eraseBand()).setup().get();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        tutorial.findViewById(R.id.btn_next).performClick();
        tutorial.findViewById(R.id.btn_next).performClick();
        assertFalse(tutorial.isShowing());
        // The "advanceedit" flag turns false once this tutorial has been seen.
        assertFalse(edit.getSharedPreferences("MyPrefs", 0).getBoolean("advanceedit", true));

        SeekBar seekBar = edit.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called by hand.
        seekBar.setProgress(5);
        listener.onStopTrackingTouch(seekBar);
        // Feathering ends on a worker thread, so the looper runs until a new bitmap replaces the
        // eraser's.
        Fixtures.await(() -> AdvanceEditActivity.bitmap != EraserActivity.bitmap);
        Bitmap feathered = AdvanceEditActivity.bitmap;
        assertNotNull(feathered);
        // Down a column across the erased band's upper border, alpha falls off gradually.
        int x = feathered.getWidth() / 4, border = feathered.getHeight() / 2 - ImageUtils.dpToPx(edit, 20);
        int partial = 0;
        // Scans 30 rows around that border. Partly transparent pixels there must keep the photo's
        // red, and at least three of them must appear.
        for (int y = border - 15; y < border + 15; y++) {
            int pixel = feathered.getPixel(x, y), alpha = Color.alpha(pixel);
            if (alpha > 0 && alpha < 255) {
                partial++;
                assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
            }
        }
        assertTrue(partial >= 3);
        // A quarter of the way down lies far from the band and stays opaque; the middle row stays
        // fully erased.
        assertEquals(255, Color.alpha(feathered.getPixel(x, feathered.getHeight() / 4)));
        assertEquals(0, Color.alpha(feathered.getPixel(x, feathered.getHeight() / 2)));

        // Progress 0 hands back the eraser's bitmap object itself, with no wait, which shows it
        // skips the worker.
        seekBar.setProgress(0);
        listener.onStopTrackingTouch(seekBar);
        assertSame(EraserActivity.bitmap, AdvanceEditActivity.bitmap);
        edit.findViewById(R.id.btn_done).performClick();
        assertEquals(AddBackgroundActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void featherThatLeavesNoCutoutKeepsTheLastResult() throws Exception {
        // Both statics are set to one unerased 120 by 40 image, and the screen is opened without
        // an intent.
        EraserActivity.bitmap = EraserActivity.orgBitmap = Fixtures.twoColours(120, 40, Color.RED, Color.BLUE);
        AdvanceEditActivity edit = Robolectric.buildActivity(AdvanceEditActivity.class).setup().get();
        SeekBar seekBar = edit.findViewById(R.id.seekbar);
        seekBar.setProgress(20);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Waits for the progress dialog to close, then expects the earlier bitmap to remain and
        // the view to still show an image.
        Fixtures.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertSame(EraserActivity.bitmap, AdvanceEditActivity.bitmap);
        assertNotNull(((ImageView) edit.findViewById(R.id.main_img)).getDrawable());
    }
}
