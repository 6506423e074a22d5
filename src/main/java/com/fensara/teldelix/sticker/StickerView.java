/*
 * Hosts stickers above ordinary child views and turns one-finger gestures into selection, drags,
 * handle actions and double taps. onInterceptTouchEvent decides at the press whether the view
 * takes the gesture. onTouchEvent then sends down, move and up through a mode that is fixed at the
 * press. Every change to a sticker starts from the matrix and centre saved at the press, and
 * handle actions work on currentSticker through zoomCurrent, rotateCurrent or
 * removeCurrentSticker. A StickerListener, if one is set, hears each outcome.
 */
package com.fensara.teldelix.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout that draws its stickers over its children. It takes a touch only when the press
 * lands on a sticker or on a handle icon of the current sticker; any other press goes to the
 * children as usual.
 */
public class StickerView extends FrameLayout {
    /**
     * MODE_NONE is used between gestures, MODE_DRAG for a press on a sticker's body, and MODE_ICON
     * for a press on a handle; onTouchDown picks the mode, and release or cancel resets it.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ICON = 2;

    /**
     * This is the drawing order: the last entry is drawn on top and is the first one findSticker
     * finds.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    private final List<StickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint();
    /**
     * How far, in px, the finger must move before a press counts as a drag instead of a tap.
     */
    private final int touchSlop;
    private StickerListener listener;
    private Sticker currentSticker;
    private StickerIcon currentIcon;
    /**
     * While set, no sticker takes a touch; a press on a sticker only reports onStickerLocked.
     */
    private boolean locked;
    /**
     * While set, addSticker and each drag step pass the sticker through constrain, which keeps its
     * bounding box inside the view.
     */
    private boolean constrained;
    /**
     * Set by hideHandling, cleared when a sticker is selected again.
     */
    private boolean handlingHidden;
    private int mode = MODE_NONE;
    /**
     * Set once the drag passes touchSlop. On release it decides between clicked and dragged, and
     * whether the release can start a double tap.
     */
    private boolean moved;
    /**
     * The gesture's press point, the sticker's matrix at the press, and its centre, with the
     * finger's distance and angle from that centre. Moves are applied to the press state, so
     * they do not accumulate rounding.
     */
    private float downX;
    private float downY;
    private final Matrix downMatrix = new Matrix();
    private PointF downCenter = new PointF();
    private float downDistance;
    private float downAngle;
    /**
     * A press on the sticker last released without moving, within the double-tap timeout, is a
     * double tap.
     */
    private Sticker lastTapSticker;
    private long lastTapTime;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(2);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setIcons(List<StickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        invalidate();
    }

    public void setOnStickerOperationListener(StickerListener listener) {
        this.listener = listener;
    }

