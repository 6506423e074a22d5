/*
 * Shows one media-store album as a three-column grid and lets each tap add or remove that photo in
 * a static pick list shared with Gallery. onCreate queries the album's image paths, newest first,
 * and rebuilds the picked flag for each photo. The adapter draws thumbnails with Glide and, on
 * each tap, updates both static lists and writes the count to Gallery.selectedCount. No activity
 * result is set; Gallery reads the static list instead.
 */
package com.teldelix.multiple_media_picker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * The photos of one album (extras "bucketId" and "title"). Tapping a photo picks or unpicks it;
 * back returns to Gallery, which shows the picks.
 */
public class OpenGallery extends AppCompatActivity {
    /**
     * Paths of the picked photos in picking order, shared with Gallery's strip and its result.
     */
    public static ArrayList<String> selectedImages = new ArrayList<>();
    /**
     * Picked flag of each photo of the open album, index for index with photos. It is rebuilt
     * from selectedImages on every open, so a removal in Gallery's strip shows here.
     */
    public static ArrayList<Boolean> selectionStates = new ArrayList<>();
    private final ArrayList<String> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_gallery);
        ((TextView) findViewById(R.id.txtAlbumTitle)).setText(getIntent().getStringExtra("title"));

        // Only the DATA column, the file path, is fetched, for rows whose bucket matches the
        // extra, ordered by modification time with the newest first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[]{getIntent().getStringExtra("bucketId")},
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // Cleared before filling so that the flags line up with this album's photos only.
        selectionStates.clear();
        // A null cursor leaves the grid empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                photos.add(path);
                // contains searches the picks one by one, so opening the album takes photos ×
                // picks comparisons.
                selectionStates.add(selectedImages.contains(path));
            }
            cursor.close();
        }

        RecyclerView photoRecycler = findViewById(R.id.rcPhotos);
        photoRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        photoRecycler.setAdapter(new PhotoAdapter());
    }

    class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, final int position) {
            // The path is loaded as a file URI, cut to 200×200 with centre crop, so each cell
            // shows a square thumbnail.
            Glide.with(OpenGallery.this)
                    .load("file://" + photos.get(position))
                    .apply(new RequestOptions().override(200, 200).centerCrop())
                    .into(holder.photo);
            // The mark is set on every bind, so a recycled cell never keeps another photo's mark.
            holder.picked.setVisibility(selectionStates.get(position) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String path = photos.get(position);
                    // Unpicking removes the path by value, so the remaining picks close up and
                    // keep their order.
                    if (selectionStates.get(position)) {
                        selectionStates.set(position, false);
                        selectedImages.remove(path);
                    } else if (selectedImages.size() < Gallery.maxSelection) {
                        // A tap past maxSelection picks nothing.
                        selectionStates.set(position, true);
                        selectedImages.add(path);
                    }
                    // Updated after every tap, including a tap that picked nothing because the
                    // limit was reached.
                    Gallery.selectedCount = selectedImages.size();
                    // Only this cell is rebound, which redraws its mark.
                    notifyItemChanged(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        class PhotoHolder extends RecyclerView.ViewHolder {
            ImageView photo;
            TextView picked;

            PhotoHolder(View v) {
                super(v);
                photo = v.findViewById(R.id.imgPhoto);
                picked = v.findViewById(R.id.txtPicked);
            }
        }
    }
}
