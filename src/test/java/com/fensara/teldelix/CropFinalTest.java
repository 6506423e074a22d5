/*
 * Robolectric tests of the editor's change-photo flow and of FinalViewActivity. The first test
 * selects slot 1, answers the pick intent with a new image and runs CropImageActivity on the
 * intent the editor starts. It then passes the crop result back and checks that only slot 1 takes
 * the cropped bitmap. The others check that nothing starts with no slot selected, and that the
 * final screen shows its file without keeping it open.
 */
package com.fensara.teldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CropFinalTest {

    @Test
    public void changePhotoCropsPickedImageIntoSelectedSlot() throws Exception {
        EditorActivity editor = TestSupport.startEditor(TestSupport.photo("c1", Color.RED, 300, 300),
                TestSupport.photo("c2", Color.BLUE, 300, 300));
        // Slot 2's bitmap, saved so the test can check that the crop leaves it alone.
        Bitmap other = editor.photo2Bitmap;
        // A down touch on slot 1 selects it, which change-photo needs before it starts the picker.
        editor.bgView1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        editor.changePhotoButton.performClick();

        ShadowActivity shadow = shadowOf(editor);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        String picked = TestSupport.photo("c3", Color.GREEN, 400, 300);
        // The picked image is 400x300, not square, so the crop screen has to scale it to cover its
        // square.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));

        // The editor answers the pick result by starting the crop screen, and that intent builds
        // CropImageActivity here.
        Intent cropIntent = shadow.getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.txtDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop screen hands its bitmap over through a static field, not through the result
        // intent.
        Bitmap cropped = CropImageActivity.croppedBitmap;
        // The whole square holds the picked photo, which covers it.
        int size = crop.findViewById(R.id.imgCrop).getWidth();
        // The output is as wide and tall as the crop view, and green near two opposite corners
        // means no empty margin was left.
        assertEquals(size, cropped.getWidth());
        assertEquals(size, cropped.getHeight());
        assertEquals(Color.GREEN, cropped.getPixel(1, 1));
        assertEquals(Color.GREEN, cropped.getPixel(size - 2, size - 2));

        // Passing the crop's own result code and intent back drives the editor's result handling.
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertSame(cropped, editor.photo1Bitmap);
        // The private bitmap field shows what slot 1's view actually draws, not just what the
        // activity holds.
        assertSame(cropped, ReflectionHelpers.getField(editor.bgView1, "bitmap"));
        assertSame(other, editor.photo2Bitmap);
        assertSame(other, ReflectionHelpers.getField(editor.bgView2, "bitmap"));
    }

    @Test
    public void changePhotoWithoutSelectedSlotAsksForOne() throws Exception {
        EditorActivity editor = TestSupport.startEditor(TestSupport.photo("c1", Color.RED, 300, 300),
                TestSupport.photo("c2", Color.BLUE, 300, 300));
        editor.changePhotoButton.performClick();
        assertEquals("Please select photo", ShadowToast.getTextOfLatestToast());
        // A null next activity means no picker was started.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void finalViewShowsGivenFile() throws Exception {
        // A 60x40 image, so the width and centre pixel (30, 20) prove the file itself is shown.
        String path = TestSupport.photo("f1", Color.MAGENTA, 60, 40);
        FinalViewActivity activity = Robolectric.buildActivity(FinalViewActivity.class,
                new Intent().putExtra("imagePath", path)).setup().get();
        ImageView image = activity.findViewById(R.id.imgFinal);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
        assertEquals(Color.MAGENTA, shown.getPixel(30, 20));
        // The file is closed once it is shown.
        String file = new File(path).getCanonicalPath();
        // Each entry of /proc/self/fd is a link to a file this process has open, so no link may
        // resolve to the shown file.
        for (File fd : new File("/proc/self/fd").listFiles()) assertNotEquals(file, fd.getCanonicalPath());
    }
}
