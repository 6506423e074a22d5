/*
 * Robolectric tests of the editor's effect tools on two flat-colour 60x40 photos. An effect
 * applies only to the selected slot, always starting from that slot's own photo, so a new effect
 * replaces the last one. Each list thumbnail shows just its own effect on the unchanged photo.
 * Colours are read at the centre of the private bitmap a slot holds, reached by reflection.
 */
package com.fensara.teldelix;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.fensara.teldelix.utility.CustomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EffectTest {
    // Slot colours and positions in PhotoLoader's list
    static final int C1 = 0xFF3060C0, C2 = 0xFFC04020, GREY = 0, INVERT = 2, BRIGHTER = 5;

    /**
     * Flat colours make every pixel equal, so the centre pixel alone gives an effect's exact
     * result.
     */
    static EditorActivity start() throws Exception {
        return TestSupport.startEditor(TestSupport.photo("e1", C1, 60, 40), TestSupport.photo("e2", C2, 60, 40));
    }

    static int center(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    // The bitmap a slot was last given
    static int shown(CustomImageView v) throws Exception {
        // The slot's bitmap field is private, so reflection reads it.
        Field f = CustomImageView.class.getDeclaredField("bitmap");
        f.setAccessible(true);
        return center((Bitmap) f.get(v));
    }

    /**
     * Waits until the effect list has laid out cell i, then clicks that cell's container.
     */
    static void tapEffect(EditorActivity a, int i) throws Exception {
        TestSupport.waitFor(() -> a.effectRecycler.findViewHolderForAdapterPosition(i) != null);
        ((EditorActivity.EffectAdapter.EffectHolder) a.effectRecycler.findViewHolderForAdapterPosition(i)).container.performClick();
    }

    @Test
    public void effectShowsOnSelectedSlotOnlyAndReplacesThePrevious() throws Exception {
        EditorActivity a = start();
        // A down touch selects slot 1, which the effect tool needs before it opens its list.
        a.bgView1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        a.effectButton.performClick();
        assertEquals(View.VISIBLE, a.effectListLayout.getVisibility());

        tapEffect(a, INVERT);
        // Inverting C1 flips each channel: 0x30 to 0xCF, 0x60 to 0x9F and 0xC0 to 0x3F.
        TestSupport.waitFor(() -> shown(a.bgView1) == 0xFFCF9F3F);
        tapEffect(a, GREY);
        // Grey of the photo itself (0x5D), not of the inverted one (0xA2)
        TestSupport.waitFor(() -> shown(a.bgView1) == 0xFF5D5D5D);
        // Slot 2 was not selected, so it keeps its own colour.
        assertEquals(C2, shown(a.bgView2));
    }

    @Test
    public void effectToolWithoutSelectedSlotAsksForOne() throws Exception {
        EditorActivity a = start();
        a.effectButton.performClick();
        assertEquals("Please select photo", ShadowToast.getTextOfLatestToast());
        // The list stays hidden when no slot is selected.
        assertEquals(View.GONE, a.effectListLayout.getVisibility());
    }

    @Test
    public void thumbnailsShowOwnEffectOnUnchangedSlotPhoto() throws Exception {
        EditorActivity a = start();
        // Built after grey, sepia and invert, so a stacked effect would show here
        assertEquals(0xFF5888E8, center(a.photoItems1.get(BRIGHTER).bitmap));
        // BRIGHTER raises every C1 channel by 0x28 (0x30 to 0x58); INVERT gives C1 and C2 flipped
        // per channel, so each thumbnail starts from its own slot's photo.
        assertEquals(0xFFCF9F3F, center(a.photoItems1.get(INVERT).bitmap));
        assertEquals(0xFF3FBFDF, center(a.photoItems2.get(INVERT).bitmap));
        // Making the thumbnails leaves the slot's own photo unchanged.
        assertEquals(C1, center(a.photo1Bitmap));
    }
}
