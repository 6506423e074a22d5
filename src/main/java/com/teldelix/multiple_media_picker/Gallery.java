/*
 * A multi-image picker activity. onCreate reads "title", "maxSelection" (0 means no limit) and
 * "mode" from the launch extras. It builds a tab pager around one ImagesFragment and clears the
 * selection lists kept as static fields on OpenGallery. Below the pager, a horizontal strip shows
 * the chosen images, and onPostResume rebuilds it from those lists each time it runs; removing a
 * thumbnail also calls it directly. The sort button stores the picked index in the static
 * sortOrder and refreshes the fragment. The fab returns the selected paths as the "result" extra
 * once enough are chosen.
 */
package com.teldelix.multiple_media_picker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.teldelix.multiple_media_picker.fragments.ImagesFragment;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends AppCompatActivity {

    /**
     * Reset to 0 in onCreate and set to the list size after a thumbnail is removed; onPostResume
     * shows the fab only when it equals exactly 2.
     */
    public static int selectedCount;
    public static String title;
    /**
     * Taken from the "maxSelection" extra, where 0 is replaced by Integer.MAX_VALUE to mean no
     * upper limit.
     */
    public static int maxSelection;
    /**
     * Only 1 or 2 add the images tab; any other value leaves the pager without pages.
     */
    public static int mode;
    public static ImageView fab;
    /**
     * Index into array_sort_value, preselected in the sort dialog; being static, it keeps its
     * value across launches within the same process.
     */
    public static int sortOrder;
    ImagesFragment imagesFragment;
    AlertDialog sortDialog;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RecyclerView selectedRecycler;
    private ImageView backButton, sortButton;

    /**
     * A new adapter is made on every call, so the strip re-reads OpenGallery.selectedImages rather
     * than being notified of changes.
     */
    private void setupSelectedList() {
        selectedRecycler.setVisibility(View.VISIBLE);
        selectedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        SelectedImageAdapter selectedImageAdapter = new SelectedImageAdapter();
        selectedRecycler.setAdapter(selectedImageAdapter);
    }

    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        // Created for every mode, so showSortDialog can call refresh on it even when no tab was
        // added.
        imagesFragment = new ImagesFragment();

        if (mode == 1 || mode == 2) {
            adapter.addFragment(imagesFragment, "Images");
        }

        viewPager.setAdapter(adapter);
    }

    private void showSortDialog() {
        String[] values = getResources().getStringArray(R.array.array_sort_value);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sort by photo");
        // sortDialog is assigned just below, before any item can be clicked, so the listener can
        // dismiss it.
        builder.setSingleChoiceItems(values, sortOrder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sortOrder = i;
                imagesFragment.refresh();
                sortDialog.dismiss();
            }
        });

        sortDialog = builder.create();
        sortDialog.show();
    }

    private void submitSelection() {
        // Nothing is returned until at least maxSelection images are picked, or one when there is
        // no limit. The paths go back under the "result" extra.
        int required = maxSelection == Integer.MAX_VALUE ? 1 : maxSelection;
        // Example: maxSelection 3 with 2 picked shows "Select at least 3 image"; with no limit,
        // one picked image is enough.
        if (OpenGallery.selectedImages.size() < required) {
            Toast.makeText(this, "Select at least " + required + " image", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("result", OpenGallery.selectedImages);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        selectedRecycler = findViewById(R.id.rcSelectedImg);

        backButton = findViewById(R.id.imgBack);
        sortButton = findViewById(R.id.imgSort);
        fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSelection();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Gallery.this.onBackPressed();
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });

        // getExtras() must not be null here; a missing "maxSelection" reads as 0 (no limit), and a
        // missing "mode" reads as 0, which adds no tab.
        title = getIntent().getExtras().getString("title");
        maxSelection = getIntent().getExtras().getInt("maxSelection");
        if (maxSelection == 0)
            maxSelection = Integer.MAX_VALUE;
        mode = getIntent().getExtras().getInt("mode");

        setTitle(title);

        selectedCount = 0;

        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The lists are static, so this drops any selection left over from an earlier launch of
        // the picker.
        OpenGallery.selectionStates.clear();
        OpenGallery.selectedImages.clear();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Hidden first, then shown only at a count of exactly 2; any other count, including counts
        // above 2, keeps it hidden.
        fab.setVisibility(View.GONE);
        if (selectedCount == 2)
            fab.setVisibility(View.VISIBLE);

        setupSelectedList();

    }

    /**
     * fragments and titles are parallel lists, matched by position, and filled only through
     * addFragment.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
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

    /**
     * inflateViewHolder and bindViewHolder are plain helpers that the two overrides below forward
     * to.
     */
    private class SelectedImageAdapter extends RecyclerView.Adapter {

        public SelectedImageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means layout parameters from the item layout's root are
            // not applied.
            return new SelectedImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_img, null));
        }

        public void bindViewHolder(SelectedImageViewHolder viewBinder, final int position) {
            Glide
                    .with(Gallery.this)
                    .load("file://" + OpenGallery.selectedImages.get(position))
                    .apply(new RequestOptions()
                            .override(150, 150).centerCrop().dontAnimate().skipMemoryCache(true))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewBinder.selectImage);

            viewBinder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the int index captured at bind time. This stays valid because the
                    // call below rebuilds the adapter, which binds every row again.
                    OpenGallery.selectedImages.remove(position);
                    selectedCount = OpenGallery.selectedImages.size();
                    // Calling onPostResume directly updates fab visibility and installs a fresh
                    // adapter over the shortened list.
                    Gallery.this.onPostResume();
                }
            });
        }

        @Override
        public int getItemCount() {
            return OpenGallery.selectedImages.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((SelectedImageViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        class SelectedImageViewHolder extends RecyclerView.ViewHolder {
            ImageView selectImage, removeButton;

            SelectedImageViewHolder(View root) {
                super(root);
                selectImage = root.findViewById(R.id.ivSelect);
                removeButton = root.findViewById(R.id.imgRemove);
            }
        }
    }
}
