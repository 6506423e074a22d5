package com.fensara.teldelix.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.fensara.teldelix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AppHelper {


    /** The folder that the bundled frames, stickers and fonts are extracted into. */
    public static File dataFolder;

    /** The chosen frame, counted from 1: its files are in frame/(frameNumber - 1). */
    public static int frameNumber;


    /*
    * screen density
    * */

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }


    /*
    * renders the view into a bitmap through its drawing cache
    * */

    public static Bitmap captureView(View view) {

        // The view must already be laid out with a non-zero size. Otherwise getDrawingCache
        // returns null and createBitmap below fails.
        view.postInvalidate();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        // The bitmap is created from the cache before destroyDrawingCache runs on the next line.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.destroyDrawingCache();
        return bitmap;
    }


    /*
    * decodes the file with the largest power-of-two sample size that keeps it at least the requested size
    * */

    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        // Both requested sizes must be above zero: at zero the halved size bottoms out at 0,
        // which still passes the check, so the sample size keeps doubling.
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions into outWidth and outHeight, without
            // decoding pixels.
            options.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(file);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            int inSampleSize = 1;
            // Doubles while half of the current result still covers the request. Example: a
            // 4000x3000 file with 750 high and 1000 wide goes 1 -> 2 -> 4 and decodes to 1000x750;
            // 8 would give 500x375.
            while (options.outWidth / inSampleSize / 2 >= reqWidth
                    && options.outHeight / inSampleSize / 2 >= reqHeight) {
                inSampleSize *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = inSampleSize;
            // A new stream is opened because the first pass already read the previous one.
            stream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options2);
            stream.close();
            return bitmap;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file cannot be opened or closed.
        return null;
    }


    /*
    * requests a single permission if it is not granted yet
    * */

    public static boolean requestPermission(Context context, String permission, int code) {

        boolean hasPermission = true;

        // Below API 23 the permission is treated as held, and true is returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {

                // False means a request was just shown. The answer arrives later in the activity's
                // callback under code, and context must be an Activity because of the cast.
                hasPermission = false;//don't have permission

                ActivityCompat.requestPermissions((Activity) context, new String[]{
                        permission}, code);
            }
        }

        return hasPermission;
    }


    /*
    * requests all given permissions as soon as one of them is not granted
    * */

    public static boolean requestPermissions(Context context, String[] permissions,
                                             int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (String permission : permissions) {

                if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) !=
                        PackageManager.PERMISSION_GRANTED) {

                    // At the first missing permission the whole array is requested, not only the
                    // missing ones. An empty array returns true.
                    ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);

                    return false;//don't have permission
                }
            }
        }
        return true;
    }


    /*
    * loads the app font from assets
    * */

    public static Typeface loadFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font));
    }


    @SuppressWarnings("deprecation")
    public static void showPermissionDialog(final Context context) {
        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage("You have disabled the permissions,\nTo enable the permissions please go to Settings -> Permissions and enable the required Permissions,\npressing OK you will be navigated to Settings screen.")
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens this app's page in system settings, with the URI built from the
                        // package name.
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                        dialog.cancel();
                    }
                }).show().setCanceledOnTouchOutside(true);
    }


    public static void showRateDialog(final Context context) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_rate_app);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        final ImageView imgRight = dialog.findViewById(R.id.imgR);
        final ImageView imgLeft = dialog.findViewById(R.id.imgL);
        final ImageView imgNeutral = dialog.findViewById(R.id.imgN);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are told apart by id, so the three image views need distinct ids in
                // dialog_rate_app.
                if (v.getId() == imgRight.getId()) {
                    // If right button clicked
                    // Rate now
                    Prefs.setShowRate(Prefs.getShowRate() + 1);
                    // The third tap on the right button stops the dialog from appearing again.
                    if (Prefs.getShowRate() == 3) {
                        Prefs.setNeverRate(true);
                    }
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));

                } else if (v.getId() == imgLeft.getId()) {
                    // Left button only closes the dialog
                } else if (v.getId() == imgNeutral.getId()) {
                    // If neutral button clicked
                    // Stop asking after the fifth refusal
                    Prefs.setRateNever(Prefs.getRateNever() + 1);
                    // The fifth tap on the neutral button stops the dialog from appearing again.
                    if (Prefs.getRateNever() == 5) {
                        Prefs.setNeverRate(true);
                    }
                }
                // Any of the three buttons closes the dialog and finishes the calling activity, so
                // context must be an Activity.
                dialog.dismiss();
                ((Activity) context).finish();
            }
        };

        imgRight.setOnClickListener(listener);
        imgLeft.setOnClickListener(listener);
        imgNeutral.setOnClickListener(listener);
        // Constructed before the Prefs reads below.
        new Prefs(context);
        if (!Prefs.isNeverRate()) {
            int neverCount = Prefs.getRateNever();
            // The dialog shows while either counter is under its limit. If neither is and
            // neverRate is still false, nothing shows and the activity stays open.
            if (neverCount < 5 || Prefs.getShowRate() < 3) {
                dialog.show();
            }
        } else ((Activity) context).finish();
    }
}