    public StickerListener getOnStickerOperationListener() {
        return listener;
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    /**
     * The new sticker is centred, kept inside when constrained, and becomes the current one.
     */
    public void addSticker(Sticker sticker) {
        // Worked: a 200×100 sticker in a 1080×1080 view is moved to 440,490, which centres it.
        // This uses the view's current size, which is zero before layout.
        sticker.getMatrix().setTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        if (constrained) {
            constrain(sticker);
        }
        stickers.add(sticker);
        currentSticker = sticker;
        // Adding a sticker shows the handles again, even after hideHandling.
        handlingHidden = false;
        invalidate();
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
    }

    public void removeCurrentSticker() {
        Sticker sticker = currentSticker;
        if (sticker == null) {
            return;
        }
        stickers.remove(sticker);
        currentSticker = null;
        invalidate();
        if (listener != null) {
            listener.onStickerDeleted(sticker);
        }
    }

    public void deselect() {
        // The sticker stays in the list; only the selection goes, and with it the border and
        // icons.
        currentSticker = null;
        invalidate();
    }

    /**
     * Border and icons are not drawn until a sticker is selected again, so a capture shows the
     * stickers alone.
     */
    public void hideHandling() {
        handlingHidden = true;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Turns the current sticker about its centre by the angle the finger has swept since the
     * press.
     */
    public void rotateCurrent(MotionEvent event) {
        if (currentSticker == null) {
            return;
        }
        // Because the angle is measured from the press, a finger that started at 0° and is now at
        // 90° turns the sticker 90° clockwise on screen, since y grows downward; the centre and
        // angle come from the last press.
        currentSticker.getMatrix().set(downMatrix);
        currentSticker.getMatrix().postRotate(angleFromCenter(event) - downAngle, downCenter.x, downCenter.y);
        invalidate();
    }

    /**
     * Scales the current sticker about its centre by the finger's distance from the centre over
     * that distance at the press: twice as far gives twice the size.
     */
    public void zoomCurrent(MotionEvent event) {
        // downDistance is 0 when the press landed exactly on the centre, so that gesture does not
        // scale. Worked: a press 50 px from the centre with the finger now 75 px away gives a
        // scale of 1.5.
        if (currentSticker == null || downDistance == 0) {
            return;
        }
        float scale = distanceFromCenter(event) / downDistance;
        currentSticker.getMatrix().set(downMatrix);
        currentSticker.getMatrix().postScale(scale, scale, downCenter.x, downCenter.y);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Stickers are drawn after the children, so they always cover them.
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (currentSticker == null || handlingHidden) {
            return;
        }
        // c holds x,y pairs in corner order, so the icon at position p sits at c[2p], c[2p + 1].
        float[] c = currentSticker.getMappedCorners();
        // The corners are joined along the edges (0-1, 0-2, 1-3, 2-3), never across the diagonals,
        // so the border follows a rotated sticker.
        canvas.drawLine(c[0], c[1], c[2], c[3], borderPaint);
        canvas.drawLine(c[0], c[1], c[4], c[5], borderPaint);
        canvas.drawLine(c[2], c[3], c[6], c[7], borderPaint);
        canvas.drawLine(c[4], c[5], c[6], c[7], borderPaint);
        for (StickerIcon icon : icons) {
            icon.draw(canvas, c[icon.getPosition() * 2], c[icon.getPosition() * 2 + 1]);
        }
    }

    /**
     * Only a press on a sticker or icon is taken from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the press is judged here; once the view takes a gesture, its later events go
        // straight to onTouchEvent.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (locked) {
            Sticker sticker = findSticker(event.getX(), event.getY());
            if (sticker != null && listener != null) {
                listener.onStickerLocked(sticker);
            }
            // Returning false even on a hit leaves a locked touch to the children.
            return false;
        }
        // Icons are checked first because a handle sits on a corner that may also lie over a
        // sticker.
        return findIcon(event.getX(), event.getY()) != null || findSticker(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            // While locked, the view handles touches as a plain FrameLayout does.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A false result from the press turns the gesture down, so no move or up arrives
                // for it.
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
            // A cancelled gesture sends no listener calls and does not count as a tap.
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                currentIcon = null;
                break;
        }
        return true;
    }

    private boolean onTouchDown(MotionEvent event) {
        StickerIcon icon = findIcon(event.getX(), event.getY());
        // A press on a handle acts on the current sticker, not on whichever sticker lies under it.
        Sticker sticker = icon == null ? findSticker(event.getX(), event.getY()) : currentSticker;
        if (sticker == null) {
            return false;
        }
        currentSticker = sticker;
        handlingHidden = false;
        moved = false;
        downX = event.getX();
        downY = event.getY();
        downMatrix.set(sticker.getMatrix());
        // The centre, distance and angle are taken once here, and zoomCurrent and rotateCurrent
        // measure from them for the whole gesture.
        downCenter = sticker.getMappedCenter();
        downDistance = distanceFromCenter(event);
        downAngle = angleFromCenter(event);
        invalidate();
        if (icon != null) {
            mode = MODE_ICON;
            currentIcon = icon;
            icon.getIconEvent().onActionDown(this, event);
            return true;
        }
        mode = MODE_DRAG;
        // The gap runs from the last still release to this press. For example, with a 300 ms
        // timeout, a release at 1000 ms followed by a press at 1250 ms on the same sticker is a
        // double tap, but a press at 1350 ms is not.
        if (sticker == lastTapSticker && event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
            // Cleared so that a third quick tap starts a new pair instead of firing again.
            lastTapSticker = null;
            if (listener != null) {
                listener.onStickerDoubleTapped(sticker);
            }
        }
        return true;
    }

    private void onTouchMove(MotionEvent event) {
        if (mode == MODE_ICON) {
            currentIcon.getIconEvent().onActionMove(this, event);
        } else if (mode == MODE_DRAG) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // Nothing moves until the finger passes touchSlop, so a slightly shaky tap still
            // counts as a click; after that, moved stays true for the rest of the gesture.
            if (!moved && dx * dx + dy * dy < touchSlop * touchSlop) {
                return;
            }
            moved = true;
            // The sticker moves from the press matrix: a finger 30 px right of the press puts the
            // sticker 30 px right of its start, even if constrain pulled it back on an earlier
            // move.
            currentSticker.getMatrix().set(downMatrix);
            currentSticker.getMatrix().postTranslate(dx, dy);
            if (constrained) {
                constrain(currentSticker);
            }
            invalidate();
        }
    }

    /**
     * A release after a drag reports onStickerDragged, one without movement onStickerClicked;
     * both then report onStickerTouchUp.
     */
    private void onTouchUp(MotionEvent event) {
        if (mode == MODE_ICON) {
            // A release on a handle goes only to the icon's event; the icon decides what to
            // report.
            currentIcon.getIconEvent().onActionUp(this, event);
        } else if (mode == MODE_DRAG && listener != null) {
            if (moved) {
                listener.onStickerDragged(currentSticker);
            } else {
                listener.onStickerClicked(currentSticker);
            }
            listener.onStickerTouchUp(currentSticker);
        }
        // Only a still release on a sticker's body can start a double tap, and it records the time
        // of the release.
        if (mode == MODE_DRAG && !moved) {
            lastTapSticker = currentSticker;
            lastTapTime = event.getEventTime();
        }
        mode = MODE_NONE;
        currentIcon = null;
    }

    /**
     * The icons belong to the current sticker, so none is hit while nothing is selected or the
     * handling is hidden.
     */
    private StickerIcon findIcon(float x, float y) {
        if (currentSticker == null || handlingHidden) {
            return null;
        }
        float[] c = currentSticker.getMappedCorners();
        for (StickerIcon icon : icons) {
            float dx = x - c[icon.getPosition() * 2];
            float dy = y - c[icon.getPosition() * 2 + 1];
            // Distances are compared squared, so no square root is needed; icons are tested in
            // list order, so where two overlap the earlier one wins.
            if (dx * dx + dy * dy <= icon.getRadius() * icon.getRadius()) {
                return icon;
            }
        }
        return null;
    }

    /**
     * The topmost sticker under the point, that is the last added.
     */
    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    /**
     * Moves the sticker back inside the view by the least amount; a sticker larger than the view
     * keeps its left and top edges inside.
     */
    private void constrain(Sticker sticker) {
        float[] c = sticker.getMappedCorners();
        // Takes the axis-aligned box of the mapped corners, so a rotated sticker is bounded by its
        // turned outline.
        float left = Math.min(Math.min(c[0], c[2]), Math.min(c[4], c[6]));
        float right = Math.max(Math.max(c[0], c[2]), Math.max(c[4], c[6]));
        float top = Math.min(Math.min(c[1], c[3]), Math.min(c[5], c[7]));
        float bottom = Math.max(Math.max(c[1], c[3]), Math.max(c[5], c[7]));
        float dx = 0;
        float dy = 0;
        // Worked in a view 1000 wide: left 900 and right 1100 give dx = -100; left -50 and right
        // 1200 first give -200, then left + dx = -250 is below 0, so dx becomes 50.
        if (right > getWidth()) {
            dx = getWidth() - right;
        }
        if (left + dx < 0) {
            dx = -left;
        }
        if (bottom > getHeight()) {
            dy = getHeight() - bottom;
        }
        if (top + dy < 0) {
            dy = -top;
        }
        sticker.getMatrix().postTranslate(dx, dy);
    }

    private float distanceFromCenter(MotionEvent event) {
        float dx = event.getX() - downCenter.x;
        float dy = event.getY() - downCenter.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float angleFromCenter(MotionEvent event) {
        // Degrees from -180 to 180 with y pointing down; when the finger crosses ±180 the
        // difference jumps by 360, which still turns the sticker to the same place.
        return (float) Math.toDegrees(Math.atan2(event.getY() - downCenter.y, event.getX() - downCenter.x));
    }

    /**
     * There is at most one listener, and every call to it is guarded by a null check; each
     * callback receives the sticker concerned.
     */
    public interface StickerListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDragged(Sticker sticker);

        void onStickerTouchUp(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);

        void onStickerLocked(Sticker sticker);
    }
}
