/*
 * Shows a list dialog offering to take a photo, choose one, or restore the default. It forwards
 * the picked entry to the hosting activity, which must implement ChangePhotoListener. A static
 * helper creates a uniquely named empty JPEG file in a given directory.
 */
package com.melmelio.smart.control;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChangePhotoDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    static final int REQUEST_TAKE_PHOTO = 1;

    public interface ChangePhotoListener {
        void takePhoto();
        void choosePhoto();
        void restoreDefaultPhoto();
    }

    public static ChangePhotoDialogFragment instantiate() {
        ChangePhotoDialogFragment fragment = new ChangePhotoDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_photo);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setItems(R.array.change_photo_entries, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast throws ClassCastException if the host activity does not implement
        // ChangePhotoListener.
        ChangePhotoListener listener = (ChangePhotoListener) getActivity();
        // which is the index into R.array.change_photo_entries, so that array must keep the order
        // take, choose, restore. Any other index does nothing.
        switch (which) {
            case 0: // take photo
                listener.takePhoto();
                break;

            case 1: // choose photo
                listener.choosePhoto();
                break;

            case 2: // restore default photo
                listener.restoreDefaultPhoto();
                break;
        }
    }

    public static File createImageFile(File storageDir) throws IOException {
        // create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Produces a name of the form JPEG_<yyyyMMdd_HHmmss>_<unique part>.jpg inside storageDir,
        // creating the empty file on disk.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
