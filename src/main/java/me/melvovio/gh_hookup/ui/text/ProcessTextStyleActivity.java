/*
 * Handles Android's text-selection processing action. The selected text arrives as an intent
 * extra, getReplacementText wraps it, and setReplacementText returns the result and finishes.
 * Read-only selections come back unchanged. A missing extra, or a device older than Android M,
 * finishes with no result set.
 */
package me.melvovio.gh_hookup.ui.text;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class ProcessTextStyleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        processIntent(getIntent());
    }

    private void processIntent(final Intent intent) {
        if (intent != null && intent.hasExtra(Intent.EXTRA_PROCESS_TEXT)) {
            // The process-text extras exist only from API 23, so older devices finish without
            // reading them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setReplacementText(null);
                return;
            }
            final String originalText = Objects.requireNonNull(getIntent()
                    .getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT))
                    .toString();
            if (getIntent().getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)) {
                // Read-only text is returned unchanged
                setReplacementText(originalText);
            } else {
                setReplacementText(getReplacementText(originalText));
            }
        } else {
            setReplacementText(null);
        }
    }

    protected String getReplacementText(final String input) {
        // Default wrapping turns "hi" into "*hi*"; subclasses override this to choose other
        // markers.
        return String.format("*%s*", input);
    }

    public void setReplacementText(final String replacedText) {
        // Null or empty text skips setResult, so the caller gets the default cancelled result;
        // finish runs in every case.
        if (!TextUtils.isEmpty(replacedText)) {
            final Intent replyIntent = new Intent();
            replyIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, replacedText);
            setResult(RESULT_OK, replyIntent);
        }
        finish();
    }
}
