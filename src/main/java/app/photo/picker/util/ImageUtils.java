package app.photo.picker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.mt.framework.application.FrameworkApplication;

import app.lib.base.util.MediaScanner;
import app.media.MediaType;
import app.util2.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files of the picker: camera target, compression, gallery save and delete.
 */
public class ImageUtils {

    /**
     * Deletes the file at path (never a directory) and its media-store row.
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        // isFile skips directories and missing files, but the media-store row is removed in every
        // case.
        if (file.isFile()) {
            file.delete();
        }
        deleteImage(path);
    }

    /**
     * Removes the media-store row of the image or video at path, so the gallery no longer lists it.
     */
    public static void deleteImage(String path) {
        if (TextUtils.isEmpty(path)) return;
        // Only category 2 goes to the video table; every other extension goes to the images table.
        Uri uri = MediaType.fromExtension(path).getCategory() == 2
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Matches the DATA column, the absolute path, so path must match the indexed path exactly.
        FrameworkApplication.getApplication().getContentResolver()
                .delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    /**
     * Writes src as a JPEG of at most maxKb kilobytes (quality lowered in steps) next to it and
     * returns the new file; with rotate the EXIF orientation of src is applied to the pixels.
     * Returns src when it cannot be decoded or written.
     */
    public static File compressFile(File src, int maxKb, boolean rotate) {
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(src)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return src;
        }
        // decodeStream gives null for a file that is not an image.
        if (bitmap == null) return src;
        if (rotate) {
            int degrees = 0;
            try {
                // A file with no readable EXIF keeps 0 degrees and is not rotated.
                degrees = new ExifInterface(src.getPath()).getRotationDegrees();
            } catch (IOException ignored) {
            }
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // Returns a new rotated copy; for 90 and 270 degrees width and height swap.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        // Quality drops in steps of 10 from 90 to 10, at most 8 retries. For example, maxKb 200
        // allows 204800 bytes. Even at 10 the result can stay above the limit.
        while (bytes.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        // Written next to src with a compress_ prefix; an existing file of that name is
        // overwritten.
        File out = new File(src.getParent(), "compress_" + src.getName());
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bytes.writeTo(fos);
        } catch (IOException e) {
            return src;
        }
        return out;
    }

    /**
     * A new empty file under DCIM/Camera for the camera to write into, or null without external
     * storage.
     */
    public static File createPhotoFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        // Names use the millisecond clock. createNewFile leaves an existing file as it is, and
        // that file is still returned.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Saves the drawable as a JPEG and adds it to the gallery. Runs on a worker thread.
     */
    public static void saveDrawable(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // At least 1x1, because drawables without an intrinsic size report -1, which
            // createBitmap rejects.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        String path = FileUtils.saveBitmap(bitmap);
        // A null path means the save failed, so nothing is scanned.
        if (path != null) {
            MediaScanner.scanFile(path);
        }
    }
}
