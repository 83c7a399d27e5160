/*
 * One listener instance keeps the last finger point, span and angle between events, so it follows
 * one gesture at a time. The chained setters are meant to be set before touches arrive. On down it
 * may decline a touch on a transparent pixel; otherwise it records the start point and notifies
 * the callback. A second finger records span and angle; moves then translate the view by the
 * point's change, or scale and rotate it by the change in span and angle. Lifting one finger
 * restarts the drag from the other, and up or cancel notifies the callback.
 */
package com.dravatra.camerapicture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Moves the view it is set on with one finger, and scales and turns it with two. Finger
 * positions are taken in the parent's coordinates, which the view's own moves do not change.
 */
public class MultiTouchListener implements View.OnTouchListener {
    public interface TouchCallbackListener {
        void onTouchCallback(View view);

        void onTouchUpCallback(View view);
    }

    private boolean isRotateEnabled;
    private boolean handleTransparency;
    /**
     * The default scale floor is half of the view's size.
     */
    private float minScale = 0.5f;
    private TouchCallbackListener callbackListener;
    private float prevX, prevY, prevSpan, prevAngle;

    public MultiTouchListener enableRotation(boolean enable) {
        isRotateEnabled = enable;
        return this;
    }

    /** With true, a touch that starts on a transparent pixel is left to the views below. */
    public MultiTouchListener setHandleTransparecy(boolean handle) {
        handleTransparency = handle;
        return this;
    }

    public MultiTouchListener setMinScale(float scale) {
        minScale = scale;
        return this;
    }

    public MultiTouchListener setOnTouchCallbackListener(TouchCallbackListener listener) {
        callbackListener = listener;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on down means the view gets none of this gesture's later events,
                // so the views below can take it.
                if (handleTransparency && isTransparent(view, event.getX(), event.getY()))
                    return false;
                startDrag(view, event, 0);
                if (callbackListener != null)
                    callbackListener.onTouchCallback(view);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointers 0 and 1 count; a third finger doesn't affect span or angle.
                float[] pair = toParent(view, event, 0, 1);
                prevSpan = span(pair);
                prevAngle = angle(pair);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    pair = toParent(view, event, 0, 1);
                    float span = span(pair), angle = angle(pair);
                    // A zero span, with both fingers on one point, would divide by zero, so
                    // scaling waits for the next move.
                    if (prevSpan > 0) {
                        // The scale is multiplied by the span ratio, floored at minScale and not
                        // capped: fingers moving from 40 apart to 20 apart give 1.0 * 20 / 40 =
                        // 0.5.
                        float scale = Math.max(minScale, view.getScaleX() * span / prevSpan);
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    if (isRotateEnabled)
                        view.setRotation(view.getRotation() + angle - prevAngle);
                    prevSpan = span;
                    prevAngle = angle;
                } else {
                    float[] point = toParent(view, event, 0);
                    view.setTranslationX(view.getTranslationX() + point[0] - prevX);
                    view.setTranslationY(view.getTranslationY() + point[1] - prevY);
                    // Re-recording the point after each move keeps each step relative to the last
                    // event.
                    startDrag(view, event, 0);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on dragging from where it is.
                startDrag(view, event, event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (callbackListener != null)
                    callbackListener.onTouchUpCallback(view);
                break;
        }
        return true;
    }

    private void startDrag(View view, MotionEvent event, int pointerIndex) {
        float[] point = toParent(view, event, pointerIndex);
        prevX = point[0];
        prevY = point[1];
    }

    private static float[] toParent(View view, MotionEvent event, int... pointerIndexes) {
        // The points are packed as x,y pairs in the order the pointer indexes are given.
        float[] points = new float[pointerIndexes.length * 2];
        for (int i = 0; i < pointerIndexes.length; i++) {
            points[2 * i] = event.getX(pointerIndexes[i]);
            points[2 * i + 1] = event.getY(pointerIndexes[i]);
        }
        // getMatrix holds the view's translation, scale and rotation, so the mapped points are
        // relative to the view's layout spot in the parent, which the view's own moves leave
        // fixed.
        view.getMatrix().mapPoints(points);
        return points;
    }

    private static float span(float[] pair) {
        // The distance between the two fingers: points 40 apart on x give 40.
        return (float) Math.hypot(pair[2] - pair[0], pair[3] - pair[1]);
    }

    private static float angle(float[] pair) {
        // The angle of the line from the first finger to the second: (10,40) to (10,80) gives
        // atan2(40, 0) = 90 degrees.
        return (float) Math.toDegrees(Math.atan2(pair[3] - pair[1], pair[2] - pair[0]));
    }

    private static boolean isTransparent(View view, float x, float y) {
        if (!(view instanceof ImageView))
            return false;
        ImageView imageView = (ImageView) view;
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable))
            return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Matrix inverse = new Matrix();
        imageView.getImageMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        // Truncation picks the bitmap pixel under the touch. Points outside the bitmap count as
        // transparent, so touches on the view's empty margins also pass through; alpha is the
        // pixel's top byte.
        int px = (int) point[0], py = (int) point[1];
        return px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight() || bitmap.getPixel(px, py) >>> 24 == 0;
    }
}
