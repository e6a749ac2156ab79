/*
 * Shows the splash screen for two seconds, then makes sure a bundled audio asset has been copied
 * to storage before moving on. onCreate takes the title of the store row with id 1 as the target
 * file name. After the delay, devices on Android 6.0 or later need WRITE_EXTERNAL_STORAGE first,
 * granted directly or through onRequestPermissionsResult. copyAssetsAndStartNextActivity runs
 * FileCopyTask until the defaultItemSaved preference is set; the task shows progress, then opens
 * the tutorial on the first launch and MainActivity afterwards. Both flags live in this activity's
 * own getPreferences file.
 */
package com.dortedor.happymorningshypnosis.google.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SplashActivity extends Activity {

    /**
     * Splash delay in milliseconds before the permission check.
     */
    private final int duration = 2000;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Asset name of the bundled audio that is copied out.
     */
    final String freeItemName = "HAPPY MORNINGS RM SL Happy App.mp3";

    /**
     * Title of the store row with id 1, used as the base name of the copied file.
     */
    private String fileName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        DbModel model = new DbModel(this);
        model.createDb();
        model.open();
        ArrayList<StoreItemDetails> allStoreItemsArrayList = model.getAllData();
        // Stops at the first row with id 1; its title becomes the file name.
        for (StoreItemDetails item : allStoreItemsArrayList) {
            if (item.id == 1) {
                fileName = item.title;
                break;
            }
        }
        // Apostrophes are stripped, so a title Don't Worry gives the file Dont Worry.sls.
        fileName=fileName.replaceAll("'", "");
        // The model is needed only for this lookup, so it is closed right away.
        model.close();

        // The Handler is bound to the main looper, so the check below runs on the UI thread after
        // duration milliseconds.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Check if the Android Version used is 6.0 or higher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Android version is 6.0 or higher. Hence run the following code.
                    // Check if the storage permissions has already been granted or not.
                    boolean isStoragePermissionAlreadyGranted = (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    if (!isStoragePermissionAlreadyGranted) {
                        // Since the permissions have not been granted. Hence, request for User to grant it.
                        requestWriteStoragePermission();
                        return;
                    } else {
                        // The permissions have already been granted. Hence we can go ahead to run our normal code.
                        copyAssetsAndStartNextActivity();
                        return;
                    }
                } else {
                    // Since Android's version is less than 6.0, we do not have to worry about confirming the permissions. Hence we just continue with our normal code.
                    copyAssetsAndStartNextActivity();
                }
            }
        }, duration);
    }

    private void copyAssetsAndStartNextActivity() {
        // An unset copy flag means the asset has not yet been fully written. FileCopyTask then
        // opens the next screen from onPostExecute itself, so this branch does not finish here.
        if (getPreferences(MODE_PRIVATE).getBoolean("defaultItemSaved", false) == false) {
            new FileCopyTask().execute();
        } else {
            // launchedBefore sends only the first launch to TutorialActivity and is set at once,
            // so later launches go to MainActivity.
            if (getPreferences(MODE_PRIVATE).getBoolean("launchedBefore", false) == false) {
                startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
                getPreferences(MODE_PRIVATE).edit().putBoolean("launchedBefore", true).commit();

            } else {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));

            }
            // Finishing removes the splash from the back stack.
            finish();
        }
    }

    private void requestWriteStoragePermission() {
        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    /**
     * Synchronous copy to the same target as FileCopyTask; the flag is set only after copyFile
     * returns without an exception.
     */
    private void copyAssets() {
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            {
                in = assetManager.open(freeItemName);

                File file = new File(Constatnts.DIR);
                if (!file.exists()) {
                    file.mkdir();
                }
                // Target path is DIR/<fileName>.sls.
                File out1 = new File(Constatnts.DIR + "/" + fileName + ".sls");
                out = new FileOutputStream(out1);
                copyFile(in, out);
                getPreferences(MODE_PRIVATE).edit().putBoolean("defaultItemSaved", true).commit();
            }
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + fileName, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }

    }

    /**
     * Copies in 1024-byte chunks, writing only the bytes actually read; read returns -1 at the end
     * of the stream. The streams are not closed here; the caller owns them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permissions were granted. Hence we can continue normally.
                    copyAssetsAndStartNextActivity();
                } else {
                    // The permission was denied. App cannot function normally if storage cannot be written to.
                    Toast.makeText(SplashActivity.this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting this permission", Toast.LENGTH_LONG).show();
                    // Without the permission the copy cannot run, so the splash closes and no next
                    // screen starts.
                    finish();
                }
            }
        }
    }

    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread, while doInBackground
     * does the copy on a worker thread and reports percentages through publishProgress.
     */
    private class FileCopyTask extends AsyncTask<Void, Integer, Void> {
        ProgressBar progressBar;
        TextView tvLoading;
        @Override
        protected void onPreExecute() {
            // The progress bar and label are shown at 0 before the copy starts.
            progressBar = (ProgressBar) findViewById(R.id.pbLoading);
            tvLoading = (TextView) findViewById(R.id.tvLoading);
            tvLoading.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            AssetManager assetManager = getAssets();
            InputStream in = null;
            OutputStream out = null;
            try {
                {
                    // Get the file as an AssetFileDescriptor
                    File file = new File(Constatnts.DIR);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // The descriptor is opened only to learn the asset's total length for the
                    // percentage, then closed.
                    AssetFileDescriptor assetFileDescriptor = SplashActivity.this.getAssets().openFd(freeItemName);
                    long fileLength = assetFileDescriptor.getLength();
                    assetFileDescriptor.close();
                    // Create a buffer to read from the streams
                    byte[] buffer = new byte[1024];
                    InputStream inputStream = SplashActivity.this.getAssets().open(freeItemName);
                    in = inputStream;
                    File out1 = new File(Constatnts.DIR + "/" + fileName + ".sls");

                    OutputStream outputStream = new FileOutputStream(out1);
                    out = outputStream;

                    try {
                    /*
                     * Loop through all of the data and write it to the
                     * OutputStream
                     */
                        long totalBytesRead = 0;
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                            totalBytesRead = totalBytesRead + read;
                            // Percentage after each chunk, truncated by the cast. For example,
                            // 512000 of 1024000 bytes gives 50.0 and then 50, and the last chunk
                            // gives 100.
                            double progress=(double)totalBytesRead/fileLength*100;
                            int i = (int)progress;
                            publishProgress(i);
                        }
                        // Marked as saved only once the whole asset is written; a copy that
                        // broke off is made again on the next launch.
                        getPreferences(MODE_PRIVATE).edit().putBoolean("defaultItemSaved", true).commit();
                    } catch (Exception e) {
                        // Read or write errors are printed and leave defaultItemSaved false.
                        e.printStackTrace();
                    } finally {
                        // in and out refer to these same streams, so the outer finally closes them
                        // again.
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            } catch (IOException e) {
                // Errors from creating the directory, opening the asset or opening the output file
                // land here, and the flag stays false.
                Log.e("tag", "Failed to copy asset file: " + fileName, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is used; each publishProgress call passes one.
            int value = values[0];
            progressBar.setProgress(value);
            tvLoading.setText("Loading "+value+"%");
        }

        @Override
        protected void onPostExecute(Void result) {
            //command to run after finishing the background task
            if (getPreferences(MODE_PRIVATE).getBoolean("launchedBefore", false) == false) {
                startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
                getPreferences(MODE_PRIVATE).edit().putBoolean("launchedBefore", true).commit();

            } else {

                startActivity(new Intent(SplashActivity.this, MainActivity.class));

            }
            finish();
        }
    }
}
