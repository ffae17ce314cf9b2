// Replacement for ImagePicker, which the registry does not serve: opens the platform's own picker (ACTION_GET_CONTENT,
// images and optionally videos, several when multi) and turns the returned Uris into Images with file paths (content
// without a readable file is copied into the app's cache dir by the PickiT replacement).
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;
import com.hbisoft.pickit.PickiT;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    private static final int RC_IMAGE_PICKER = 553;
    // Of the picker last started; getImages has only the result intent.
    private static Context context;
    private static int limit = Integer.MAX_VALUE;

    private final Activity activity;
    private final Fragment fragment;
    private boolean video;
    private boolean multi;
    private int max = Integer.MAX_VALUE;

    private ImagePicker(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity, null);
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(fragment.requireActivity(), fragment);
    }

    public ImagePicker returnMode(ReturnMode mode) {
        return this;
    }

    /** The platform picker has its own folder view, theme and camera entry. */
    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        video = includeVideo;
        return this;
    }

    public ImagePicker single() {
        multi = false;
        return this;
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker limit(int count) {
        max = count;
        return this;
    }

    public void start() {
        context = activity.getApplicationContext();
        limit = multi ? max : 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(video ? "*/*" : "image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
        if (video) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        if (fragment != null) fragment.startActivityForResult(intent, RC_IMAGE_PICKER);
        else activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The picked files, at most the limit; a Uri that cannot be read is left out. */
    public static List<Image> getImages(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<Image> images = new ArrayList<>();
        for (Uri uri : uris.subList(0, Math.min(limit, uris.size()))) {
            try {
                images.add(new Image(PickiT.path(context, uri, null)));
            } catch (Exception ignored) {
            }
        }
        return images;
    }

    public static Image getFirstImageOrNull(Intent data) {
        List<Image> images = getImages(data);
        return images.isEmpty() ? null : images.get(0);
    }
}
