/*
 * Shows the device's photo albums as a two-column grid and opens OpenGallery for the album tapped.
 * refresh() reads one row per photo from the media store in the order chosen by Gallery.sortOrder.
 * It folds those rows into four parallel lists, one entry per album. It then sets a fresh
 * AlbumAdapter, which reads those lists by position to label each cell, load its cover and build
 * its click intent. onCreateView has to run before refresh(), since refresh() puts its adapter on
 * the RecyclerView that onCreateView finds.
 */
package com.teldelix.multiple_media_picker.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.teldelix.multiple_media_picker.Gallery;
import com.teldelix.multiple_media_picker.OpenGallery;
import com.teldelix.multiple_media_picker.R;

import java.util.ArrayList;

/**
 * Images tab of Gallery: a grid of the device's photo albums. Tapping one opens OpenGallery with
 * that album's photos.
 */
public class ImagesFragment extends Fragment {
    /**
     * Query order for each row of array_sort_value, index for index. Albums keep the order in
     * which their first photo comes, so "newest first" puts the album with the newest photo first.
     */
    static final String[] SORT_ORDERS = {
            MediaStore.Images.Media.DATE_MODIFIED + " DESC",
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC"};
    /**
     * Set only in onCreateView, so refresh() called before the view exists fails on this null
     * field.
     */
    private RecyclerView albumRecycler;
    // Parallel lists, one entry per album: bucket id, name, cover photo path and photo count.
    private final ArrayList<String> bucketIds = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> covers = new ArrayList<>();
    private final ArrayList<Integer> counts = new ArrayList<>();

    /**
     * Inflates the album layout, sets a 2-span grid and fills it at once through refresh().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.picker_albums, container, false);
        albumRecycler = rootView.findViewById(R.id.rcAlbums);
        albumRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        refresh();
        return rootView;
    }

    /**
     * Reloads the albums from the media store in the order Gallery.sortOrder picks.
     */
    public void refresh() {
        // Clearing first lets refresh() run again without doubling every album.
        bucketIds.clear();
        names.clear();
        covers.clear();
        counts.clear();
        // DATA is the file path used as the cover, BUCKET_ID groups rows into albums, and
        // BUCKET_DISPLAY_NAME labels them.
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Gallery.sortOrder indexes SORT_ORDERS directly, so only 0 and 1 are valid; any other
        // value throws ArrayIndexOutOfBoundsException.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, SORT_ORDERS[Gallery.sortOrder]);
        // No media store (or no access) leaves the grid empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                // Linear search, so a scan costs rows times albums; a bucket id seen before only
                // bumps its count.
                int index = bucketIds.indexOf(bucketId);
                // The first row of a bucket fixes its name and cover, so under DATE_MODIFIED DESC
                // the cover is that album's newest photo. Rows A, B, A give ids [A, B] and counts
                // [2, 1].
                if (index < 0) {
                    bucketIds.add(bucketId);
                    names.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                    covers.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                    counts.add(1);
                } else {
                    counts.set(index, counts.get(index) + 1);
                }
            }
            // Closed only after every row has been read, because the loop needs the open cursor.
            cursor.close();
        }
        // A new adapter replaces the old one rather than notifying it, so the grid always matches
        // the lists just rebuilt.
        albumRecycler.setAdapter(new AlbumAdapter());
    }

    class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AlbumHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_album, parent, false));
        }

        @Override
        public void onBindViewHolder(AlbumHolder holder, final int position) {
            // Label is the name and count, such as "Camera (12)".
            holder.name.setText(names.get(position) + " (" + counts.get(position) + ")");
            Glide.with(ImagesFragment.this)
                    .load("file://" + covers.get(position))
                    .apply(new RequestOptions().override(300, 300).centerCrop())
                    .into(holder.cover);
            // The listener keeps the position from bind time and reads the id and name at that
            // index when tapped.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OpenGallery.class);
                    // OpenGallery gets the album under the extra keys "bucketId" and "title".
                    intent.putExtra("bucketId", bucketIds.get(position));
                    intent.putExtra("title", names.get(position));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // All four lists grow together in refresh(), so any of them gives the album count.
            return bucketIds.size();
        }

        /**
         * Holds the cover and label views found once per inflated cell.
         */
        class AlbumHolder extends RecyclerView.ViewHolder {
            ImageView cover;
            TextView name;

            AlbumHolder(View v) {
                super(v);
                cover = v.findViewById(R.id.imgAlbum);
                name = v.findViewById(R.id.txtAlbum);
            }
        }
    }
}
