// Stand-in for esafirm ImagePicker's ImagePicker, written from this project's calls.
// It starts ImagePickerActivity, which picks the picture named by the setting rescue.picker.picture.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;

public class ImagePicker {
    static final int REQUEST_CODE = 7201;
    static final String EXTRA_IMAGES = "imagePaths";

    private final Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    /** The stand-in screen has no styled views. */
    public ImagePicker theme(int theme) {
        return this;
    }

    /** The stand-in screen has no camera entry. */
    public ImagePicker showCamera(boolean show) {
        return this;
    }

    /** The stand-in screen always picks exactly one image. */
    public ImagePicker single() {
        return this;
    }

    public void start() {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), REQUEST_CODE);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
    }

    public static Image getFirstImageOrNull(Intent data) {
        ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra(EXTRA_IMAGES);
        return paths == null || paths.isEmpty() ? null : new Image(paths.get(0));
    }
}
