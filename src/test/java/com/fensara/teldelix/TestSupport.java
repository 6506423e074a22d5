/*
 * Helpers that the Robolectric tests share. extractData unpacks data.zip with the app's
 * CopyAssetsTask and points AppHelper.dataFolder at it, and photo writes one-colour PNGs to the
 * cache folder. waitFor pumps the main looper until a condition holds, and startEditor chains
 * these to open EditorActivity with two photo paths. The AppHelper fields set here are static and
 * stay set for the rest of the process.
 */
package com.fensara.teldelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.fensara.teldelix.utility.AppHelper;
import com.fensara.teldelix.utility.CopyAssetsTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Shared steps of the tests: the bundled data, photo files, and waiting for AsyncTasks. */
public class TestSupport {

    /** Extracts the bundled data with the app's own task and points AppHelper at it. */
    public static File extractData() throws Exception {
        // A one-element array lets the callback lambda set the flag.
        final boolean[] finished = {false};
        // A bare activity serves only to give the task a context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CopyAssetsTask(activity, "data.zip", null, () -> finished[0] = true).execute();
        waitFor(() -> finished[0]);
        AppHelper.dataFolder = new File(activity.getFilesDir(), "data");
        return AppHelper.dataFolder;
    }

    /** Writes a PNG of one colour and returns its path. */
    public static String photo(String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds from now; past it the loop's assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // idle runs everything queued on the main looper, including results posted back by
            // background tasks; the sleep gives those tasks time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle lets work queued while the condition became true run before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor on the first frame with two photos, as the picker hands them on. */
    public static EditorActivity startEditor(String path1, String path2) throws Exception {
        extractData();
        AppHelper.frameNumber = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putStringArrayListExtra("img", new ArrayList<>(Arrays.asList(path1, path2)));
        final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // The editor loads its frame and builds its effect list asynchronously, so this waits for
        // both before handing it over.
        waitFor(() -> editor.frameImage.getDrawable() != null && editor.effectAdapter != null);
        return editor;
    }
}
