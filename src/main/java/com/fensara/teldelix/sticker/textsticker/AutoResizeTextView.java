/*
 * An EditText that refits its font size whenever its text or its size changes, using a binary
 * search over whole pixel sizes up to the ceiling last set. setTextSize only records that ceiling
 * and refits; the real size goes to the superclass in px. Fitted sizes can be cached by text, box,
 * typeface and ceiling. onDraw can draw the text twice: first as a stroked outline in the stroke
 * colour, then as the normal fill on top.
 */
package com.fensara.teldelix.sticker.textsticker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Editable text that takes the largest size, up to the size set, at which its text fits the
 * view's box. It can draw a stroke outline under the fill and a shadow.
 */
public class AutoResizeTextView extends EditText {
    /**
     * The size given to setTextSize, in px. Fitted sizes never exceed it.
     */
    private float maxTextSize;
    /**
     * While enabled, search results are stored under a key made of the text, box size, typeface
     * identity and ceiling; turning it on or off clears the map.
     */
    private boolean sizeCacheEnabled;
    private HashMap<String, Integer> sizeCache = new HashMap<>();
    private float strokeWidth;
    private int strokeColor;
    private int shadowRgb = Color.BLACK;
    /**
     * True while onDraw swaps in the stroke colour, so the swap does not invalidate and redraw
     * for ever.
     */
    private boolean drawingStroke;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from XML, or the default size, is the ceiling until setTextSize is called.
        maxTextSize = getTextSize();
    }

    public void setEnableSizeCache(boolean enable) {
        sizeCacheEnabled = enable;
        sizeCache.clear();
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Worked: 20 sp at a scaled density of 3 gives a ceiling of 60 px. The superclass is not
        // called here; resizeText sets the real size.
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        resizeText();
    }

    /**
     * Sets the largest whole px size, from 1 up to the size set, whose text fits the box inside
     * the padding without breaking a word. Does nothing before the view has a size.
     */
    public void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Returning early keeps the current size; onSizeChanged refits once layout gives the view
        // a size.
        if (width <= 0 || height <= 0) {
            return;
        }
        String text = getText().toString();
        // identityHashCode tells typeface objects apart, not their contents, so two equal
        // typefaces loaded separately get separate entries.
        String key = text + "|" + width + "|" + height + "|" + System.identityHashCode(getTypeface()) + "|" + maxTextSize;
        Integer size = sizeCacheEnabled ? sizeCache.get(key) : null;
        if (size == null) {
            TextPaint paint = new TextPaint(getPaint());
            int low = 1;
            // The cast drops the fraction, so a ceiling of 60.7 px searches sizes 1 to 60.
            int high = (int) maxTextSize;
            while (low < high) {
                // Rounding mid up stops the loop from sticking when high = low + 1. Worked:
                // searching 1 to 60 where sizes up to 42 fit tries 31, 46, 38, 42, 44, 43 and ends
                // at 42.
                int mid = (low + high + 1) / 2;
                if (fits(text, paint, mid, width, height)) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            // If even size 1 does not fit, low is still 1, so the text never goes below 1 px.
            size = low;
            if (sizeCacheEnabled) {
                sizeCache.put(key, size);
            }
        }
        // When the fitted size equals the current one, it is not set again, which avoids a
        // needless relayout.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(String text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        // Each word must fit on one line, because StaticLayout would otherwise break inside the
        // word and still report a height that fits.
        for (String word : text.split("\\s+")) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }
        // Uses the view's own line spacing and includes font padding, so the measured height
        // matches the view's layout.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight() <= height;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Every edit refits, so the text shrinks as typing fills the lines.
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    /**
     * The RGB of the shadow; a shadow already set takes it at once.
     */
    public void setShadowRgb(int red, int green, int blue) {
        shadowRgb = Color.rgb(red, green, blue);
        // A zero radius means no shadow is shown, so in that case the colour is only stored.
        if (getShadowRadius() > 0) {
            setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), shadowRgb);
        }
    }

    public void setShadow(float radius, float dx, float dy, int color) {
        setShadowLayer(radius, dx, dy, color);
    }

    public void clearShadow() {
        // A radius of 0 removes the shadow layer.
        setShadowLayer(0, 0, 0, 0);
    }

    /**
     * The outline is drawn only with a width above 0 and a colour that is not fully transparent.
     */
    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        invalidate();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void invalidate() {
        if (!drawingStroke) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0 && Color.alpha(strokeColor) != 0) {
            // The fill is saved as a ColorStateList, so colours that depend on state come back
            // unchanged after the stroke pass.
            ColorStateList fill = getTextColors();
            TextPaint paint = getPaint();
            drawingStroke = true;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            // In the first pass the whole text is drawn as an outline in the stroke colour, and
            // the fill pass then covers its inner half; the round joins soften the corners.
            setTextColor(strokeColor);
            super.onDraw(canvas);
            // The paint's style is restored before the second, normal pass.
            paint.setStyle(Paint.Style.FILL);
            setTextColor(fill);
            drawingStroke = false;
        }
        super.onDraw(canvas);
    }
}
