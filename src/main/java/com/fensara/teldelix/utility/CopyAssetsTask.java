package com.fensara.teldelix.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Copies a bundled asset into the files directory and hands it to ZipFile with the password, on
 * a background thread. A non-cancelable progress dialog shows meanwhile, so the context must be
 * able to show a dialog.
 */
public class CopyAssetsTask extends AsyncTask<Void, Void, Void> {

    Context context;
    private ProgressDialog progressDialog;
    private String fileName;
    private String password;
    private OnFinishedListener listener;
    public CopyAssetsTask(Context context, String fileName, String password, OnFinishedListener listener){
        this.context = context;
        this.fileName = fileName;
        this.password = password;
        this.listener = listener;
    }


    //first param is the stream copied into the files directory, second the file name inside that directory
    private  File copyStreamToFile(InputStream inputStream, String outName)
    {
        // An existing file with the same name is overwritten.
        File file = new File(context.getFilesDir() + "/" + outName);
        try (InputStream input = inputStream; OutputStream output = new FileOutputStream(file)) {
            final byte[] buffer = new byte[1024];
            int read;
            // The loop stops when read returns 0 or -1.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    //first param asset name, second password, third name of the local copy
    private  boolean extractAsset(String assetName, String password, String extractedFileName){
        try{
            AssetManager assetManager = context.getAssets();
            File  compressedFile = copyStreamToFile(assetManager.open(assetName), extractedFileName);
            try {
                ZipFile zipFile = new ZipFile(compressedFile);
                if(zipFile.isEncrypted()){
                    zipFile.setPassword(password);
                }
                zipFile.extractAll(context.getFilesDir()+"/");
                // true only if no exception was caught.
                return true;
            } catch (ZipException e) {
                e.printStackTrace();
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean extracted;

    @Override
    protected Void doInBackground(Void... voids) {
        // The asset name doubles as the local file name.
        extracted = extractAsset(fileName, password, fileName);
        return null;
    }

    /**
     * The dialog is dismissed on the UI thread, and the listener runs there only if the data was
     * extracted.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (extracted) this.listener.onFinished();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait preparing data");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public interface OnFinishedListener {
        void onFinished();
    }
}
