/*
 * The action for the delete handle: press and move do nothing, and the release calls
 * removeCurrentSticker, which also reports onStickerDeleted.
 */
package com.fensara.teldelix.sticker;

import android.view.MotionEvent;

/**
 * Removes the current sticker when the finger lifts from its icon.
 */
public class DeleteIconEvent implements IconTouchListener {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.removeCurrentSticker();
    }
}
