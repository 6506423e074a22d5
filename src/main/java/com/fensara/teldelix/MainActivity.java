/*
 * Runs the app's start screen: a title bar with a popup menu, a banner ad, and a pager with a
 * frame-choosing tab and a My Creation tab. onCreate loads the banner, then initViews binds the
 * views and either builds the tabs at once or first runs CopyAssetsTask on data.zip, so the tabs
 * appear only after the bundled data is in place. Storage permission results for codes 102 and
 * 103, which the two fragments request with this activity as context, come back here. They either
 * open the Gallery picker or rerun the My Creation scan. Picker results with code 55 go on to
 * EditorActivity.
 */
package com.fensara.teldelix;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.fensara.teldelix.fragment.MyCreationFragment;
import com.fensara.teldelix.fragment.SelectFrameFragment;
import com.fensara.teldelix.utility.AppHelper;
import com.fensara.teldelix.utility.CopyAssetsTask;
import com.fensara.teldelix.utility.Prefs;
import com.teldelix.multiple_media_picker.Gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to this activity in initViews and used for dialogs, intents, permission requests and the
     * popup menu; it stays null until initViews runs.
     */
    private Context context;
    private AdView adView;
    /**
     * Used when storage access was denied but may still be asked for again; RE-TRY requests
     * WRITE_EXTERNAL_STORAGE with the same code, so the answer returns to
     * onRequestPermissionsResult and is handled there as before.
     */
    private void showPermissionDeniedDialog(final int permissionCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Permission Denied")
                .setInverseBackgroundForced(true)
                .setMessage("Without this permission the app is unable to access photo")
                .setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppHelper.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCode);
                    }
                });
        builder.show();
    }
    private void initViews() {
        context = MainActivity.this;
        // A policy built with no detections replaces any VM policy in force, so VM-level
        // StrictMode checks such as file URI exposure are not enforced for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Constructed before the static Prefs calls further down are made.
        new Prefs(context);
        // SelectFrameFragment reads thumbnails from dataFolder/frame_thumb in its onStart, which
        // runs after this onCreate.
        AppHelper.dataFolder = new File(context.getFilesDir(), "data");
        //Binding Views
        titleView = findViewById(R.id.txtTitle);
        menuButton = findViewById(R.id.imgMenu);
        tabLayout = findViewById(R.id.tabMain);
        pager = findViewById(R.id.vpMain);
        //Setting some text
        titleView.setText(getString(R.string.app_name));

        //Setting Fonts
        titleView.setTypeface(AppHelper.loadFont(context));

        //setting Listeners
        menuButton.setOnClickListener(createMenuClickListener());
        // The bundled frames, stickers and fonts are extracted on the first start only, before
        // the frame tab lists the frames.
        if (Prefs.isAssetsCopied()) {
            setupTabs();
        } else {
            new CopyAssetsTask(context, "data.zip", null, new CopyAssetsTask.OnFinishedListener() {
                @Override
                public void onFinished() {
                    Prefs.setAssetsCopied();
                    setupTabs();
                }
            }).execute();
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requests started by the activity itself arrive here as 55; the support library
        // packs a fragment index into codes that SelectFrameFragment starts, so super routes those
        // to the fragment and this check does not match them.
        if (resultCode == RESULT_OK && (requestCode == 55)) {
            final Intent intent = new Intent(context, EditorActivity.class);

            intent.putExtra("img", data.getStringArrayListExtra("result"));
            startActivity(intent);
        }
    }

    /**
     * The My Creation tab that setupTabs hands to the pager. A storage grant for code 103 re-runs
     * the onStart of whichever MyCreationFragment the fragment manager holds.
     */
    MyCreationFragment creationFragment;
    /**
     * Both fragments are added before setAdapter, so the pager's first count is 2: position 0 is
     * Select Frame and position 1 is My Creation.
     */
    private void setupTabs() {
        final TabPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        final Fragment frameFragment = new SelectFrameFragment();
        creationFragment = new MyCreationFragment();
        tabAdapter.addFragment(frameFragment, "Select Frame");
        tabAdapter.addFragment(creationFragment, "My Creation");
        pager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * The "Yes" label sits on the negative button and calls finish; "No" on the positive button
     * has no listener, so it only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Are you sure to close app?");

        builder.setNegativeButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        builder.setPositiveButton(
                "No",
                null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static ViewPager pager;
    ImageView menuButton;
    TabLayout tabLayout;
    TextView titleView;
    /**
     * Written only by onRequestPermissionsResult; as a field it keeps its value from one call to
     * the next.
     */
    boolean permissionGranted;
    void loadBannerAd() {
        // Built with this, not context, because onCreate calls this method before initViews has
        // set context.
        this.adView = new AdView(this, getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
        ((LinearLayout) findViewById(R.id.banner_container)).addView(this.adView);
        this.adView.loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadBannerAd();

        initViews();
    }
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String permission = "";
        boolean isDenied = false;
        // Code 102 comes from a frame tap in SelectFrameFragment and 103 from MyCreationFragment's
        // onStart. Example: grantResults {DENIED, GRANTED} leaves isDenied true with the first
        // permission and permissionGranted true, so a denial dialog shows and the granted branch
        // still runs. An empty array skips the loop, shows nothing and reuses permissionGranted
        // from the last call.
        if (requestCode == 102 || requestCode == MyCreationFragment.storagePermissionRequestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                // Any denied entry is remembered, while permissionGranted keeps only the last
                // entry.
                permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permission = permissions[i];
                    isDenied = true;

                }

            }
            if (isDenied) {
                // False right after a denial means the system prompt will not be offered again, so
                // AppHelper's dialog is used; true means asking again is allowed, so the RE-TRY
                // dialog is shown.
                if (!shouldShowRequestPermissionRationale(permission)) {
                    AppHelper.showPermissionDialog(context);
                } else {
                    showPermissionDeniedDialog(requestCode);
                }
            }
            if (permissionGranted) {
                if (requestCode == MyCreationFragment.storagePermissionRequestCode) {
                    // Calling onStart directly re-checks the permission and starts the image scan.
                    // After a rotation the pager shows the restored tab, not creationFragment.
                    for (Fragment fragment : getSupportFragmentManager().getFragments())
                        if (fragment instanceof MyCreationFragment) fragment.onStart();
                } else {
                    // Opens the picker that the frame tap would have opened had access already
                    // been granted; AppHelper.frameNumber was set by that tap. Started from the
                    // activity, its result lands in this activity's onActivityResult.
                    Intent i = new Intent(context,
                            Gallery.class);
                    i.putExtra("title", "Select media");
                    i.putExtra("mode", 2);
                    i.putExtra("maxSelection", 2);
                    startActivityForResult(i, 55);
                }
            }
        }
    }

    private View.OnClickListener createMenuClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == menuButton) {
                    showPopupMenu();
                }
            }
        };
    }

    private void showPopupMenu() {
        PopupMenu popup = new PopupMenu(context, menuButton);
        popup.getMenu().add("Share App");
        popup.getMenu().add("Rate App");
        popup.getMenu().add("Privacy Policy");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their title text, so the strings given to add above and
                // compared here must stay identical. Returning false reports the click as not
                // consumed.
                if (item.getTitle().equals("Share App")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                } else if (item.getTitle().equals("Rate App")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                } else if (item.getTitle().equals("Privacy Policy")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy-policy.example")));
                }

                return false;
            }
        });
        popup.show();
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by position. FragmentPagerAdapter
     * calls getItem only when the fragment manager holds no fragment for a position, so after
     * recreation the restored fragments are shown instead of the ones added here.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
