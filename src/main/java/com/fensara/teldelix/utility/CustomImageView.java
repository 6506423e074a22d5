/*
 * Draws a bitmap that the user can pan with one finger and pinch to zoom, optionally cut to the
 * shape of a mask bitmap. setImageBitmap stores the bitmap and flags a fit. The next onDraw
 * performs that fit using the view size captured in onSizeChanged. After that, onTouchEvent
 * changes offsetX/offsetY and ScaleListener changes scale, and each change triggers a redraw.
 */
package com.fensara.teldelix.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CustomImageView extends View {
    private float viewHeight;
    private float viewWidth;
    private Bitmap bitmap;
    private ScaleGestureDetector scaleDetector;
    private float fitScale;
    private float offsetX;
    private float offsetY;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    private float scale = 1.0F;
    /**
     * Set by setImageBitmap and cleared by the first onDraw that computes the fit, because the
     * view size is only known at draw time.
     */
    private boolean needsFit = true;
    private boolean touchEnabled = true;
    private boolean scaleEnabled = true;
    /**
     * When set, it is drawn after the bitmap with DST_IN, so only the pixels where the mask is
     * opaque are kept. It sits at 0,0 outside the scaled and translated canvas state, so it does
     * not pan or zoom.
     */
    Bitmap mask = null;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    public void resetScale() {
        this.scale = 1.0F;
    }

    public void resetOffset() {
        this.offsetX = 0.0F;
        this.offsetY = 0.0F;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if (this.bitmap == null) {
            super.onDraw(canvas);
        } else {
            if (this.needsFit && this.bitmap.getHeight() > 0 && this.bitmap.getWidth() > 0) {
                // Taking the larger ratio makes the bitmap cover the whole view, cropping the
                // overflow. For example, a 1080 by 1080 view and a 540 by 720 bitmap give max(2,
                // 1.5) = 2.
                this.fitScale = Math.max(this.viewWidth / this.bitmap.getWidth(), this.viewHeight / this.bitmap.getHeight());
                this.scale = this.fitScale;
                // The offset is halved because it is applied twice, once by translate and once in
                // drawBitmap. For example, a 1080-wide canvas and a 540-wide bitmap use integer
                // division to get (540 - 270) / 2 = 135, which places the bitmap at 270 to 810,
                // centred.
                this.offsetX = (canvas.getWidth() / 2 - this.bitmap.getWidth() / 2) / 2;
                this.offsetY = (canvas.getHeight() / 2 - this.bitmap.getHeight() / 2) / 2;
                this.needsFit = false;
            }
            canvasHeight = canvas.getHeight();
            canvasWidth = canvas.getWidth();
            canvas.save();
            // Scaling about the canvas centre makes zoom stay centred rather than anchored at the
            // top-left corner.
            canvas.scale(this.scale, this.scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.translate(this.offsetX, this.offsetY);
            super.onDraw(canvas);
            canvas.drawBitmap(this.bitmap, this.offsetX, this.offsetY, null);
            canvas.restore();
            if (mask == null){
                return;
            }
            Paint p = new Paint();
            p.setFilterBitmap(false);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            p.setAntiAlias(true);
            canvas.drawBitmap(mask,0, 0, p);
            p.setXfermode(null);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewHeight = h;
        this.viewWidth = w;
    }
    float canvasWidth;
    float canvasHeight;

    /**
     * The pinch detector sees every event first; one-finger panning follows the tracked pointer.
     * The method returns true in all cases, so the view receives the whole gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (this.scaleEnabled) {
            this.scaleDetector.onTouchEvent(event);
        }

        if (this.touchEnabled) {
            int action = event.getAction();
            int pointerIndex;
            float x;
            float y;
            float dy;
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    this.lastTouchX = x;
                    this.lastTouchY = y;
                    this.activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.activePointerId = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    pointerIndex = event.findPointerIndex(this.activePointerId);
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);
                    // Panning pauses during a pinch, but the last position is still updated so the
                    // image does not jump when the pinch ends.
                    if (!this.scaleDetector.isInProgress()) {
                        float dx = x - this.lastTouchX;
                        dy = y - this.lastTouchY;
                        // The drag is divided by scale times 2 because the offset is both scaled
                        // and applied twice. For example, a 100 px drag at scale 2 adds 25, which
                        // moves the bitmap 2 × 25 × 2 = 100 px on screen.
                        this.offsetX += dx / (this.scale * 2.0F);
                        this.offsetY += dy / (this.scale * 2.0F);
                        this.invalidate();
                    }

                    this.lastTouchX = x;
                    this.lastTouchY = y;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_DOWN:
                default:
                    break;
                // If the tracked finger lifts, tracking switches to the other of the first two
                // pointers and restarts from its position, so there is no jump.
                case MotionEvent.ACTION_POINTER_UP:
                    pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    if (event.getPointerId(pointerIndex) == this.activePointerId) {
                        int newPointerIndex;
                        if (pointerIndex == 0) {
                            newPointerIndex = 1;
                        } else {
                            newPointerIndex = 0;
                        }

                        this.lastTouchX = event.getX(newPointerIndex);
                        this.lastTouchY = event.getY(newPointerIndex);
                        this.activePointerId = event.getPointerId(newPointerIndex);
                    }
            }

            return true;
        } else {
            return true;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.setImageBitmap(bitmap);
    }

    /**
     * Clears zoom and pan and defers the fit to the next draw.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.resetScale();
        this.resetOffset();
        this.needsFit = true;
        this.invalidate();
    }

    public void setMask(Bitmap bitmap) {
        this.mask = bitmap;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        public boolean onScale(ScaleGestureDetector detector) {
            CustomImageView.this.scale *= detector.getScaleFactor();
            // The scale is multiplied on each scale event and held between 0.1 and 5.
            CustomImageView.this.scale = Math.max(0.1F, Math.min(CustomImageView.this.scale, 5.0F));
            CustomImageView.this.invalidate();
            return true;
        }
    }
}
