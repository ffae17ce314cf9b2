// Replacement for Pix's camera picker, which the registry does not serve: an invisible activity that takes photos with
// the system camera (ACTION_IMAGE_CAPTURE into the app's files dir via its FileProvider), one per round until the count
// is reached or the camera is cancelled, and returns their paths under IMAGE_RESULTS.
package com.fxn.pix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class Pix extends Activity {
    public static final String IMAGE_RESULTS = "image_results";

    private Options options;
    private ArrayList<String> paths = new ArrayList<>();
    private File current;

    public static void start(Activity activity, Options options) {
        activity.startActivityForResult(new Intent(activity, Pix.class).putExtra("options", options), options.requestCode);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        options = (Options) getIntent().getSerializableExtra("options");
        if (state == null) {
            capture();
        } else {
            paths = state.getStringArrayList(IMAGE_RESULTS);
            current = (File) state.getSerializable("current");
        }
    }

    private void capture() {
        File dir = new File(getFilesDir(), "Pix");
        dir.mkdirs();
        current = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", current))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (options.frontfacing) {
            // Extras that common camera apps read to open the front camera.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                    .putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                    .putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && current.length() > 0) paths.add(current.getAbsolutePath());
        if (resultCode == RESULT_OK && paths.size() < options.count) {
            capture();
            return;
        }
        setResult(paths.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putStringArrayListExtra(IMAGE_RESULTS, paths));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putStringArrayList(IMAGE_RESULTS, paths);
        state.putSerializable("current", current);
    }
}
