/*
 * Stand-in for the Pix picker (com.fxn.pix), which no registry here serves: the phone's camera and gallery
 * are not rebuilt. It returns, under IMAGE_RESULTS, the newest image in the options' path on external
 * storage, up to the options' count, or cancels when there is none.
 */
package com.fxn.pix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Pix extends Activity {

    public static final String IMAGE_RESULTS = "image_results";
    private static final String OPTIONS = "options";

    public static void start(Activity context, Options options) {
        context.startActivityForResult(new Intent(context, Pix.class).putExtra(OPTIONS, options), options.requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Options options = (Options) getIntent().getSerializableExtra(OPTIONS);
        File[] files = new File(Environment.getExternalStorageDirectory(), options.path).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            ArrayList<String> results = new ArrayList<>();
            for (int i = 0; i < Math.min(options.count, files.length); i++) {
                results.add(files[i].getAbsolutePath());
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(IMAGE_RESULTS, results));
        }
        finish();
    }
}
