/*
 * Shows a full-screen black dialog with a crop view over an image file read from a local path,
 * optionally starting from a supplied crop rectangle. The static show methods pack the path and
 * rectangle into arguments, onCreate reads them back, and onViewCreated loads the image and wires
 * the Done button. Done reports the crop view's rectangle to the OnCropListener if one was set,
 * and dismisses in every case.
 */
package me.melvovio.gh_hookup.ui.image;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.Objects;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.ui.text.TextEditorDialogFragment;

/**
 * Provides a dialog interface to crop an image given by its local path. The fragment can be
 * optionally provided an existing selection rectangle as a starting point.
 */
public class ImageCropFragment extends DialogFragment {

    private static final String TAG = TextEditorDialogFragment.class.getSimpleName();
    private static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    private static final String EXTRA_RECT = "EXTRA_RECT";

    private Rect sourceRect;
    private String sourceImage;
    private int imageWidth;
    private int imageHeight;
    private OnCropListener onCropListener;

    /**
     * Keeping the path and rectangle in arguments lets them survive fragment recreation, while the
     * crop listener is a plain field and is not kept that way. The rectangle may be null when
     * there is no starting selection.
     */
    public static ImageCropFragment show(@NonNull AppCompatActivity appCompatActivity,
                                         String sourceImagePath, Rect rect) {
        Bundle args = new Bundle();
        args.putString(EXTRA_SOURCE, sourceImagePath);
        args.putParcelable(EXTRA_RECT, rect);
        ImageCropFragment fragment = new ImageCropFragment();
        fragment.setArguments(args);
        fragment.show(appCompatActivity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    public static ImageCropFragment show(@NonNull AppCompatActivity appCompatActivity,
                                         String sourceImagePath) {
        return show(appCompatActivity, sourceImagePath, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // onStart runs after the dialog exists, so its window can be stretched to fill the screen
        // here, with a black background behind the crop view.
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from show; the rectangle key holds null when the path-only overload
        // was used.
        sourceImage = getArguments().getString(EXTRA_SOURCE);
        sourceRect = getArguments().getParcelable(EXTRA_RECT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_crop_image, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Without a path there is nothing to load, so the dialog closes before any view is wired.
        if (sourceImage == null) {
            dismiss();
            return;
        }

        // Get image dimension
        parseImageDimensions();

        CropImageView imageCrop = v.findViewById(R.id.image_crop);
        AppCompatTextView btnDone = v.findViewById(R.id.btn_done);

        float targetRatio = imageWidth > imageHeight ? (float) imageWidth / imageHeight :
                (float) imageHeight / imageWidth;
        if (targetRatio > (int) targetRatio) {
            // The ratio is currently not applied to the crop view
        }

        // The image loads asynchronously from a file URI built from the path.
        imageCrop.setImageUriAsync(Uri.fromFile(new File(sourceImage)));

        // With no starting rectangle the crop view keeps its own default window.
        if (sourceRect != null) {
            imageCrop.setCropRect(sourceRect);
        }

        // Done
        btnDone.setOnClickListener(v1 -> {
            if (onCropListener != null) {
                sourceRect = new Rect();
                imageCrop.getCropWindowRect().round(sourceRect);
                // The listener receives the crop view's getCropRect result; with no listener the
                // tap only closes the dialog.
                onCropListener.onCrop(imageCrop.getCropRect());
            }
            dismiss();
        });
    }

    /**
     * inJustDecodeBounds makes decodeFile read only the image header, filling outWidth and
     * outHeight without allocating pixel memory.
     */
    private void parseImageDimensions() {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(sourceImage, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
    }

    public interface OnCropListener {
        void onCrop(Rect rect);
    }

    public void setOnCropListener(OnCropListener listener) {
        onCropListener = listener;
    }
}
