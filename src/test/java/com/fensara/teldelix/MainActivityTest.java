/*
 * Robolectric tests of the main screen, started through the manifest's launcher intent. They cover
 * the tabs and frame list, the one-time copy of frames into app storage, the menu and exit dialog,
 * and the storage permission flow. Request code 102 leads on to the picker and 103 to loading My
 * Creation, and both are driven by calling onRequestPermissionsResult directly with grant results
 * 0 or -1. Files are made in the app's folder on external storage to fill My Creation.
 */
package com.fensara.teldelix;

import static com.fensara.teldelix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.PopupMenu;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensara.teldelix.utility.AppHelper;
import com.fensara.teldelix.utility.Prefs;
import com.teldelix.multiple_media_picker.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Tests grant permissions and read the package manager through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity from the manifest, as Android would. */
    private MainActivity launch() throws Exception {
        // Uses the manifest's launcher entry, so the cast to MainActivity also checks that it is
        // the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        // Tabs appear later, so launch() waits until both exist.
        waitFor(() -> ((TabLayout) main.findViewById(R.id.tabMain)).getTabCount() == 2);
        return main;
    }

    @Test
    public void startsFromLauncherWithTitleAndTabs() throws Exception {
        MainActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tabMain);
        assertEquals(main.getString(R.string.app_name), ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Select Frame", tabs.getTabAt(0).getText().toString());
        assertEquals("My Creation", tabs.getTabAt(1).getText().toString());

        // The first screen as a person sees it, for README's start command, once the frames show.
        final RecyclerView frames = main.findViewById(R.id.rcSelectFrame);
        // Waits for all three frame cells and the last one's thumbnail, so the saved screenshot
        // shows loaded frames.
        waitFor(() -> frames.getChildCount() == 3 && ((ImageView) frames.getChildAt(2).findViewById(R.id.imgFrame))
                .getDrawable() != null);
        View screen = main.getWindow().getDecorView();
        // Draws the whole window into a bitmap and writes it to target/main-screen.png.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartExtractsTheFramesAndLaterStartsDoNot() throws Exception {
        MainActivity main = launch();
        final RecyclerView frames = main.findViewById(R.id.rcSelectFrame);
        waitFor(() -> frames.getAdapter() != null);
        // The first start extracts three frames, frame 2's s2.png among them, and sets the copied
        // flag in Prefs.
        assertEquals(3, frames.getAdapter().getItemCount());
        File data = new File(app.getFilesDir(), "data");
        assertTrue(new File(data, "frame/2/s2.png").exists());
        assertTrue(Prefs.isAssetsCopied());

        // After the data is deleted, a second launch sees the flag still set and does not extract
        // again.
        deleteTree(data);
        launch();
        assertFalse(data.exists());
    }

    /**
     * Deletes children first, since a directory must be empty to delete; listFiles gives null for
     * a plain file, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    @Test
    public void menuSharesAndOpensLinksAndBackAsksBeforeClosing() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.imgMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu order is share first, then two view items.
        String[] expected = {Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int i = 0; i < 3; i++) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            Intent sent = shadowOf(main).getNextStartedActivity();
            assertEquals(expected[i], sent.getAction());
            // The share item carries its link as EXTRA_TEXT, the view items as the intent's data.
            String link = i == 0 ? sent.getStringExtra(Intent.EXTRA_TEXT) : sent.getDataString();
            assertTrue(link, link.endsWith(i == 2 ? "privacy-policy.example" : "details?id=com.fensara.teldelix"));
        }

        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure to close app?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // In the close dialog the negative button is the one that finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void frameTapAsksForStorageAndAGrantOpensThePicker() throws Exception {
        MainActivity main = launch();
        final RecyclerView frames = main.findViewById(R.id.rcSelectFrame);
        waitFor(() -> frames.getChildCount() == 3);
        final ImageView thumb = frames.getChildAt(1).findViewById(R.id.imgFrame);
        waitFor(() -> thumb.getDrawable() != null);
        // The tap sets AppHelper.frameNumber to 2 (asserted below), so the overlay read from
        // frame/1 belongs to the tapped cell.
        frames.getChildAt(1).performClick();
        // The tapped cell's thumbnail and the overlay of the frame it opens share their colour.
        Bitmap overlay = BitmapFactory.decodeFile(AppHelper.dataFolder + "/frame/" + (AppHelper.frameNumber - 1) + "/pimg.png");
        assertEquals(overlay.getPixel(0, 0), ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
        // Without storage access, the tap only asks for it, with request code 102.
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(102, new String[]{STORAGE}, new int[]{0});
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Gallery.class.getName(), picker.intent.getComponent().getClassName());
        // The picker opens for result 55 and may select 2 photos, one per slot.
        assertEquals(55, picker.requestCode);
        assertEquals(2, picker.intent.getIntExtra("maxSelection", 0));
        assertEquals(2, AppHelper.frameNumber);
    }

    @Test
    public void deniedStorageOffersRetryOrTheSettingsPage() throws Exception {
        MainActivity main = launch();
        // If the rationale may still be shown, a denial of 102 brings a dialog whose positive
        // button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        main.onRequestPermissionsResult(102, new String[]{STORAGE}, new int[]{-1});
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);

        // With no rationale left, a denial brings a dialog whose positive button opens this app's
        // settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        main.onRequestPermissionsResult(103, new String[]{STORAGE}, new int[]{-1});
        // Clearing first leaves the settings intent as the only started activity to read.
        shadowOf(main).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.fensara.teldelix", settings.getDataString());
    }

    @Test
    public void myCreationListsSavedImagesNewestListedFirstAndOpensOne() throws Exception {
        MainActivity main = launch();
        final RecyclerView creations = main.findViewById(R.id.rcMyCreation);
        final TextView empty = main.findViewById(R.id.txtNotFound);
        shadowOf(app).grantPermissions(STORAGE);
        // Access is granted but the folder holds nothing yet, so the empty text shows.
        main.onRequestPermissionsResult(103, new String[]{STORAGE}, new int[]{0});
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        File folder = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name));
        folder.mkdirs();
        List<String> expected = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.png", "c.txt"}) new File(folder, name).createNewFile();
        // Each listed image is put at the front, so expected holds listFiles order reversed, and
        // the .txt file is left out.
        for (File file : folder.listFiles()) if (!file.getName().endsWith("txt")) expected.add(0, file.getPath());

        // Delivering the grant again reloads the list, which now has the two images.
        main.onRequestPermissionsResult(103, new String[]{STORAGE}, new int[]{0});
        waitFor(() -> creations.getChildCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        creations.getChildAt(0).performClick();
        // The first cell opens the file expected first.
        assertEquals(expected.get(0), shadowOf(main).getNextStartedActivity().getStringExtra("imagePath"));

        // A file in the folder's place lists nothing.
        deleteTree(folder);
        // A plain file where the folder should be must give an empty list, not an error.
        folder.createNewFile();
        main.onRequestPermissionsResult(103, new String[]{STORAGE}, new int[]{0});
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        folder.delete();
    }

    @Test
    public void aGrantAfterTurningTheScreenLoadsTheShownCreationTab() throws Exception {
        launch();
        // A separate activity is set up and recreated as on a turn of the screen, and the grant
        // goes to the new instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        MainActivity main = controller.get();
        File folder = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name));
        folder.mkdirs();
        new File(folder, "a.jpg").createNewFile();
        shadowOf(app).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(103, new String[]{STORAGE}, new int[]{0});
        // The recreated activity must load the creation tab it shows once access arrives.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.rcMyCreation)).getChildCount() == 1);
    }
}
