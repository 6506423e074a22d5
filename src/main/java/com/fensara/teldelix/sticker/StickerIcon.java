/*
 * Pairs a handle drawable with a corner index and the action to run when the handle is touched.
 * StickerView reads the position to pick the corner, draws the icon centred on it, and tests hits
 * against its radius.
 */
package com.fensara.teldelix.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A handle drawn centred on one corner of the selected sticker: position 0 left-top, 1 right-top,
 * 2 left-bottom, 3 right-bottom.
 */
public class StickerIcon {
    private Drawable drawable;
    private int position;
    /**
     * StickerView calls this event on a press without checking for null, so every icon given to
     * setIcons must have one set.
     */
    private IconTouchListener iconEvent;

    public StickerIcon(Drawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    public void setIconEvent(IconTouchListener iconEvent) {
        this.iconEvent = iconEvent;
    }

    public IconTouchListener getIconEvent() {
        return iconEvent;
    }

    public int getPosition() {
        return position;
    }

    /**
     * A touch hits the icon within this distance of the corner it sits on.
     */
    public float getRadius() {
        // Half the intrinsic width: a 48 px icon is hit by a touch within 24 px of its corner.
        return drawable.getIntrinsicWidth() / 2f;
    }

    public void draw(Canvas canvas, float x, float y) {
        // The halves are integers, so an icon 47 px wide is drawn 46 px wide.
        int halfWidth = drawable.getIntrinsicWidth() / 2;
        int halfHeight = drawable.getIntrinsicHeight() / 2;
        drawable.setBounds((int) x - halfWidth, (int) y - halfHeight, (int) x + halfWidth, (int) y + halfHeight);
        drawable.draw(canvas);
    }
}
