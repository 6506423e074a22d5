/*
 * Keeps a static list that callers fill with add between calls to clear. load then turns each
 * entry into a scaled thumbnail with its effect applied. Because the list is static, items stay
 * across screens until clear is called, and every load call builds fresh thumbnails.
 */
package com.fensara.teldelix.effect.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects items that share one photo and turns them into effect thumbnails.
 */
public class PhotoStore {
    private static final List<PhotoItem> items = new ArrayList<>();

    public static void add(PhotoItem item) {
        items.add(item);
    }

    public static void clear() {
        items.clear();
    }

    /**
     * Returns an ArrayList of new items, one per item added since the last clear, each with its
     * own thumbnail and its effect applied. The added items and their shared photo stay as they
     * were, so effects never stack.
     */
    public static List<PhotoItem> load(Context context) {
        // Thumbnails are made for the 80 dp cells of the effect list, longer side 80 dp.
        int size = (int) (80 * context.getResources().getDisplayMetrics().density);
        ArrayList<PhotoItem> thumbnails = new ArrayList<>();
        for (PhotoItem item : items) {
            Bitmap photo = item.bitmap;
            // Worked: at density 2 the target is 160 px, and a 4000×3000 photo gets scale 0.04,
            // which gives a 160×120 thumbnail.
            float scale = (float) size / Math.max(photo.getWidth(), photo.getHeight());
            // Math.max(1, …) stops a very thin photo from rounding to a zero side, which
            // createBitmap rejects.
            int width = Math.max(1, Math.round(photo.getWidth() * scale));
            int height = Math.max(1, Math.round(photo.getHeight() * scale));
            // A bitmap from createBitmap(width, height, config) is mutable, which apply needs
            // because it writes the pixels in place.
            Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(thumbnail).drawBitmap(photo, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));

            PhotoItem thumbnailItem = new PhotoItem();
            thumbnailItem.source = item.source;
            thumbnailItem.bitmap = item.source.apply(thumbnail);
            thumbnails.add(thumbnailItem);
        }
        return thumbnails;
    }
}
