/*
 * Records a signature drawn with one finger inside a rectangle, builds it into a Path and keeps
 * the box around the accepted points, so getSignature can return the drawing cropped and scaled by
 * outputSize. The public frame and clipBounds must be set before enabled is turned on, because
 * onDraw and onTouchEvent use them without checks. On its first enabled draw onDraw clips the
 * canvas and resets the box to the inverted frame. Touch points outside frame are dropped, and a
 * point joins the path only when it lies at least 4 pixels from the last accepted point on either
 * axis. While enabled is false the view draws nothing of its own and hands touches to View.
 */
package com.allelio.cashreceipt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.allelio.cashreceipt.crypto.BitmapCapture;

public final class SignatureView extends View
{
    @SuppressWarnings("FieldCanBeLocal")
    private Paint paint;

    /**
     * True until signatureBounds has positive width and height; getSignature returns null while it
     * holds.
     */
    private boolean blank;
    /**
     * Makes the clip and bounds setup in onDraw run only on the first enabled draw.
     */
    private boolean boundsSet;
    /**
     * When false, onDraw draws nothing of its own and onTouchEvent defers to View.
     */
    public  boolean enabled;
    /**
     * Position of the previous touch event, accepted or not; used only to size the dirty
     * rectangle.
     */
    private float lastX;
    private float lastY;
    /**
     * Last point actually added to path; the 4-pixel step test measures from here.
     */
    private float prevX;
    private float prevY;
    private Path path;
    /**
     * Box around every accepted point, used as the crop rectangle in getSignature.
     */
    private RectF signatureBounds;
    /**
     * Area touched by the current event, used for the partial redraw.
     */
    private RectF strokeBounds;

    public int cropMargin;
    public Rect clipBounds; // clip area applied to the canvas
    public Rect frame; // area in which strokes are accepted
    public int maxPoints;
    /**
     * Target pixel length of the side chosen for scaling in getSignature.
     */
    public int outputSize;
    public int sampleStep;


    public SignatureView(Context context)
    {
        super(context);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3.0f);

