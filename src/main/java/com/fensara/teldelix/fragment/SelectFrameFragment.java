/*
 * Shows the frame thumbnails found in AppHelper.dataFolder/frame_thumb as a two-column grid,
 * rebuilt on each onStart. Tapping a frame stores its 1-based position in AppHelper.frameNumber
 * and, when AppHelper.requestPermissions returns true, opens the Gallery picker from this
 * fragment. The picked images come back to onActivityResult here and go to EditorActivity. When
 * the request must first wait for the user, MainActivity opens the picker once code 102 is
 * granted.
 */
package com.fensara.teldelix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fensara.teldelix.EditorActivity;
import com.fensara.teldelix.R;
import com.fensara.teldelix.utility.AppHelper;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.teldelix.multiple_media_picker.Gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SelectFrameFragment extends Fragment {
    private View rootView;
    RecyclerView recyclerView;
    ArrayList<String> framePaths;
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_frame, container, false);
        bindViews();
        return rootView;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This fragment started the picker itself, so the support library delivers the result here
        // with the plain code 55; the picked paths reach EditorActivity under "img", as in
        // MainActivity.
        if (resultCode == Activity.RESULT_OK && (requestCode == 55)) {
            final Intent intent = new Intent(context, EditorActivity.class);

            intent.putExtra("img", data.getStringArrayListExtra("result"));
            startActivity(intent);
        }
    }

    private void bindViews() {
        recyclerView = rootView.findViewById(R.id.rcSelectFrame);
    }

    /**
     * Called from every onStart, so the list and adapter are rebuilt each time the tab starts
     * again.
     */
    private void loadFrames() {
        framePaths = new ArrayList<>();
        // Depends on MainActivity.initViews having set AppHelper.dataFolder.
        File folder = new File(AppHelper.dataFolder + "/frame_thumb");
        if (folder.exists()) {
            File[] files = folder.listFiles();
            // Sorting by path keeps the order, and so frameNumber, stable across runs, but it
            // compares characters: "frame10.png" comes before "frame2.png". Only jpg and png names
            // count towards positions.
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith("jpg") || file.getName().endsWith("png")) {
                    framePaths.add(file.getPath());
                }
            }
        }
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(new FrameAdapter());
    }

    @Override
    public void onStart() {
        super.onStart();
        loadFrames();
    }

    class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameHolder> {
        ImageLoader imageLoader;
        DisplayImageOptions options;
        int itemWidth;

        FrameAdapter() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Unlike MyCreationFragment, the full width is used: a 1080-pixel screen gives cells
            // 530 by 540 pixels with 5-pixel side margins.
            itemWidth = displayMetrics.widthPixels;
            // These options are passed with each displayImage call below, so they govern the
            // thumbnails whatever configuration the shared ImageLoader kept; options2 is only the
            // default inside a config that a prior init may cause to be ignored.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).showImageForEmptyUri(R.mipmap.ic_launcher).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565).delayBeforeLoading(100).displayer(new SimpleBitmapDisplayer()).build();
            DisplayImageOptions options2 = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(400))
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    context.getApplicationContext())
                    .memoryCache(new WeakMemoryCache())
                    .defaultDisplayImageOptions(options2)
                    .build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }

        @Override
        public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_frame, null);
            return new FrameHolder(v);
        }

        @Override
        public void onBindViewHolder(FrameHolder holder, final int position) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((itemWidth / 2) - 10, itemWidth / 2);

            layoutParams.setMargins(5, 3, 5, 3);

            holder.image.setLayoutParams(layoutParams);
            imageLoader.displayImage(Uri.parse("file://" + framePaths.get(position)).toString(), holder.image, options);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the permission check, so it is already in place if MainActivity's
                    // code 102 branch opens the picker later.
                    AppHelper.frameNumber = position + 1;
                    if (AppHelper.requestPermissions(context,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102)) {
                        Intent i = new Intent(context,
                                Gallery.class);
                        i.putExtra("title", "Select media");
                        i.putExtra("mode", 2);
                        i.putExtra("maxSelection", 2);
                        // Started through the fragment, so the result comes back to this
                        // fragment's onActivityResult.
                        startActivityForResult(i, 55);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return framePaths.size();
        }

        class FrameHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            ImageView image;

            FrameHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.llMain);
                image = v.findViewById(R.id.imgFrame);
            }
        }
    }
}
