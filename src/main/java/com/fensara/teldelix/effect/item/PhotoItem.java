/*
 * Plain holder that pairs a bitmap with the effect PhotoStore.load applies to it; its fields are
 * written directly.
 */
package com.fensara.teldelix.effect.item;

import android.graphics.Bitmap;

import com.fensara.teldelix.effect.source.PhotoSource;

/**
 * A photo and the effect for it. Before PhotoStore.load the bitmap is the photo shared by all
 * items, after it the item's own thumbnail.
 */
public class PhotoItem {
    public Bitmap bitmap;
    public PhotoSource source;
}
