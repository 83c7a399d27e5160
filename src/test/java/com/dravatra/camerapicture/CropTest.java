/*
 * These Robolectric tests follow a photo from the pick button through CropActivity to the eraser
 * screen. They also cover the crop screen's failure paths and the ImageUtils and ExifUtils helpers
 * it relies on. The main test taps pick and feeds the chosen file back as the picker's result. It
 * then waits for the crop screen, dismisses its two-page tutorial and drags the crop window's
 * right edge. Finally it checks that Done writes a full-resolution JPEG of the window to a fixed
 * DCIM path and hands that file's Uri to EraserActivity. Every photo is written through
 * Fixtures.jpeg into one shared external-storage folder.
 */
package com.dravatra.camerapicture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import com.dravatra.crop.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    /**
     * Red left half and blue right half, so each crop's content can be told apart by colour alone.
     */
    private static final int LEFT = Color.RED, RIGHT = Color.BLUE;

    @Test
    public void pickedPhotoIsCroppedAtFullResolutionAndHandedToTheEraser() throws Exception {
        // At 1200 by 800 the photo is larger than the view, so the shown bitmap is scaled down and
        // the saved size can be checked against the scale ratio.
        File photo = Fixtures.jpeg("photo.jpg", Fixtures.twoColours(1200, 800, LEFT, RIGHT));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_pick).performClick();
        // The pick button starts a chooser for a result, and the ACTION_PICK intent is the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the file's Uri back to MainActivity as if the picker had returned it.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // nextStarted keeps polling while the activity finishes its work, and skips started
        // intents that have no component.
        Intent cropIntent = Fixtures.nextStarted(main);
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        // The tutorial's two pages, then never again.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        tutorial.findViewById(R.id.btn_next).performClick();
        tutorial.findViewById(R.id.btn_next).performClick();
        assertFalse(tutorial.isShowing());
        // The "cropactivity" flag turns false once the tutorial has been seen.
        assertFalse(crop.getSharedPreferences("MyPrefs", 0).getBoolean("cropactivity", true));
        // A second crop screen opened with the same intent shows no new dialog, so the latest
        // dialog is still the first tutorial.
        Robolectric.buildActivity(CropActivity.class, cropIntent).setup();
        assertSame(tutorial, ShadowDialog.getLatestDialog());

        CropImageView view = crop.findViewById(R.id.cropimage);
        int shownWidth = view.getBitmapWidth(), shownHeight = view.getBitmapHeight();
        // The shown bitmap must keep the photo's 3:2 shape; the cross-multiplied sides are
        // compared. For example, a 600 by 400 bitmap gives 480000 on both sides, and the tolerance
        // of 1200 allows a height off by one pixel.
        assertEquals(1200 * shownHeight, 800 * shownWidth, 1200);
        // Drags the crop window's right edge into the left half.
        RectF window = view.getActualCropRect();
        // The shown bitmap is centred in the view, so these offsets turn crop-rect coordinates
        // into view touch coordinates.
        float left = (view.getWidth() - shownWidth) / 2f, top = (view.getHeight() - shownHeight) / 2f;
        // The new right edge sits at 40% of the shown width, inside the red half.
        float y = top + window.centerY(), newRight = left + shownWidth * 0.4f;
        Fixtures.touch(view, MotionEvent.ACTION_DOWN, left + window.right, y);
        Fixtures.touch(view, MotionEvent.ACTION_MOVE, newRight, y);
        Fixtures.touch(view, MotionEvent.ACTION_UP, newRight, y);
        window = view.getActualCropRect();
        // The window is read again after the drag, and its new right edge must lie in the left
        // half.
        assertTrue(window.right < shownWidth / 2f);

        crop.findViewById(R.id.btn_done).performClick();
        Intent eraser = Fixtures.nextStarted(crop);
        assertEquals(EraserActivity.class.getName(), eraser.getComponent().getClassName());
        // Done is expected to save to DCIM/DemoGrabCut/.temp/croped_image.jpg and pass that file
        // as the eraser's data.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DemoGrabCut/.temp/croped_image.jpg");
        assertEquals(Uri.fromFile(saved), eraser.getData());
        Bitmap cropped = BitmapFactory.decodeFile(saved.getPath());
        // Maps shown pixels back to the photo's. For example, a 600-pixel shown width gives ratio
        // 2, so a 240-pixel window should save about 480 pixels wide, within 2.
        float ratio = 1200f / shownWidth;
        assertEquals(window.width() * ratio, cropped.getWidth(), 2);
        assertEquals(window.height() * ratio, cropped.getHeight(), 2);
        // Every seventh pixel across the middle row must be red, which proves the blue half was
        // cut away.
        for (int x = 0; x < cropped.getWidth(); x += 7)
            assertTrue(Fixtures.isNear(cropped.getPixel(x, cropped.getHeight() / 2), LEFT));
    }

    @Test
    public void failedSaveIsReportedAndOpensNoEditor() throws Exception {
        File photo = Fixtures.jpeg("photo.jpg", Fixtures.twoColours(300, 200, LEFT, RIGHT));
        // The crop screen is opened directly with the photo's Uri, so MainActivity is not
        // involved.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent().setData(Uri.fromFile(photo))).setup().get();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DemoGrabCut");
        // A file where the temp folder goes, then a folder where the JPEG goes.
        assertTrue(folder.createNewFile());
        saveFails(crop);
        assertTrue(ShadowToast.showedToast("Can't create directory to save image."));
        // A directory then stands where the JPEG should be written, so the write fails even though
        // its folder now exists.
        assertTrue(folder.delete());
        assertTrue(new File(folder, ".temp/croped_image.jpg").mkdirs());
        saveFails(crop);
    }

    /**
     * Presses Done and runs the looper until the latest dialog closes. It then expects the
     * error_while_saving toast and no started screen.
     */
    private static void saveFails(CropActivity crop) throws InterruptedException {
        crop.findViewById(R.id.btn_done).performClick();
        Fixtures.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(crop.getString(R.string.error_while_saving), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(crop).getNextStartedActivity());
    }

    @Test
    public void missingOrUnreadablePhotoIsReported() throws Exception {
        // An intent without data brings the import_error toast and finishes the screen.
        CropActivity noData = Robolectric.buildActivity(CropActivity.class).setup().get();
        assertEquals(noData.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        assertTrue(noData.isFinishing());

        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        // Three bytes that no decoder accepts, so loading fails after the Uri is found.
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        Robolectric.buildActivity(CropActivity.class, new Intent().setData(Uri.fromFile(broken))).setup();
        // Searches the shown dialogs for the first AlertDialog instead of taking the latest
        // dialog, then checks its title.
        AlertDialog error = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_error), shadowOf(error).getTitle());
    }

    @Test
    public void resampleTurnsByExifAndScalesTheLongerSideExactly() throws Exception {
        File photo = Fixtures.jpeg("turned.jpg", Fixtures.twoColours(1200, 800, LEFT, RIGHT));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Writes a 90-degree EXIF orientation into the JPEG, which ExifUtils must read back as 90.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, ExifUtils.getExifRotation(photo.getPath()));

        // Once turned, the 1200 by 800 photo becomes 800 by 1200. Scaling its longer side to 300
        // gives 200 by 300.
        Bitmap turned = ImageUtils.getResampleImageBitmap(Uri.fromFile(photo), RuntimeEnvironment.getApplication(), 300);
        assertEquals(200, turned.getWidth());
        assertEquals(300, turned.getHeight());
        // Turned clockwise, the left half is now on top.
        assertTrue(Fixtures.isNear(turned.getPixel(100, 20), LEFT));
        assertTrue(Fixtures.isNear(turned.getPixel(100, 280), RIGHT));
        // A file that does not exist reports rotation 0.
        assertEquals(0, ExifUtils.getExifRotation(new File("missing.jpg").getPath()));
    }

    @Test
    public void resizeFitsInsideKeepingTheAspect() {
        Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        // The scale is the smaller of the two fits, min(200/400, 200/100) = 0.5, giving 200 by 50.
        Bitmap down = ImageUtils.resizeBitmap(wide, 200, 200);
        assertEquals(200, down.getWidth());
        assertEquals(50, down.getHeight());
        // min(800/400, 100/100) = 1, so the 100-pixel height limit keeps the size at 400 by 100.
        Bitmap up = ImageUtils.resizeBitmap(wide, 800, 100);
        assertEquals(400, up.getWidth());
        assertEquals(100, up.getHeight());
        // min(1000/100, 800/400) = 2, so a fit can also scale up, to 200 by 800.
        Bitmap tall = ImageUtils.resizeBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888), 1000, 800);
        assertEquals(200, tall.getWidth());
        assertEquals(800, tall.getHeight());
    }
}
