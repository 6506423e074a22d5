/*
 * The calls StickerView makes through an icon's event during a gesture that starts on that icon:
 * down once, move repeatedly, then up.
 */
package com.fensara.teldelix.sticker;

import android.view.MotionEvent;

/**
 * Receives the press, moves and release of a gesture that started on a StickerIcon.
 */
public interface IconTouchListener {
    void onActionDown(StickerView stickerView, MotionEvent event);

    void onActionMove(StickerView stickerView, MotionEvent event);

    void onActionUp(StickerView stickerView, MotionEvent event);
}
