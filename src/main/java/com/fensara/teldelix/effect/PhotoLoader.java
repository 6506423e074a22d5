/*
 * Builds the fixed list of colour-matrix effects that the editor offers, each a 3 by 4 float array
 * wrapped in a PhotoSource. List position is the only thing that ties an entry to its cell in the
 * effect list, so inserting or reordering entries here shifts every index the editor uses.
 */
package com.fensara.teldelix.effect;

import android.content.Context;

import com.fensara.teldelix.effect.source.PhotoSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The effects offered in the editor's Effect tool, in list order.
 */
public class PhotoLoader {

    /**
     * Each call returns new sources in the same order, so an index names the same effect in every
     * list.
     */
    public static List<PhotoSource> loadSources(Context context) {
        // Worked through the rows: Grey's weights sum to 0.299 + 0.587 + 0.114 = 1, so white stays
        // 255 in every channel; Invert turns a red of 200 into -200 + 255 = 55.
        List<PhotoSource> sources = new ArrayList<>();
        // Each row gives one output channel (red, green, blue) from the input red, green and blue,
        // plus an offset. Alpha is kept.
        // Grey
        sources.add(new PhotoSource(new float[]{0.299f, 0.587f, 0.114f, 0, 0.299f, 0.587f, 0.114f, 0, 0.299f, 0.587f, 0.114f, 0}));
        // Sepia
        sources.add(new PhotoSource(new float[]{0.393f, 0.769f, 0.189f, 0, 0.349f, 0.686f, 0.168f, 0, 0.272f, 0.534f, 0.131f, 0}));
        // Invert
        sources.add(new PhotoSource(new float[]{-1, 0, 0, 255, 0, -1, 0, 255, 0, 0, -1, 255}));
        // Warm
        sources.add(new PhotoSource(new float[]{1, 0, 0, 30, 0, 1, 0, 10, 0, 0, 1, -30}));
        // Cool
        sources.add(new PhotoSource(new float[]{1, 0, 0, -30, 0, 1, 0, 10, 0, 0, 1, 30}));
        // Brighter
        sources.add(new PhotoSource(new float[]{1, 0, 0, 40, 0, 1, 0, 40, 0, 0, 1, 40}));
        return sources;
    }
}
