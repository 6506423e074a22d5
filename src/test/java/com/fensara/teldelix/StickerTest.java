/*
 * Robolectric tests of the editor's image and text stickers. Each test opens EditorActivity
 * through TestSupport on two solid 80 by 80 photos, then adds a sticker from the sticker list or a
 * text sticker through the text box. It then drives that sticker with MotionEvents sent straight
 * to a view, or with clicks. Results are checked through captured pixels, mapped corners, layout
 * sizes, fonts and colours. The static helpers need the activity that start() returns, since they
 * reach into its fields and views.
 */
package com.fensara.teldelix;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fensara.teldelix.sticker.Sticker;
import com.fensara.teldelix.sticker.StickerView;
import com.fensara.teldelix.sticker.textsticker.AutoResizeTextView;
import com.fensara.teldelix.sticker.textsticker.TextStickerView;
import com.fensara.teldelix.utility.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    static EditorActivity start() throws Exception {
        return TestSupport.startEditor(TestSupport.photo("s1", Color.BLUE, 80, 80), TestSupport.photo("s2", Color.GREEN, 80, 80));
    }

    static void touch(View v, int action, float x, float y) {
        // Coordinates are in the receiving view's own space, since the event goes straight to that
        // view's dispatchTouchEvent with no parent offset; down time and event time are both 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A single MOVE jumps straight to the target, so the gesture handlers see the whole
     * displacement in one step.
     */
    static void drag(View v, float x, float y, float toX, float toY) {
        touch(v, ACTION_DOWN, x, y);
        touch(v, ACTION_MOVE, toX, toY);
        touch(v, ACTION_UP, toX, toY);
    }

    /**
     * Renders editorLayout into a bitmap and reads its middle pixel using integer halves, so a 301
     * by 301 capture is read at (150, 150).
     */
    static int centrePixel(EditorActivity a) {
        Bitmap b = AppHelper.captureView(a.editorLayout);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static Sticker addSticker(EditorActivity a) throws Exception {
        a.stickerButton.performClick();
        // The list's items are bound only as the main looper runs, so this waits until position 0
        // has a holder before tapping it.
        TestSupport.waitFor(() -> a.stickerRecycler.findViewHolderForAdapterPosition(0) != null);
        ((EditorActivity.StickerAdapter.StickerHolder) a.stickerRecycler.findViewHolderForAdapterPosition(0)).container.performClick();
        // The tapped sticker becomes the view's current sticker, which is what the tests go on to
        // move.
        return a.stickerView.getCurrentSticker();
    }

    /**
     * Returns null when the text is refused, as the empty entry in the text test shows.
     */
    static TextStickerView addText(EditorActivity a, String text) {
        a.addTextButton.performClick();
        ((EditText) a.findViewById(R.id.edtData)).setText(text);
        // imgAdd confirms the text box; the activity then exposes the new sticker as
        // currentTextSticker.
        a.findViewById(R.id.imgAdd).performClick();
        return a.currentTextSticker;
    }

    // The sticker's text measures as in the font at path
    static boolean inFont(TextStickerView s, String path) {
        // Copies the sticker's paint so its size and settings carry over while the sticker's own
        // paint is left unchanged; the fonts match when the sample string measures exactly the
        // same width in both.
        Paint p = new Paint(s.textView.getPaint());
        p.setTypeface(Typeface.createFromFile(path));
        return p.measureText("Hello WiW") == s.textView.getPaint().measureText("Hello WiW");
    }

    /**
     * Before the sticker, the centre pixel shows the photos; after adding, it must equal the art's
     * pixel (75, 75), and a tap on the first mapped corner, the delete icon, must remove the
     * sticker and bring back the old pixel.
     */
    @Test
    public void stickerFromListIsDrawnAndDeleteIconRemovesIt() throws Exception {
        EditorActivity a = start();
        int before = centrePixel(a);
        Bitmap art = BitmapFactory.decodeFile(a.stickerPaths.get(0));
        Sticker s = addSticker(a);
        assertEquals(art.getPixel(75, 75), centrePixel(a));

        // getMappedCorners holds x, y pairs in view coordinates; c[0], c[1] is the left-top
        // corner.
        float[] c = s.getMappedCorners();
        touch(a.stickerView, ACTION_DOWN, c[0], c[1]);
        touch(a.stickerView, ACTION_UP, c[0], c[1]);
        assertNull(a.stickerView.getCurrentSticker());
        assertEquals(before, centrePixel(a));
    }

    @Test
    public void stickerTakesOnlyTouchesOnItAndStaysInside() throws Exception {
        EditorActivity a = start();
        Sticker s = addSticker(a);
        StickerView v = a.stickerView;
        // Off the sticker, on slot 1: the slot gets it and the sticker is deselected
        touch(v, ACTION_DOWN, a.bgLayout1.getLeft() + 2, a.bgLayout1.getTop() + 2);
        // The slot's select button showing marks slot 1 as chosen.
        assertEquals(View.VISIBLE, a.selectBg1Button.getVisibility());
        assertNull(v.getCurrentSticker());

        // On the sticker where it covers slot 1: the sticker takes it, the slot keeps its mark
        float[] c = s.getMappedCorners();
        // Starts 20 px inside the left-top corner and tries to carry the sticker 1000 px down and
        // right, far past the view's edge.
        drag(v, c[0] + 20, c[1] + 20, c[0] + 1000, c[1] + 1000);
        assertSame(s, v.getCurrentSticker());
        assertEquals(View.VISIBLE, a.selectBg1Button.getVisibility());
        c = s.getMappedCorners();
        // c[6], c[7] is the fourth pair, the right-bottom corner; its ending exactly on the view's
        // width and height shows the move was clamped at the edge.
        assertEquals(v.getWidth(), c[6], 0.01);
        assertEquals(v.getHeight(), c[7], 0.01);
    }

    @Test
    public void resizeIconScalesByDistanceAndRotateIconTurns() throws Exception {
        EditorActivity a = start();
        Sticker s = addSticker(a);
        // Centre and half width; the drags use h for both axes, so they treat the sticker as
        // square.
        PointF m = s.getMappedCenter();
        float h = s.getWidth() / 2f;
        // Right-bottom icon dragged to twice its distance from the centre
        drag(a.stickerView, m.x + h, m.y + h, m.x + 2 * h, m.y + 2 * h);
        float[] c = s.getMappedCorners();
        assertEquals(m.x - 2 * h, c[0], 0.01);
        assertEquals(m.y - 2 * h, c[1], 0.01);
        // Right-top icon swept a quarter turn clockwise: left-top goes to right-top
        drag(a.stickerView, m.x + 2 * h, m.y - 2 * h, m.x + 2 * h, m.y + 2 * h);
        c = s.getMappedCorners();
        assertEquals(m.x + 2 * h, c[0], 0.01);
        assertEquals(m.y - 2 * h, c[1], 0.01);
    }

    @Test
    public void addTextUsesFirstFontAndWhiteAndRejectsEmpty() throws Exception {
        EditorActivity a = start();
        // An empty entry yields no sticker and sets the field's error; the child count of 1 shows
        // nothing was added to editorLayout.
        assertNull(addText(a, ""));
        assertEquals("Please enter text", ((EditText) a.findViewById(R.id.edtData)).getError().toString());
        assertEquals(1, a.editorLayout.getChildCount());

        TextStickerView s = addText(a, "Hello");
        assertSame(a.editorLayout, s.getParent());
        assertEquals("Hello", s.textView.getText().toString());
        assertEquals(Color.WHITE, s.textView.getCurrentTextColor());
        // New text starts white and in the first font of fontPaths.
        assertTrue(inFont(s, a.fontPaths.get(0)));
        // The text box stays open after a sticker is added.
        assertEquals(View.VISIBLE, a.addTextLayout.getVisibility());
    }

    @Test
    public void textTakesLargestSizeThatFitsItsBox() throws Exception {
        EditorActivity a = start();
        AutoResizeTextView t = addText(a, "Hi").textView;
        // Sizes are settled only after layout, so this waits until the view has a layout and a
        // height.
        TestSupport.waitFor(() -> t.getLayout() != null && t.getHeight() > 0);
        float big = t.getTextSize();
        // "Hi" is bounded by the height: one px more would not fit
        assertEquals(t.getHeight(), t.getLayout().getHeight(), 2);
        t.setText("Hello there, the text is longer");
        TestSupport.waitFor(() -> t.getLayout() != null);
        // Longer text must get a smaller size that still fits the same height.
        assertTrue(t.getTextSize() < big);
        assertTrue(t.getLayout().getHeight() <= t.getHeight());
    }

    @Test
    public void styleListsChangeSelectedTextSticker() throws Exception {
        EditorActivity a = start();
        TextStickerView s = addText(a, "Hello");
        // Waits until colour item 2 and font item 1 are bound before clicking them.
        TestSupport.waitFor(() -> a.colorRecycler.findViewHolderForAdapterPosition(2) != null
                && a.fontRecycler.findViewHolderForAdapterPosition(1) != null);
        ((EditorActivity.TextColorAdapter.ColorHolder) a.colorRecycler.findViewHolderForAdapterPosition(2)).container.performClick();
        ((EditorActivity.TextFontAdapter.FontHolder) a.fontRecycler.findViewHolderForAdapterPosition(1)).container.performClick();
        // The cast unboxes the list's Integer so the colours are compared as numbers.
        assertEquals((int) a.textColors.get(2), s.textView.getCurrentTextColor());
        assertTrue(inFont(s, a.fontPaths.get(1)));
    }

    @Test
    public void editRejectsBlankTextAndReplacesText() throws Exception {
        EditorActivity a = start();
        TextStickerView s = addText(a, "Hello");
        EditText input = a.findViewById(R.id.edtData);
        // The edit button refills the text box with the sticker's current text.
        s.findViewById(R.id.btnEdit).performClick();
        assertEquals("Hello", input.getText().toString());
        // Spaces alone are refused like empty text, and the sticker keeps its old text.
        input.setText("   ");
        a.findViewById(R.id.imgAdd).performClick();
        assertEquals("Please enter text", input.getError().toString());
        assertEquals("Hello", s.textView.getText().toString());

        input.setText("Bye");
        a.findViewById(R.id.imgAdd).performClick();
        assertEquals("Bye", s.textView.getText().toString());
        // A good edit replaces the text and hides textStickerLayout.
        assertEquals(View.GONE, a.textStickerLayout.getVisibility());
    }

    @Test
    public void closeButtonRemovesTextSticker() throws Exception {
        EditorActivity a = start();
        TextStickerView s = addText(a, "Hello");
        // The close button takes the sticker out of its parent.
        s.closeButton.performClick();
        assertNull(s.getParent());
    }

    @Test
    public void zoomHandleResizesAlongTheTurnedSticker() throws Exception {
        EditorActivity a = start();
        TextStickerView s = addText(a, "Hello");
        // Rotation is set only after layout, so the width and height read next are the laid-out
        // ones.
        TestSupport.waitFor(() -> s.getWidth() > 0);
        s.setRotation(90);
        int width = s.getWidth(), height = s.getHeight();
        // Down the screen is along the turned sticker's width, and right is against its height.
        drag(s.findViewById(R.id.zoom), 100, 100, 130, 140);
        assertEquals(width + 80, s.getLayoutParams().width, 2);
        assertEquals(height - 60, s.getLayoutParams().height, 2);
    }
}
