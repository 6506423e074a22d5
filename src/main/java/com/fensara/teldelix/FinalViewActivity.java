/*
 * Shows one finished image: onCreate reads the path from the launching intent's extra and passes a
 * square bound, the screen width on each side, to AppHelper's sampled decode.
 */
package com.fensara.teldelix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.fensara.teldelix.utility.AppHelper;

import java.io.File;

/**
 * Shows the image whose file path comes in the extra "imagePath" (a saved or listed creation).
 */
public class FinalViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_view);
        ImageView finalImage = findViewById(R.id.imgFinal);
        // Decoded no larger than needed to fill the screen width.
        int size = getResources().getDisplayMetrics().widthPixels;
        finalImage.setImageBitmap(AppHelper.decodeSampledBitmap(new File(getIntent().getStringExtra("imagePath")), size, size));
    }
}
