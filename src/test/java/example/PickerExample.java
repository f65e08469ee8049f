/*
 * Runs the image picker fragment inside a bare host activity against a gallery provider holding
 * two JPEG files. It ticks the first photo, opens it in the preview activity, confirms there and
 * prints the host's result. Robolectric records started activities without launching them, so the
 * preview is built by hand from the intent the host started for a result, and its result is fed
 * back with receiveResult. The output is printed, not asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.photo.picker.GalleryProvider;
import app.photo.picker.ImagePickerFragment;

import com.fbtake.downloader.R;
import com.mt.framework.view.activity.image.ImageViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Hosts the image picker in an activity over two photos in MediaStore, picks one and prints what
 * the picker returns: mvn -q test -Dtest=PickerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PickerExample {

    /** The host: shows the picker made from the intent's extras. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle state) {
            // commitNow adds the fragment synchronously, so its views exist once the activity has
            // been set up.
            super.onCreate(state);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ImagePickerFragment.newInstance(getIntent().getExtras())).commitNow();
        }
    }

    @Test
    public void pickOnePhoto() throws Exception {
        // Registers GalleryProvider under the "media" authority, which MediaStore URIs use, so the
        // inserts below go to it.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (String name : new String[]{"one.jpg", "two.jpg"}) {
            File file = new File(camera, name);
            try (OutputStream out = new FileOutputStream(file)) {
                // A 64 by 64 bitmap compressed to JPEG gives each row a decodable file at the path
                // stored in DATA.
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        Bundle args = new Bundle();
        args.putInt("max_add_image_size", 3);
        // The args reach the fragment through the intent extras that Host passes on.
        Host host = Robolectric.buildActivity(Host.class, new Intent().putExtras(args)).setup().visible().get();
        idle();
        RecyclerView grid = host.findViewById(R.id.recycler_view);
        System.out.println("grid cells (camera + photos): " + grid.getAdapter().getItemCount());

        // tick the first photo, open it in the preview and tap "done" there
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check_layout).performClick();
        idle();
        // Clicking the item itself, rather than its check layout, opens the preview for a result;
        // position 1 is the photo just ticked.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The preview is built from the intent that the host's request recorded.
        Activity preview = Robolectric.buildActivity(ImageViewActivity.class, request.intent).setup().visible().get();
        idle();
        preview.findViewById(R.id.tv_done).performClick();
        // Delivers the preview's result code and intent to the host as the answer to that request.
        shadowOf(host).receiveResult(request.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        idle();

        // Prints RESULT_OK by name and any other code as a number.
        System.out.println("result code: " + (shadowOf(host).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : shadowOf(host).getResultCode()));
        System.out.println("image_list: " + shadowOf(host).getResultIntent().getStringArrayListExtra("image_list"));
    }

    private static void idle() {
        // Moves the main looper 200 ms ahead, running everything that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
