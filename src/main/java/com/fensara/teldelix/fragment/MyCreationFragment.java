/*
 * Lists the JPG and PNG files in an external storage folder named after the app and shows them in
 * a two-column grid; tapping one opens FinalViewActivity with its path. Each onStart passes
 * WRITE_EXTERNAL_STORAGE and code 103 to AppHelper.requestPermission and, only when that returns
 * true, runs LoadImagesTask. That task builds the path list off the UI thread and installs it with
 * a fresh adapter on the UI thread. If the request has to wait for the user, MainActivity's
 * handler for code 103 calls onStart again. An interstitial ad is reloaded on each onResume and
 * shown, if ready, when an image is opened.
 */
package com.fensara.teldelix.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fensara.teldelix.FinalViewActivity;
import com.fensara.teldelix.R;
import com.fensara.teldelix.utility.AppHelper;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MyCreationFragment extends Fragment {
    private View rootView;
    TextView emptyView;
    RecyclerView recyclerView;
    /**
     * Replaced as a whole by each finished LoadImagesTask; the adapter reads it for its count, for
     * binding and for taps.
     */
    private ArrayList<String> imagePaths;
    Context context;

    /**
     * Public and static so MainActivity can recognise this fragment's request; onStart requests
     * with this same value.
     */
    public static int storagePermissionRequestCode = 103;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onPreExecute casts this to Activity, and permission results for it reach MainActivity,
        // so it must be the host activity.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_creation, container, false);
        bindViews();
        return rootView;
    }
    private InterstitialAd interstitialAd;
    /**
     * Every listener callback is empty. The ad is shown only on demand, by showInterstitialAd, and
     * a new ad object replaces, and frees, the last one on each onResume.
     */
    void loadInterstitialAd() {
        this.interstitialAd = new InterstitialAd(getActivity(), getString(R.string.Interstitial));
        this.interstitialAd.setAdListener(new InterstitialAdListener() {
            public void onInterstitialDisplayed(Ad ad) {
            }

            public void onInterstitialDismissed(Ad ad) {
            }

            public void onError(Ad ad, AdError adError) {
            }

            public void onAdLoaded(Ad ad) {
            }

            public void onAdClicked(Ad ad) {
            }

            public void onLoggingImpression(Ad ad) {
            }
        });
        this.interstitialAd.loadAd();
    }

    /**
     * Both checks must pass: an ad that has not loaded or has been invalidated is skipped
     * silently, so opening an image never waits on the ad.
     */
    void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            if (!interstitialAd.isAdInvalidated()) {
                interstitialAd.show();
            }
        }
    }

    private void bindViews() {
        emptyView = rootView.findViewById(R.id.txtNotFound);
        recyclerView = rootView.findViewById(R.id.rcMyCreation);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A false return starts no scan; onStart runs again from MainActivity once code 103 is
        // granted.
        if (AppHelper.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, storagePermissionRequestCode)) {
            new LoadImagesTask().execute();
        }
    }

    public class LoadImagesTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog progressDialog = null;
        // Filled off the UI thread and handed to imagePaths on it, so a shown grid's list never
        // changes under it.
        ArrayList<String> paths;

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadImagePaths();
        }

        /**
         * Matching is by suffix and case-sensitive, so "a.png" and "photojpg" are listed but
         * "A.JPG" and "b.jpeg" are not. A missing folder leaves the list empty; the method returns
         * true either way, and the grid then shows the empty view.
         */
        protected Boolean loadImagePaths() {
            String externalStoragePath = Environment.getExternalStorageDirectory()
                    .getPath();

            String targetPath = externalStoragePath + "/" + getResources().getString(R.string.app_name);
            paths = new ArrayList<>();
            File folder = new File(targetPath);

            if (folder.exists()) {
                File[] files = folder.listFiles();
                // listFiles gives null when the path is a file or cannot be read.
                if (files == null) files = new File[0];
                for (File file : files) {
                    if (file.getName().endsWith("jpg") || file.getName().endsWith("png")) {
                        paths.add(file.getPath());
                    }
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread from onPostExecute, so it may touch the views. The reversal flips
         * the listFiles order, which the platform does not define, so the grid is not sorted by
         * date. Each call installs a new layout manager and adapter in place of the old ones.
         */
        protected void onImagesLoaded(Boolean loaded) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            imagePaths = paths;
            Collections.reverse(imagePaths);
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
            recyclerView.setAdapter(new MyCreationAdapter());
            if (imagePaths.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            onImagesLoaded(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // No dialog is created while the activity is finishing, which is why onImagesLoaded
            // checks for null before dismissing.
            if (!( (Activity) context ).isFinishing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    class MyCreationAdapter extends RecyclerView.Adapter<MyCreationAdapter.CreationHolder> {
        int itemWidth;
        ImageLoader imageLoader;

        MyCreationAdapter() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Example: a 1080-pixel-wide screen gives itemWidth 1074, and onBindViewHolder then
            // sizes each cell 527 by 537 pixels with 5-pixel side margins, so two fit per row.
            itemWidth = displayMetrics.widthPixels;
            itemWidth -= 6;
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(400))
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    context.getApplicationContext())
                    .memoryCache(new WeakMemoryCache())
                    .defaultDisplayImageOptions(options)
                    .build();
            imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process-wide singleton that keeps the first configuration it is
            // given; whichever adapter initialises it first sets it for both fragments, and later
            // init calls do not replace it.
            imageLoader.init(config);
        }

        @Override
        public CreationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_frame, null);
            return new CreationHolder(v);
        }

        @Override
        public void onBindViewHolder(CreationHolder holder, final int position) {
            imageLoader.displayImage(Uri.parse("file://" + imagePaths.get(position)).toString(), holder.image);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((itemWidth / 2) - 10, itemWidth / 2);
            layoutParams.setMargins(5, 3, 5, 3);

            holder.image.setLayoutParams(layoutParams);
            // The listener is set again on every bind with the position captured then, so a
            // recycled holder opens the image it now shows.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, FinalViewActivity.class);
                    i.putExtra("imagePath", imagePaths.get(position));
                    startActivity(i);
                    // The viewer is started first; the interstitial follows only if one is ready.
                    showInterstitialAd();
                }
            });
        }


        @Override
        public int getItemCount() {
            return imagePaths.size();
        }

        class CreationHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            ImageView image;

            CreationHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.llMain);
                image = v.findViewById(R.id.imgFrame);
            }
        }
    }
    
    @Override
    public void onResume() {
        // The previous ad is destroyed before the field is overwritten, so each resume leaves one
        // live ad object.
        if (interstitialAd != null) interstitialAd.destroy();
        loadInterstitialAd();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }
}
