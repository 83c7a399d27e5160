package com.dravatra.camerapicture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test input and waiting for the activities' worker threads. */
class Fixtures {
    /** A photo whose left half is one colour and right half another. */
    static Bitmap twoColours(int width, int height, int left, int right) {
        // Fills all in the right colour, then paints the left half; with an odd width the extra
        // column stays right.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(left);
        return bitmap;
    }

    private static Path storage;

    /**
     * Writes the photo under external storage, where the app's FileProvider reaches it. The
     * storage folder is the same for every test, as FileProvider keeps the first one it sees.
     */
    static File jpeg(String name, Bitmap bitmap) throws IOException {
        if (storage == null)
            storage = Files.createTempDirectory("external-storage");
        // Set on every call so each test points the environment at the one shared folder.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG colour drift inside the tolerance of isNear.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until the worker threads' dismissals have led to the condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds, sleeping 20 ms between rounds so worker threads can post
        // their results.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The next screen of the app's own that the activity starts, passing over outside ones. */
    static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // Each poll uses up one started intent; those without a component, such as choosers, are
        // skipped.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null);
        return started[0];
    }

    /**
     * Sends one touch event with a pointer for each x, y pair and returns whether the view handled
     * it.
     */
    static boolean touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /**
     * Compares red, green and blue within 11 each, ignoring alpha, to absorb JPEG artefacts.
     */
    static boolean isNear(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 12 && Math.abs(Color.green(color) - Color.green(expected)) < 12
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 12;
    }
}
