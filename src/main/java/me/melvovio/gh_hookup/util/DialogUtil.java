/*
 * Builds AlertDialogs for one Context. It keeps a single non-cancelable progress dialog, created
 * on first use and reused after that, and creates a new closable message dialog on each
 * showMessage call. Every progress method goes through showHideProgress, which creates the dialog
 * when progressDialog is null and then shows or dismisses it.
 */
package me.melvovio.gh_hookup.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hari.bounceview.BounceView;

import java.util.Objects;

import me.melvovio.gh_hookup.R;

public class DialogUtil {
    private Context context;
    /**
     * Null until the first showHideProgress call. After that it is reused, so the layout is
     * inflated only once.
     */
    private AlertDialog progressDialog;

    public DialogUtil(Context context) {
        this.context = context;
    }

    public void showProgress(int stringId) {
        showProgress(context.getString(stringId));
    }

    public void showProgress(String title) {
        // This call shows the dialog first, so that progress_text exists to be looked up. The
        // title then replaces the default wait text as parsed HTML. Unlike showProgress(),
        // exceptions here are not caught.
        showHideProgress(false);
        ((TextView) Objects.requireNonNull(progressDialog.findViewById(R.id.progress_text))).setText(Html.fromHtml(title));
    }

    public void showProgress() {
        try {
            showHideProgress(false);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Calling this before any show still creates the dialog, because showHideProgress builds it
     * when it is null, but nothing is displayed.
     */
    public void hideProgress() {
        try {
            showHideProgress(true);
        } catch (Exception e) {
            // Do nothing
        }
    }

    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    private void showHideProgress(boolean hide) {
        if (progressDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
            progressDialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .setCancelable(false)
                    .create();
            // The BounceView animation is attached once, when the dialog is created, not on every
            // show.
            BounceView.addAnimTo(progressDialog);
        }

        if (hide) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } else {
            // The text is reset to the wait string only when going from hidden to showing. If the
            // dialog is already visible, its text stays as it is.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                ((TextView) Objects.requireNonNull(progressDialog.findViewById(R.id.progress_text))).setText(R.string.txt_please_wait);
            }
        }
    }

    public void showMessage(String title, Spanned message) {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_close, null)
                .create();

        BounceView.addAnimTo(alert);
        alert.show();
    }

    public void showMessage(String title, View view) {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_close, null).show();

        BounceView.addAnimTo(alert);
        alert.show();
    }

    /**
     * Looks up the string resource and passes it to the String overload.
     */
    public void showMessage(String title, int message) {
        showMessage(title, context.getString(message));
    }

    public void showMessage(String title, String message) {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_close, null).show();

        BounceView.addAnimTo(alert);
        alert.show();
    }
}
