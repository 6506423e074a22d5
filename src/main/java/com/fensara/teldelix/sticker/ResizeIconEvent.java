/*
 * The action for the resize handle: each move goes to StickerView.zoomCurrent, and the release
 * reports onStickerTouchUp, just as the release of a plain drag does.
 */
package com.fensara.teldelix.sticker;

import android.view.MotionEvent;

/**
 * Scales the current sticker by the finger's distance from its centre while the icon is dragged.
 */
public class ResizeIconEvent implements IconTouchListener {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
        stickerView.zoomCurrent(event);
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        if (stickerView.getOnStickerOperationListener() != null) {
            stickerView.getOnStickerOperationListener().onStickerTouchUp(stickerView.getCurrentSticker());
        }
    }
}
