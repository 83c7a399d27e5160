/*
 * Robolectric tests, with native graphics, of the add-background screen and of the listener,
 * filters and tile layout it uses. Before each test a 100x80 cutout, opaque on the left half and
 * transparent on the right, is put in AdvanceEditActivity.bitmap. AddBackgroundActivity is then
 * built, and the setup waits until the cutout is shown and its container is laid out. The tests
 * drive the screen through clicks, seek bars, activity results and touches on the container. They
 * then check pixels of the shown bitmaps and of the saved JPEG.
 */
package com.dravatra.camerapicture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dravatra.cyberagent.android.gpuimage.GPUImage;
import com.dravatra.cyberagent.android.gpuimage.GPUImageFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddBackgroundTest {
    /**
     * The colour of the cutout's opaque half.
     */
    private static final int CUTOUT = Color.rgb(40, 200, 60);
    private AddBackgroundActivity activity;
    private ImageView background, cutout;
    private View rel;

    @Before
    public void openWithCutout() throws Exception {
        // The cutout's left half is opaque, its right half erased.
        AdvanceEditActivity.bitmap = Fixtures.twoColours(100, 80, CUTOUT, Color.TRANSPARENT);
        activity = Robolectric.buildActivity(AddBackgroundActivity.class).setup().get();
        background = activity.findViewById(R.id.main_img);
        cutout = activity.findViewById(R.id.cutout_img);
        rel = activity.findViewById(R.id.main_rel);
        // The cutout's drawable and main_rel's layout are only ready after setup returns, and the
        // tests read positions from both.
        Fixtures.await(() -> cutout.getDrawable() != null && rel.getWidth() > 0);
    }

    private Bitmap shown(ImageView view) {
        // Assumes the view shows a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Calls onStopTrackingTouch directly, as a finger lift would, then waits until the latest
     * dialog stops showing before the caller reads pixels.
     */
    private void release(SeekBar seekBar, int progress) throws InterruptedException {
        seekBar.setProgress(progress);
        activity.onStopTrackingTouch(seekBar);
        Fixtures.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Checks that done starts ShareImageActivity with activity extra AddBackground; the uri extra
     * holds a file path, which is returned as a File.
     */
    private File save() throws InterruptedException {
        activity.findViewById(R.id.btn_done).performClick();
        Intent share = Fixtures.nextStarted(activity);
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("AddBackground", share.getStringExtra("activity"));
        return new File(share.getStringExtra("uri"));
    }

    @Test
    public void cutoutIsPlacedOnChosenBackgroundAdjustedAndSaved() throws Exception {
        // After setup the cutout's layout size equals its 100x80 bitmap.
        assertEquals(100, cutout.getLayoutParams().width);
        assertEquals(80, cutout.getLayoutParams().height);
        // Two next clicks step through the tutorial; the addbg flag in MyPrefs then reads false
        // even against a true default, so closing the tutorial writes it.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        tutorial.findViewById(R.id.btn_next).performClick();
        tutorial.findViewById(R.id.btn_next).performClick();
        assertFalse(activity.getSharedPreferences("MyPrefs", 0).getBoolean("addbg", true));

        // Tile b7, then a gallery photo, then a camera photo.
        RecyclerView tiles = activity.findViewById(R.id.default_faces_recyclerview);
        // Adapter position 8 is the tile checked against drawable b7. Holders exist only for
        // laid-out items, so the list is scrolled and the test waits first.
        tiles.scrollToPosition(8);
        Fixtures.await(() -> tiles.findViewHolderForAdapterPosition(8) != null);
        tiles.findViewHolderForAdapterPosition(8).itemView.performClick();
        // b7's top-left pixel is compared with the shown background at (5,5).
        int b7 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.b7).getPixel(0, 0);
        assertEquals(b7, shown(background).getPixel(5, 5));

        // Position 1 opens a chooser for a result, answered with the file Uri of a 400x300 yellow
        // JPEG.
        tiles.scrollToPosition(0);
        Fixtures.await(() -> tiles.findViewHolderForAdapterPosition(1) != null);
        tiles.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = Fixtures.jpeg("yellow.jpg", Fixtures.twoColours(400, 300, Color.YELLOW, Color.YELLOW));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(Fixtures.isNear(shown(background).getPixel(5, 5), Color.YELLOW));

        // Position 0 starts a camera intent whose EXTRA_OUTPUT must use the app's provider
        // authority. The cyan photo is written to tempimage.jpg in external storage before a
        // result with no data comes back.
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dravatra.camerapicture.provider", output.getAuthority());
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "tempimage.jpg"))) {
            Fixtures.twoColours(400, 300, Color.CYAN, Color.CYAN).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(Fixtures.isNear(shown(background).getPixel(5, 5), Color.CYAN));
        // Waits until the container has the new background's width, so later coordinates come from
        // the final layout.
        Fixtures.await(() -> rel.getWidth() == shown(background).getWidth());

        // Drag the cutout by its opaque half.
        float x = cutout.getLeft() + 20, y = cutout.getTop() + 40;
        Fixtures.touch(rel, MotionEvent.ACTION_DOWN, x, y);
        Fixtures.touch(rel, MotionEvent.ACTION_MOVE, x + 30, y + 10);
        Fixtures.touch(rel, MotionEvent.ACTION_UP, x + 30, y + 10);
        assertEquals(30, cutout.getTranslationX(), 0.01);
        assertEquals(10, cutout.getTranslationY(), 0.01);

        // Flipping twice gives the cutout back as it was.
        int[] before = new int[100 * 80], after = new int[100 * 80];
        shown(cutout).getPixels(before, 0, 100, 0, 0, 100, 80);
        activity.findViewById(R.id.btn_flip).performClick();
        assertEquals(0, Color.alpha(shown(cutout).getPixel(10, 40)));
        activity.findViewById(R.id.btn_flip).performClick();
        shown(cutout).getPixels(after, 0, 100, 0, 0, 100, 80);
        assertTrue(java.util.Arrays.equals(before, after));

        // Saturation 0 turns the opaque half grey: alpha stays 255 and red, green and blue agree
        // within 2, while the erased half stays transparent.
        release(activity.findViewById(R.id.saseek), 0);
        int grey = shown(cutout).getPixel(10, 40);
        assertEquals(255, Color.alpha(grey));
        assertEquals(Color.red(grey), Color.green(grey), 2);
        assertEquals(Color.blue(grey), Color.green(grey), 2);
        assertEquals(0, Color.alpha(shown(cutout).getPixel(90, 40)));

        // The container is drawn before saving, so its size can be compared with the saved
        // picture's.
        Bitmap placed = Bitmap.createBitmap(rel.getWidth(), rel.getHeight(), Bitmap.Config.ARGB_8888);
        rel.draw(new android.graphics.Canvas(placed));
        File saved = save();
        // The file must be DCIM/Background Eraser/Photo_ followed by digits, with a .jpg ending.
        assertTrue(saved.getPath().matches(".*/DCIM/Background Eraser/Photo_\\d+\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        Bitmap plain = AddBackgroundActivity.withoutwatermark_bitmap;
        assertEquals(placed.getWidth(), picture.getWidth());
        // The cutout as placed, on the background, and the watermark only in the saved file.
        int cx = (int) (cutout.getLeft() + 30 + 10), cy = (int) (cutout.getTop() + 10 + 40);
        assertTrue(Fixtures.isNear(picture.getPixel(cx, cy), grey));
        assertTrue(Fixtures.isNear(picture.getPixel(5, 5), Color.CYAN));
        // withoutwatermark_bitmap is the same picture without the mark, so the two must differ
        // somewhere in the bottom-right corner.
        assertTrue(Fixtures.isNear(plain.getPixel(5, 5), Color.CYAN));
        assertTrue(differsAtBottomRight(picture, plain));
    }

    private static boolean differsAtBottomRight(Bitmap picture, Bitmap plain) {
        // Scans a block 40 wide and 15 high at the bottom right and stops at the first pixel pair
        // that isNear rejects.
        for (int x = picture.getWidth() - 40; x < picture.getWidth(); x++)
            for (int y = picture.getHeight() - 15; y < picture.getHeight(); y++)
                if (!Fixtures.isNear(picture.getPixel(x, y), plain.getPixel(x, y)))
                    return true;
        return false;
    }

    @Test
    public void noWatermarkWhenAdsAreDisabled() throws Exception {
        // With isAdsDisabled set before saving, the saved corner must match what the container
        // draws.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isAdsDisabled", true).commit();
        Bitmap picture = BitmapFactory.decodeFile(save().getPath());
        Bitmap plain = Bitmap.createBitmap(rel.getWidth(), rel.getHeight(), Bitmap.Config.ARGB_8888);
        rel.draw(new android.graphics.Canvas(plain));
        assertFalse(differsAtBottomRight(picture, plain));
    }

    @Test
    public void touchOnTransparentPartReachesTheBackground() {
        // The first touch is on the opaque half, so the cutout takes it: flip shows on down and
        // the seek bar layout shows on up. The second touch, 60 pixels right, is on the erased
        // half. It hides both and leaves the cutout where it was.
        float x = cutout.getLeft() + 20, y = cutout.getTop() + 40;
        Fixtures.touch(rel, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_flip).getVisibility());
        Fixtures.touch(rel, MotionEvent.ACTION_UP, x, y);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_layout).getVisibility());

        Fixtures.touch(rel, MotionEvent.ACTION_DOWN, x + 60, y);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_flip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.seekbar_layout).getVisibility());
        assertEquals(0, cutout.getTranslationX(), 0.01);
    }

    @Test
    public void pinchScalesNoLowerThanTheMinimumAndTurns() {
        // The listener is called directly with built events, bypassing the activity.
        MultiTouchListener listener = new MultiTouchListener().enableRotation(true).setMinScale(0.5f);
        listener.onTouch(cutout, obtain(MotionEvent.ACTION_DOWN, 10, 40));
        // Pointer index 1 goes down 40 pixels right of the first finger. The move to 20 apart
        // gives 1.0 * 20 / 40 = 0.5, which equals the floor.
        listener.onTouch(cutout, obtain(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 40, 50, 40));
        listener.onTouch(cutout, obtain(MotionEvent.ACTION_MOVE, 10, 40, 30, 40));
        assertEquals(0.5f, cutout.getScaleX(), 0.001);
        // The fingers turn a quarter turn about the first one.
        listener.onTouch(cutout, obtain(MotionEvent.ACTION_MOVE, 10, 40, 10, 80));
        // At scale 0.5 the local 40-pixel gap maps to 20 in the parent, the same as the last span,
        // so the scale stays at 0.5 while the finger line turns from 0 to 90 degrees.
        assertEquals(90, cutout.getRotation(), 0.5);
        assertEquals(0.5f, cutout.getScaleY(), 0.001);
    }

    /**
     * Builds one pointer per x,y pair, with ids 0, 1 and so on in order.
     */
    private static MotionEvent obtain(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void slidersSnapToNeutralNearIt() throws Exception {
        SeekBar brightness = activity.findViewById(R.id.brseek), contrast = activity.findViewById(R.id.coseek);
        release(brightness, 24);
        assertEquals(25, brightness.getProgress());
        release(brightness, 22);
        assertEquals(22, brightness.getProgress());
        release(contrast, 54);
        assertEquals(50, contrast.getProgress());
        release(contrast, 44);
        assertEquals(44, contrast.getProgress());
    }

    private int adjusted(GPUImageFilterTools.FilterType type, int percent) {
        // Passes a single 200,100,50 pixel through the filter after the adjuster has set it to the
        // given percent.
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.eraseColor(Color.rgb(200, 100, 50));
        GPUImageFilter filter = GPUImageFilterTools.createFilterForType(activity, type);
        new GPUImageFilterTools.FilterAdjuster(filter).adjust(percent);
        GPUImage image = new GPUImage(activity);
        image.setFilter(filter);
        return image.getBitmapWithFilterApplied(pixel).getPixel(0, 0);
    }

    @Test
    public void adjustersMapTheSliderOntoEachFilterRange() {
        for (GPUImageFilterTools.FilterType type : GPUImageFilterTools.FilterType.values())
            assertTrue(Fixtures.isNear(adjusted(type, 50), Color.rgb(200, 100, 50)));
        assertTrue(Fixtures.isNear(adjusted(GPUImageFilterTools.FilterType.CONTRAST, 0), Color.rgb(128, 128, 128)));
        assertTrue(Fixtures.isNear(adjusted(GPUImageFilterTools.FilterType.CONTRAST, 100), Color.rgb(255, 72, 0)));
        assertTrue(Fixtures.isNear(adjusted(GPUImageFilterTools.FilterType.BRIGHTNESS, 0), Color.BLACK));
        assertTrue(Fixtures.isNear(adjusted(GPUImageFilterTools.FilterType.BRIGHTNESS, 75), Color.rgb(255, 228, 178)));
        assertTrue(Fixtures.isNear(adjusted(GPUImageFilterTools.FilterType.SATURATION, 0), Color.rgb(118, 118, 118)));
        assertTrue(Fixtures.isNear(adjusted(GPUImageFilterTools.FilterType.SATURATION, 100), Color.rgb(255, 82, 0)));
    }

    @Test
    public void failedSaveIsReportedAndOpensNoShareScreen() throws Exception {
        // A file stands where the save folder goes.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Background Eraser").createNewFile());
        activity.findViewById(R.id.btn_done).performClick();
        Fixtures.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.error_while_saving), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tileIsSquareOnItsWidth() {
        View tile = LayoutInflater.from(activity).inflate(R.layout.item_background, null);
        // With exactly 60 wide and 90 high offered, the tile still measures 60x60 and its image
        // comes out square.
        tile.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        assertEquals(60, tile.getMeasuredWidthAndState());
        assertEquals(60, tile.getMeasuredHeightAndState());
        View image = tile.findViewById(R.id.tile_img);
        assertEquals(image.getMeasuredWidth(), image.getMeasuredHeight());
    }

    @Test
    public void galleryResultWithoutPhotoShowsTheError() {
        // Passes an OK result with no data, and the picUpImg message must then show in an
        // AlertDialog.
        activity.onActivityResult(764, Activity.RESULT_OK, new Intent());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.picUpImg), shadowOf(error).getMessage().toString());
    }
}
