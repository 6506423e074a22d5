/*
 * Lets the user frame a photo in a screen-wide square and passes the framed result back through
 * static fields. The caller stores imageUri before starting the activity. onCreate turns that Uri
 * into a file path with getPath, decodes a bitmap sampled to the square and shows it in the
 * movable view. Done captures the view before setResult and finish, so croppedBitmap is already
 * filled when the caller gets RESULT_OK.
 */
package com.fensara.teldelix;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensara.teldelix.utility.AppHelper;
import com.fensara.teldelix.utility.CustomImageView;

import java.io.File;

/**
 * Shows the picked photo in a square where it can be moved and zoomed. Done returns RESULT_OK
 * with the square's content in croppedBitmap; back returns without a result.
 */
public class CropImageActivity extends AppCompatActivity {
    /**
     * EditorActivity sets imageUri before starting this screen and reads croppedBitmap when it
     * gets RESULT_OK.
     */
    public static Uri imageUri;
    public static Bitmap croppedBitmap;
    CustomImageView cropView;
    TextView doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        cropView = findViewById(R.id.imgCrop);
        doneButton = findViewById(R.id.txtDone);

        // The crop square is as wide as the screen, like the editor.
        int size = getResources().getDisplayMetrics().widthPixels;
        // Width and height both come from the screen width, so the captured bitmap is always
        // square.
        cropView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // Decoding at the square's size means a large camera photo is not loaded at full
        // resolution.
        cropView.setImageBitmap(AppHelper.decodeSampledBitmap(new File(getPath(imageUri)), size, size));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What the square shows, as moved and zoomed, becomes the new photo.
                croppedBitmap = AppHelper.captureView(cropView);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * A gallery pick gives a content Uri, whose file path the media store holds; a file Uri holds
     * the path itself.
     */
    private String getPath(Uri uri) {
        // Any scheme other than content, such as file, is taken to carry the path itself.
        if (!"content".equals(uri.getScheme()))
            return uri.getPath();
        // Only the DATA column is requested, so column 0 of the first row is the file path.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }
}
