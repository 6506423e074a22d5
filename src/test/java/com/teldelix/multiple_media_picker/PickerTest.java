/*
 * Robolectric tests of the media picker. Gallery lists albums and OpenGallery lists one album's
 * photos; tapping a photo toggles its pick, and the fab returns the picked paths, which
 * MainActivity passes on to EditorActivity. The nested Media provider, registered under the
 * authority "media" in setUp, answers the picker's queries from ROWS. Picks live in static fields
 * of Gallery and OpenGallery, so the tests read and drive them directly; among these, setUp resets
 * only sortOrder.
 */
package com.teldelix.multiple_media_picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fensara.teldelix.EditorActivity;
import com.fensara.teldelix.MainActivity;
import com.fensara.teldelix.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * Column order of every ROWS entry; query finds columns by these names.
     */
    static final List<String> COLS = Arrays.asList("_data", "bucket_id", "bucket_display_name", "date_modified");
    /**
     * Static so that the provider instance Robolectric creates can read it; refilled before each
     * test.
     */
    static final List<Object[]> ROWS = new ArrayList<>();
    String zoo1, zoo2, beach;

    // The media store: serves ROWS, filtered by "bucket_id = ?" and sorted by one column
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        /**
         * A null sel gives every row, and "bucket_id = ?" keeps only the rows whose id equals
         * args[0]; any other selection gives none. The order argument must be a column name, a
         * space, then ASC or DESC.
         */
        public Cursor query(Uri u, String[] projection, String sel, String[] args, String order) {
            List<Object[]> rows = new ArrayList<>();
            for (Object[] r : ROWS)
                if (sel == null || sel.equals("bucket_id = ?") && r[1].equals(args[0])) rows.add(r);
            String[] o = order.split(" ");
            int c = COLS.indexOf(o[0]);
            // Sorts ascending by the named column's values, such as the Long dates, and DESC then
            // reverses; for example, bucket "1" with "date_modified DESC" yields zoo1 (300) then
            // zoo2 (100).
            rows.sort((a, b) -> ((Comparable) a[c]).compareTo(b[c]));
            if (o[1].equals("DESC")) Collections.reverse(rows);
            MatrixCursor m = new MatrixCursor(projection);
            for (Object[] r : rows) {
                Object[] v = new Object[projection.length];
                // Each projected name is looked up in COLS, so a projection may only name those
                // four columns.
                for (int i = 0; i < v.length; i++) v[i] = r[COLS.indexOf(projection[i])];
                m.addRow(v);
            }
            return m;
        }
    }

    @Before
    public void setUp() throws Exception {
        zoo1 = TestSupport.photo("z1", 0xFFFF0000, 40, 30);
        zoo2 = TestSupport.photo("z2", 0xFF00FF00, 40, 30);
        beach = TestSupport.photo("b1", 0xFF0000FF, 40, 30);
        ROWS.clear();
        // Bucket "1", Zoo, holds two photos, with zoo2 older than zoo1; bucket "2", Beach, holds
        // one.
        ROWS.add(new Object[]{zoo2, "1", "Zoo", 100L});
        ROWS.add(new Object[]{beach, "2", "Beach", 200L});
        ROWS.add(new Object[]{zoo1, "1", "Zoo", 300L});
        Robolectric.setupContentProvider(Media.class, "media");
        Gallery.sortOrder = 0;
    }

    // Item i of the list with that id, once shown
    static View item(Activity a, int id, int i) throws Exception {
        // Waits for both the list view and a bound holder at position i, since the lists fill only
        // as the main looper runs.
        TestSupport.waitFor(() -> a.findViewById(id) != null
                && ((RecyclerView) a.findViewById(id)).findViewHolderForAdapterPosition(i) != null);
        return ((RecyclerView) a.findViewById(id)).findViewHolderForAdapterPosition(i).itemView;
    }

    static ActivityController<Gallery> gallery(Intent i) {
        return Robolectric.buildActivity(Gallery.class, i).setup();
    }

    static Intent pickerIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), Gallery.class)
                .putExtra("title", "t").putExtra("mode", 2).putExtra("maxSelection", 2);
    }

    // Opens album a, taps the given photos and goes back to the (resumed) gallery
    static void pick(ActivityController<Gallery> g, int a, int... photos) throws Exception {
        item(g.get(), R.id.rcAlbums, a).performClick();
        // Opens the album activity from the intent that the tapped album started.
        OpenGallery o = Robolectric.buildActivity(OpenGallery.class, shadowOf(g.get()).getNextStartedActivity()).setup().get();
        for (int p : photos) item(o, R.id.rcPhotos, p).performClick();
        o.onBackPressed();
        assertTrue(o.isFinishing());
        // Pausing and resuming the gallery reproduces its return to the front after the album
        // closes.
        g.pause().resume();
    }

    @Test
    public void twoPicksAndTickOpenEditorWithThem() throws Exception {
        TestSupport.extractData();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With storage permission granted, tapping the first frame sends MainActivity to the
        // gallery.
        item(main, com.fensara.teldelix.R.id.rcSelectFrame, 0)
                .findViewById(com.fensara.teldelix.R.id.llMain).performClick();
        Intent toGallery = shadowOf(main).getNextStartedActivity();
        ActivityController<Gallery> g = gallery(toGallery);

        // Photos 0 and 1 of the first album are zoo1 and zoo2, in that order, as the path list
        // checked below shows.
        pick(g, 0, 0, 1);
        assertEquals(View.VISIBLE, Gallery.fab.getVisibility());
        Gallery.fab.performClick();
        assertTrue(g.get().isFinishing());
        // Hands the gallery's result back to MainActivity, which then starts the editor with the
        // paths under "img".
        shadowOf(main).receiveResult(toGallery, Activity.RESULT_OK, shadowOf(g.get()).getResultIntent());
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList(zoo1, zoo2), editor.getStringArrayListExtra("img"));
    }

    @Test
    public void thirdPickIsRefusedAndStripRemoveUnpicks() throws Exception {
        ActivityController<Gallery> g = gallery(pickerIntent());
        pick(g, 0, 0, 1);
        pick(g, 1, 0);
        // With maxSelection 2 already reached, Beach's only photo stays unpicked and the list
        // keeps the two Zoo paths.
        assertEquals(Arrays.asList(false), OpenGallery.selectionStates);
        assertEquals(Arrays.asList(zoo1, zoo2), OpenGallery.selectedImages);

        // The strip's x on the first photo
        item(g.get(), R.id.rcSelectedImg, 0).findViewById(R.id.imgRemove).performClick();
        assertEquals(Arrays.asList(zoo2), OpenGallery.selectedImages);
        assertEquals(View.GONE, Gallery.fab.getVisibility());
        Gallery.fab.performClick();
        assertEquals("Select at least 2 image", ShadowToast.getTextOfLatestToast());
        assertFalse(g.get().isFinishing());

        // Reopened, the album shows only zoo2 picked; tapping it unpicks it
        pick(g, 0);
        // On reopening, zoo1 shows unpicked and zoo2 picked.
        assertEquals(Arrays.asList(false, true), OpenGallery.selectionStates);
        pick(g, 0, 1);
        // Tapping zoo2 in the reopened album unpicks it, emptying both the list and the count.
        assertEquals(0, OpenGallery.selectedImages.size());
        assertEquals(0, Gallery.selectedCount);
    }

    @Test
    public void withoutALimitTwoPicksAreReturned() throws Exception {
        // There is no maxSelection extra, so no limit applies here.
        ActivityController<Gallery> g = gallery(new Intent(RuntimeEnvironment.getApplication(), Gallery.class)
                .putExtra("title", "t").putExtra("mode", 2));
        pick(g, 0, 0, 1);
        Gallery.fab.performClick();
        assertTrue(g.get().isFinishing());
        assertEquals(Arrays.asList(zoo1, zoo2), shadowOf(g.get()).getResultIntent().getStringArrayListExtra("result"));
    }

    static String album(Gallery g, int i) throws Exception {
        // Album rows read as the name followed by the photo count in brackets.
        return ((TextView) item(g, R.id.rcAlbums, i).findViewById(R.id.txtAlbum)).getText().toString();
    }

    @Test
    public void otherSortOrderReordersAlbums() throws Exception {
        Gallery g = gallery(pickerIntent()).get();
        // In the default order, Zoo comes first.
        assertEquals("Zoo (2)", album(g, 0));
        assertEquals("Beach (1)", album(g, 1));
        g.findViewById(R.id.imgSort).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the dialog's second item closes it and puts Beach first.
        shadowOf(d).clickOnItem(1);
        assertFalse(d.isShowing());
        assertEquals("Beach (1)", album(g, 0));
        assertEquals("Zoo (2)", album(g, 1));
    }
}
