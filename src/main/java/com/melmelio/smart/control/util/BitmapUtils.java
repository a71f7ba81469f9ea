/*
 * Keeps picked images as compressed JPEG copies in the app's private files directory and deletes
 * copies nothing references. compress copies the source Uri into a time-named .jpg and decodes it
 * downsampled so its larger side is at most 1440 pixels. It then applies the EXIF orientation,
 * rewrites the same file at JPEG quality 90, and returns its file Uri or null. cleanUp deletes
 * every .jpg whose Uri.fromFile string is not stored in a devices, groups or rooms image column,
 * so stored values must use the same form that compress returns.
 */
package com.melmelio.smart.control.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.melmelio.core.db.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BitmapUtils {
    private static final String JPEG_EXTENSION = ".jpg";

    public static void cleanUp(Context context) {
        ArrayList<String> resourceAndroidAvailableUris = new ArrayList<>();

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());

        // Only these three image columns count as references; any other .jpg in the files
        // directory is deleted below.
        Cursor cursor = databaseHelper.query("devices", new String[] {"image"}, "image IS NOT NULL", null, null);
        while (cursor.moveToNext()) {
            resourceAndroidAvailableUris.add(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        cursor = databaseHelper.query("groups", new String[] {"image"}, "image IS NOT NULL", null, null);
        while (cursor.moveToNext()) {
            resourceAndroidAvailableUris.add(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        cursor = databaseHelper.query("rooms", new String[] {"image"}, "image IS NOT NULL", null, null);
        while (cursor.moveToNext()) {
            resourceAndroidAvailableUris.add(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        databaseHelper.close();

        File[] listFiles = context.getFilesDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(JPEG_EXTENSION);
            }
        });
        if (listFiles != null) {
            for (File file : listFiles) {
                Uri uri = Uri.fromFile(file);
                // Matching is exact string equality against Uri.fromFile output. The result of
                // delete is ignored.
                if (!resourceAndroidAvailableUris.contains(uri.toString())) {
                    file.delete();
                }
            }
        }
    }

    public static Uri compress(Context context, Uri uri) {
        File file = null;

        // The .jpg suffix lets cleanUp's filter see this copy later, including when decoding fails
        // and no Uri is returned.
        File fileInputUri = copy(context, uri, System.currentTimeMillis() + JPEG_EXTENSION);
        if (fileInputUri != null) {
            String path = fileInputUri.getAbsolutePath();

            final int MAX_SIZE = 720;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be picked before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = getInSampleSize(options, MAX_SIZE, MAX_SIZE);
            options.inJustDecodeBounds = false;
            Bitmap bitmapScaled = BitmapFactory.decodeFile(path, options);
            // Null means the copy is not a decodable image. The method then returns null, and the
            // copy stays until cleanUp removes it.
            if (bitmapScaled != null) {
                try {
                    ExifInterface exifInterface  = new ExifInterface(path);

                    // The tag is read from the copy before it is overwritten below. A missing tag
                    // gives 0, which, like any value not handled here, leaves the matrix as
                    // identity so no new bitmap is made.
                    final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0/*unknown*/);
                    Matrix matrix = new Matrix();
                    // 2 mirrors horizontally, 3 rotates 180, 4 rotates 180 then mirrors, 6 rotates
                    // 90 and 8 rotates 270 degrees.
                    if (orientation == 2) {
                        matrix.setScale(-1, 1);
                    } else if (orientation == 4) {
                        matrix.setRotate(180);
                        matrix.postScale(-1, 1);
                    } else if (orientation == 3) {
                        matrix.setRotate(180);
                    } else if (orientation == 8) {
                        matrix.setRotate(270);
                    } else if (orientation == 6) {
                        matrix.setRotate(90);
                    }
                    if (!matrix.isIdentity()) {
                        bitmapScaled = Bitmap.createBitmap(bitmapScaled, 0, 0, bitmapScaled.getWidth(), bitmapScaled.getHeight(), matrix, true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Write compressed image into the file
                    final OutputStream outputStream = new FileOutputStream(fileInputUri);
                    bitmapScaled.compress(Bitmap.CompressFormat.JPEG, /*q*/90, outputStream);
                    outputStream.close();
                    // This is set only after a successful write, so any write failure makes the
                    // method return null.
                    file = fileInputUri;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (file != null) {
            uri = Uri.fromFile(file);
        } else {
            uri = null;
        }

        return uri;
    }

    /**
     * Streams the Uri's content into a private file of the given name and returns that file. It
     * returns null when the resolver gives no stream or any read or write fails.
     */
    private static File copy(Context context, Uri uriInput, String filename) {
        File fileOutput;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uriInput);
            if (inputStream != null) {
                try {
                    OutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    try {
                        byte[] b = new byte[1024];
                        for (int bytes; (bytes = inputStream.read(b)) > 0; ) {
                            outputStream.write(b, 0, bytes);
                        }
                    } finally {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    // A partial file is removed before the exception reaches the outer catch,
                    // which turns it into a null result.
                    context.deleteFile(filename);
                    throw e;
                } finally {
                    inputStream.close();
                }
                fileOutput = context.getFileStreamPath(filename);
            } else {
                fileOutput = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            fileOutput = null;
        }
        return fileOutput;
    }

    /**
     * Doubles the sample size until the decoded larger side is at most twice the requested side.
     * For example, a 4000x3000 image with 720 requested gives 4000, then 2000, then 1000, so the
     * result is 4.
     */
    private static int getInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Largest side of the raw image against the largest requested side
        int inSampleSize = options.inSampleSize;
        int size = Math.max(options.outWidth, options.outHeight);
        int reqSize = Math.max(reqWidth, reqHeight);

        int half = 2;
        // This relies on options.inSampleSize starting at 1, as compress sets it; a 0 would divide
        // by zero. If the bounds decode fails, outWidth and outHeight stay -1, so the loop never
        // runs and 1 is returned.
        while (size / inSampleSize > reqSize * 2) {
            inSampleSize *= half;
        }

        return inSampleSize;
    }
}
