/*
 * Robolectric tests of the two-photo editor: where the frame puts the slots, saving, touch
 * selection and dragging, and the back key. Slot places are given on a 710x710 frame canvas and
 * scaled to the editor's screen width by scale(), so assertSlot and the pixel checks follow any
 * device size. Every test starts from a red and a blue 400x300 photo, so colour at a point shows
 * which slot covers it. waitFor is used wherever the editor loads or saves off the main flow.
 */
package com.fensara.teldelix;

import static com.fensara.teldelix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fensara.teldelix.utility.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private static final int RED = Color.RED, BLUE = Color.BLUE;
    /**
     * Set by start(); scale() reads its screenWidth, so start() must run first in each test.
     */
    private EditorActivity editor;

    /**
     * Two 400x300 photos, neither square, so each must scale to fill its slot.
     */
    private EditorActivity start() throws Exception {
        editor = TestSupport.startEditor(TestSupport.photo("p1", RED, 400, 300), TestSupport.photo("p2", BLUE, 400, 300));
        return editor;
    }

    /** A point of the 710x710 frame canvas on the square editor. */
    private int scale(int base) {
        // Integer scaling truncates: on a 1080 px wide editor, 78 becomes 78 * 1080 / 710 = 118.
        return base * editor.screenWidth / 710;
    }

    /** The slot's place and size as PositionTable and the frame's mask give them. */
    private void assertSlot(View slot, int x, int y, int width, int height) {
        // Slots sit in a FrameLayout, and their place is held in margins, not in translation.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slot.getLayoutParams();
        assertEquals(scale(x), params.leftMargin);
        assertEquals(scale(y), params.topMargin);
        assertEquals(scale(width), params.width);
        assertEquals(scale(height), params.height);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Alpha is ignored and each channel may be off by up to 39, which allows for the colour shift
     * of JPEG compression; the failure message is the actual colour in hex.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void photosSitMaskedInTheFrameSlotsAndAnotherFrameMovesThem() throws Exception {
        start();
        // The first frame's slot boxes on the 710 canvas.
        assertSlot(editor.bgLayout1, 78, 119, 265, 265);
        assertSlot(editor.bgLayout2, 353, 395, 280, 280);
        // Captures the whole composed editor, frame overlay included, and samples a point inside
        // each slot.
        Bitmap shot = AppHelper.captureView(editor.editorLayout);
        assertEquals(RED, shot.getPixel(scale(210), scale(250)));
        assertEquals(BLUE, shot.getPixel(scale(490), scale(530)));
        // Near the corner, outside both slots, only the frame overlay shows.
        assertEquals(0xFFE91E63, shot.getPixel(scale(30), scale(30)));
        // A slot draws on a canvas of its own as well.
        Bitmap slot = Bitmap.createBitmap(editor.bgView1.getWidth(), editor.bgView1.getHeight(), Bitmap.Config.ARGB_8888);
        editor.bgView1.draw(new Canvas(slot));
        assertEquals(RED, slot.getPixel(slot.getWidth() / 2, slot.getHeight() / 2));

        editor.selectFrameButton.performClick();
        assertEquals(View.VISIBLE, editor.frameListLayout.getVisibility());
        // The frame list is laid out later, so the test waits until the holder for position 1
        // exists.
        waitFor(() -> editor.frameRecycler.findViewHolderForAdapterPosition(1) != null);
        final ImageView thumb = editor.frameRecycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgFrame);
        // The loader shows ic_launcher until the thumbnail itself arrives.
        final Bitmap loading = ((BitmapDrawable) editor.getDrawable(R.mipmap.ic_launcher)).getBitmap();
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
                && !((BitmapDrawable) thumb.getDrawable()).getBitmap().sameAs(loading));
        // Tapping the second frame changes the slot layout later, so the test waits for slot 1's
        // new width, 295 on the 710 canvas.
        editor.frameRecycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> editor.bgLayout1.getLayoutParams().width == scale(295));
        // The overlay now shown is the frame whose thumbnail was tapped.
        assertEquals(((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0),
                AppHelper.captureView(editor.editorLayout).getPixel(scale(30), scale(30)));
        assertSlot(editor.bgLayout1, 116, 187, 295, 290);
        assertSlot(editor.bgLayout2, 420, 308, 260, 300);
    }

    @Test
    public void saveWritesAJpegOfTheEditorAndOpensIt() throws Exception {
        start();
        // Saving finishes later, so the test waits until the editor has started the next activity.
        editor.finishButton.performClick();
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent result = shadowOf(editor).getNextStartedActivity();
        assertEquals(FinalViewActivity.class.getName(), result.getComponent().getClassName());
        File file = new File(result.getStringExtra("imagePath"));
        // Saves go into a "Teldelix" folder at the top of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Teldelix"), file.getParentFile());
        assertTrue(file.getName().endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The JPEG is decoded at full editor size, so the same scaled points used on the live view
        // fall inside the two slots.
        assertNear(RED, saved.getPixel(scale(210), scale(250)));
        assertNear(BLUE, saved.getPixel(scale(490), scale(530)));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void touchingASlotTogglesItsMarkAndDraggingMovesItsPhoto() throws Exception {
        start();
        // A down touch marks slot 1. A down on slot 2 moves the mark there, and a second down on
        // slot 2 clears it.
        touch(editor.bgView1, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(View.VISIBLE, editor.selectBg1Button.getVisibility());
        touch(editor.bgView1, MotionEvent.ACTION_UP, 50, 50);
        touch(editor.bgView2, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(View.GONE, editor.selectBg1Button.getVisibility());
        assertEquals(View.VISIBLE, editor.selectBg2Button.getVisibility());
        touch(editor.bgView2, MotionEvent.ACTION_UP, 50, 50);
        touch(editor.bgView2, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(View.GONE, editor.selectBg2Button.getVisibility());
        touch(editor.bgView2, MotionEvent.ACTION_UP, 50, 50);

        // The photo covers the slot's left edge until it is dragged 40 px to the right.
        int x = scale(78) + 10, y = scale(250);
        assertEquals(RED, AppHelper.captureView(editor.editorLayout).getPixel(x, y));
        // A 40 px move between down and up drags the photo rather than only selecting it.
        touch(editor.bgView1, MotionEvent.ACTION_DOWN, 50, 50);
        touch(editor.bgView1, MotionEvent.ACTION_MOVE, 90, 50);
        touch(editor.bgView1, MotionEvent.ACTION_UP, 90, 50);
        // A second tap takes the select mark off again.
        touch(editor.bgView1, MotionEvent.ACTION_DOWN, 90, 50);
        touch(editor.bgView1, MotionEvent.ACTION_UP, 90, 50);
        // Runs the work posted to the main looper, so the capture shows the state after the drag.
        shadowOf(Looper.getMainLooper()).idle();
        // The photo moved 40 px right, so the point 10 px in from the edge falls in the gap it
        // left and reads white.
        assertEquals(Color.WHITE, AppHelper.captureView(editor.editorLayout).getPixel(x, y));
    }

    @Test
    public void backClosesTheOpenPanelFirstThenAsksBeforeLeaving() throws Exception {
        start();
        editor.stickerButton.performClick();
        assertEquals(View.VISIBLE, editor.stickerListLayout.getVisibility());
        // The first back only closes the open sticker panel.
        editor.onBackPressed();
        assertEquals(View.GONE, editor.stickerListLayout.getVisibility());
        assertFalse(editor.isFinishing());

        // With no panel open, back asks to confirm instead of closing.
        editor.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to exit without save?", shadowOf(dialog).getMessage().toString());
        // In this dialog the negative button is the one that leaves without saving.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }
}
