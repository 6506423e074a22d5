/*
 * Applies one colour matrix by copying a bitmap's pixels into an int array, handing that array to
 * native code, and writing the result back.
 */
package com.fensara.teldelix.effect.source;

import android.graphics.Bitmap;

/**
 * One effect: a colour matrix that the NativeImageProcessor library applies to every pixel. The
 * library is loaded by EditorActivity's static block.
 */
public class PhotoSource {
    /**
     * Three rows of four: red, green and blue out from red, green, blue in, plus an offset.
     */
    private final float[] matrix;

    public PhotoSource(float[] matrix) {
        this.matrix = matrix;
    }

    /**
     * The bitmap must be mutable. It is changed in place and returned.
     */
    public Bitmap apply(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The whole image is copied at once, so the array has width × height entries, four bytes
        // each.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Calling this before the native library is loaded throws UnsatisfiedLinkError.
        applyMatrix(pixels, matrix);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static native void applyMatrix(int[] pixels, float[] matrix);
}