        enabled = false;
        boundsSet = false;
        strokeBounds = new RectF();
        blank = true;
        path = new Path();
        outputSize = 100;
        cropMargin = 12;
        sampleStep = 2;
        maxPoints = 300;
        // Starting box until the first enabled onDraw replaces it with the inverted frame.
        signatureBounds = new RectF(0, 0, 1, 1);
    }

    /**
     * Coordinates at or below zero are ignored. Each side is tested on its own, so starting from
     * the inverted bounds set in onDraw the first point moves all four sides onto itself.
     */
    private void expandBounds(float x, float y)
    {
        if (x > 0) {
            if (x < signatureBounds.left) {
                signatureBounds.left = x;
            }
            if (x > signatureBounds.right) {
                signatureBounds.right = x;
            }
        }
        if (y > 0) {
            if (y < signatureBounds.top) {
                signatureBounds.top = y;
            }
            if (y > signatureBounds.bottom) {
                signatureBounds.bottom = y;
            }
        }
    }

    /**
     * Returns null when nothing was drawn, when BitmapCapture gives null, when the rounded bounds
     * are empty or reach below the captured bitmap, or when Bitmap throws
     * IllegalArgumentException. Otherwise it crops the capture to signatureBounds, recycles the
     * intermediate bitmaps and returns a scaled copy.
     */
    public final Bitmap getSignature()
    {
        // Letters are appended after each step, along with the bounds and bitmap size, so the
        // Crashlytics log shows how far the method got.
        String diagnostics = "DSV_GS_";
        try {
            Bitmap bitmap;
            if (!blank) {
                bitmap = BitmapCapture.captureBitmap(this);
                diagnostics += "a";
                if (bitmap != null) {
                    int boundsX = Math.round(signatureBounds.left);
                    int boundsY = Math.round(signatureBounds.top);
                    int boundsWidth = Math.round(signatureBounds.width());
                    int boundsHeight = Math.round(signatureBounds.height());

                    diagnostics += "b(" + boundsX + ", " + boundsY + ", " + boundsWidth + ", " + boundsHeight + ", " + bitmap.getHeight() + ", " + bitmap.getWidth() + ")";
                    // Other edges are not checked here; Bitmap.createBitmap throws
                    // IllegalArgumentException if the rectangle leaves the bitmap, and the catch
                    // below handles that.
                    if ((boundsHeight > 0) && (boundsWidth > 0) && (boundsY + boundsHeight <= bitmap.getHeight())) {
                        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, boundsX, boundsY, boundsWidth, boundsHeight);
                        diagnostics += "c";
                        if (!bitmap.isRecycled()) {
                            diagnostics += "d";
                            bitmap.recycle();
                            diagnostics += "e";
                        }

                        // Wide signatures (height less than a third of width) are scaled so their
                        // width becomes outputSize, all others so their height does. With
                        // outputSize 100, bounds 300 x 60 give 180 < 300, scale 100/300 and about
                        // 100 x 20; bounds 200 x 100 give 300 >= 200, scale 1 and 200 x 100.
                        float scale = outputSize / (float) boundsWidth;
                        float scaleY = outputSize / (float) boundsHeight;

                        if ((boundsHeight * 3) < boundsWidth) {
                            diagnostics += "f";
                        }
                        else {
                            diagnostics += "g";
                            scale = scaleY;
                        }

                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        diagnostics += "h";
                        // The matrix is applied while copying, so this bitmap already has the
                        // scaled size.
                        bitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, boundsWidth, boundsHeight, matrix, false);
                        diagnostics += "i";
                        if (!croppedBitmap.isRecycled()) {
                            diagnostics += "j";
                            croppedBitmap.recycle();
                            diagnostics += "k";
                        }
                    }
                    else {
                        bitmap = null;
                    }
                }
                else {
                    bitmap = null;
                }
            }
            else {
                bitmap = null;
            }

            return bitmap;
        }
        catch (IllegalArgumentException e) {
            // The diagnostics string shows which step raised the exception.
            Crashlytics.log(diagnostics + "_A");
            Crashlytics.logException(e);
            return null;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The path is drawn first, then the frame, with the same paint.
        if (enabled) {
            canvas.drawPath(path, paint);

            if (!boundsSet) {
                // Clips the canvas to clipBounds, then writes the effective clip back into
                // clipBounds, which is clipBounds intersected with the canvas's current clip.
                canvas.clipRect(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom);
                canvas.getClipBounds(clipBounds);

                // Bounds start inverted so that expandBounds moves every side to the first
                // accepted point: with frame (10, 10, 310, 110), a first point at (50, 60) sets
                // left and right to 50 and top and bottom to 60.
                signatureBounds.left = frame.right;
                signatureBounds.top = frame.bottom;
                signatureBounds.right = frame.left;
                signatureBounds.bottom = frame.top;
                boundsSet = true;
            }
            // The frame outline is drawn 5 pixels wide, then the width goes back to 3 for the path
            // on the next draw.
            paint.setStrokeWidth(5);
            canvas.drawRect(frame, paint);
            paint.setStrokeWidth(3);
        };
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        if (enabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Stops the parent from intercepting the rest of the gesture; this is undone on
                // ACTION_UP or ACTION_CANCEL further down.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            float eventX = event.getX();
            float eventY = event.getY();

            // Events outside frame return false; for ACTION_DOWN this means View sends no more
            // events of that gesture here.
            if (!frame.contains(Math.round(eventX), Math.round(eventY))) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }

                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starts a new subpath, so separate strokes are not joined by a line.
                    path.moveTo(eventX, eventY);
                    lastX = eventX;
                    lastY = eventY;
                    expandBounds(eventX, eventY);
                    prevX = eventX;
                    prevY = eventY;
                    return true;

                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The dirty area starts as the rectangle between the previous event and this
                    // one.
                    strokeBounds.left = Math.min(lastX, eventX);
                    strokeBounds.right = Math.max(lastX, eventX);
                    strokeBounds.top = Math.min(lastY, eventY);
                    strokeBounds.bottom = Math.max(lastY, eventY);
                    int historicalCount = event.getHistorySize();

                    // Batched samples since the previous event are replayed in order with the same
                    // frame and 4-pixel step test. For example, from (100, 100) a sample at (102,
                    // 103) is skipped and one at (104, 101) is added.
                    for (int i = 0; i < historicalCount; i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        if (frame.contains(Math.round(historicalX), Math.round(historicalY))) {
                            float deltaX = Math.abs(historicalX - prevX);
                            float deltaY = Math.abs(historicalY - prevY);
                            {
                                if ((deltaX >= 4) || (deltaY >= 4)) {
                                    if (historicalX < strokeBounds.left) {
                                        strokeBounds.left = historicalX;
                                    }
                                    else if (historicalX > strokeBounds.right) {
                                        strokeBounds.right = historicalX;
                                    }

                                    if (historicalY < strokeBounds.top) {
                                        strokeBounds.top = historicalY;
                                    }
                                    else if (historicalY > strokeBounds.bottom) {
                                        strokeBounds.bottom = historicalY;
                                    }

                                    path.lineTo(historicalX, historicalY);
                                    expandBounds(historicalX, historicalY);
                                    prevX = historicalX;
                                    prevY = historicalY;
                                }
                            }
                        }
                    }

                    float deltaX = Math.abs(eventX - prevX);
                    float deltaY = Math.abs(eventY - prevY);

                    if ((deltaX >= 4) || (deltaY >= 4)) {
                        path.lineTo(eventX, eventY);
                        expandBounds(eventX, eventY);
                        prevX = eventX;
                        prevY = eventY;
                    }

                    // Cleared only once the bounds have positive width and height, so a single tap
                    // or a purely horizontal or vertical stroke leaves the view blank.
                    if ((blank) && (signatureBounds.left < signatureBounds.right) && (signatureBounds.bottom > signatureBounds.top)) {
                        blank = false;
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                            break;
                    }

                    // Before Android P only the dirty area is redrawn, widened by 2.5 pixels on
                    // each side to cover the stroke width; from P on the whole view is
                    // invalidated.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        invalidate((int) (strokeBounds.left - 2.5f), (int) (strokeBounds.top - 2.5f), (int) (strokeBounds.right + 2.5f), (int) (strokeBounds.bottom + 2.5f));
                    }
                    else {
                        invalidate();
                    }

                    // Updated on every event, unlike prevX and prevY, so the next dirty rectangle
                    // starts from here.
                    lastX = eventX;
                    lastY = eventY;
                    // Finishing a stroke counts as a click, reported through performClick.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    return true;

                default:
                    return false;
            }
        }
        else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Runs View's click handling and always reports the click as handled.
     */
    @Override
    public final boolean performClick()
    {
        super.performClick();
        return true;
    }
}
