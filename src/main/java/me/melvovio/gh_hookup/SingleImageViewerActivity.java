/*
 * Shows one image from a URL passed in the launching Intent, with an optional toolbar title.
 * onCreate binds the views, installs the toolbar as the action bar, then reads the Intent. A
 * missing Intent or an empty URL closes the screen before anything loads. Otherwise the
 * BigImageView loads the image, and its loader callback drives the progress bar from a spinner to
 * a determinate bar. The bar is hidden on success or failure, and a failure also shows the error
 * in a Toast. The toolbar's home button acts as back.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.view.BigImageView;

import java.io.File;
import java.util.Objects;

public class SingleImageViewerActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.image_target)
    BigImageView bigImageView;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    /**
     * Set in setupContext; the failure Toast inside the loader callback uses it.
     */
    private Context context;

    private String contentTitle;
    private String contentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image_viewer);
        // Fills the @BindView fields, so it must follow setContentView and come before
        // setupToolbar, which reads toolbar.
        ButterKnife.bind(this);
        setupContext();
        setupToolbar();
        // Runs last because it needs the action bar installed by setupToolbar and the bound image
        // view.
        parseIntent(getIntent());
    }

    private void setupContext() {
        context = this;
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    private void parseIntent(Intent intent) {

        if (intent == null) {
            finish();
            return;
        }

        // Each extra is read only when present, so a missing one leaves its field null.
        if (intent.hasExtra("SOUL_DATA_TYPE_TITLE")) {
            contentTitle = intent.getStringExtra("SOUL_DATA_TYPE_TITLE");
        }

        if (intent.hasExtra("SOUL_DATA_TYPE_URL")) {
            contentUrl = intent.getStringExtra("SOUL_DATA_TYPE_URL");
        }

        // isEmpty covers both a null URL (extra absent) and an empty string; either closes the
        // screen without loading.
        if (TextUtils.isEmpty(contentUrl)) {
            finish();
            return;
        }

        if (!TextUtils.isEmpty(contentTitle)) {
            // requireNonNull throws if there is no support action bar; setupToolbar installs one
            // before this runs.
            Objects.requireNonNull(getSupportActionBar()).setTitle(contentTitle);
        }

        loadImage();
    }

    private void loadImage() {
        bigImageView.setImageLoaderCallback(new ImageLoader.Callback() {
            @Override public void onStart() {
                // Each load starts as an indeterminate spinner at 0; the first onProgress switches
                // it to a determinate bar at the reported value.
                progressBar.setProgress(0);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override public void onProgress(int progress) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            }

            @Override public void onFinish() {

            }

            @Override public void onSuccess(File image) {
                progressBar.setVisibility(View.GONE);
            }

            @Override public void onFail(Exception error) {
                // Shows the exception's toString; with tap-to-retry enabled below, the user can
                // tap the view to load again.
                Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override public void onCacheHit(int imageType, File image) {

            }

            @Override public void onCacheMiss(int imageType, File image) {

            }
        });
        bigImageView.setTapToRetry(true);
        // The URL string is handed over as a Uri, which starts the load and the callbacks above.
        bigImageView.showImage(Uri.parse(contentUrl));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up button behaves like the back key; every other item gets the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
