/*
 * Reads images and videos from the shared media store and turns them into ImageItem lists,
 * dropping rows whose file is missing or empty. scanBuckets first fills the thumbnails map from
 * the thumbnail table. It then walks the images newest first and groups them by bucket id into
 * buckets, so the order of buckets follows each bucket's newest image. getBuckets runs that scan
 * once and reuses the result until forceScan is passed, with loaded tracking whether a scan has
 * run. getImages and getVideos query the store again, filter by a path substring, and take
 * thumbnail paths from whatever the last scan cached.
 */
package image.picker.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Log;

import app.media.MediaType;
import image.picker.model.ImageBucket;
import image.picker.model.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaRepository {
    /**
     * Shared instance created by getInstance with the first context passed; later calls return it
     * without using their own context.
     */
    public static MediaRepository instance;

    public Context context;
    public boolean loaded = false;

    /**
     * Keyed by bucket id. LinkedHashMap keeps first-seen order, so getBuckets lists buckets in the
     * order of their newest image.
     */
    public final LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<>();
    /**
     * Maps a media id, written as a decimal string, to the path of its thumbnail file.
     */
    public final HashMap<String, String> thumbnails = new HashMap<>();

    public MediaRepository() {}

    public static MediaRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaRepository.class) {
                instance = new MediaRepository(context);
            }
        }
        return instance;
    }

    public MediaRepository(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the lowercased path maps to a MediaType whose category equals any expected
     * value. An empty path, an unknown extension or an empty set of expected values gives false.
     */
    public static boolean isOfType(String path, int... expected) {
        if (TextUtils.isEmpty(path)) return false;

        MediaType type = MediaType.fromExtension(path.toLowerCase());

        for (int e : expected) {
            if (type != null && type.getCategory() == e) {
                return true;
            }
        }

        return false;
    }


    public final void scanBuckets() {

        Cursor cursor = null;
        try {
            long start = System.currentTimeMillis();

            // Thumbnails must be cached before the walk so that each item's thumbnail lookup below
            // can find its entry.
            loadThumbnails();

            String[] projection = new String[]{MediaColumns._ID, Images.ImageColumns.BUCKET_ID, Images.ImageColumns.DATA, Images.Media.BUCKET_DISPLAY_NAME};

            // Rows are sorted by DATE_TAKEN descending, so each bucket's list, and the order of
            // the buckets, starts from the newest image.
            cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, Images.Media.DATE_TAKEN + " DESC ");

            if (cursor.moveToFirst()) {
                //imageid
                int photoIndex = cursor.getColumnIndexOrThrow(MediaColumns._ID);
                //DATA = SD 卡上媒体文件的绝对路径
                int photoPathIndex = cursor.getColumnIndexOrThrow(Images.ImageColumns.DATA);
                int photoNameIndex = cursor.getColumnIndexOrThrow(Images.Media.BUCKET_DISPLAY_NAME);
                //BUCKET_ID = The ID of the bucket 包含该图片的存储区域 的 ID 。
                int bucketIdIndex = cursor.getColumnIndexOrThrow(Images.ImageColumns.BUCKET_ID);

                do {

                    String _id = cursor.getString(photoIndex);
                    String path = cursor.getString(photoPathIndex);
                    //判断状态
                    File file = new File(path);
                    // A row is skipped when its file is gone, empty or not of category 1 by
                    // extension; skipped rows add nothing to counts or positions.
                    if (!file.exists() || file.length() <= 0 || !isOfType(path, 1)) {
                        continue;
                    }
                    String name = cursor.getString(photoNameIndex);
                    String bucketId = cursor.getString(bucketIdIndex);

                    ImageBucket bucket = buckets.get(bucketId);
                    // The first kept image of a bucket creates the bucket and supplies its display
                    // name.
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        buckets.put(bucketId, bucket);
                        bucket.imageList = new ArrayList<>();
                        bucket.bucketName = name;
                    }

                    bucket.count++;

                    ImageItem item = new ImageItem();
                    item.bucketName = name;
                    item.imageId = _id;
                    item.sourcePath = path;
                    item.thumbnailPath = thumbnails.get(_id);
                    // position is the item's index within its own bucket, so the third kept image
                    // of a bucket gets 2.
                    item.position = bucket.imageList.size();

                    bucket.imageList.add(item);

                } while (cursor.moveToNext());
            }

            // This is set even when the query returned no rows, so an empty library is not scanned
            // again unless forced.
            loaded = true;

            long end = System.currentTimeMillis();
            Log.d(MediaRepository.class.getName(), "use time: " + (end - start) + " ms");
        } finally {
            // The cursor is closed in finally so that an exception during the walk still releases
            // it.
            if (cursor != null) cursor.close();
        }

    }

    /********************
     * API
     ********************/

    public List<ImageBucket> getBuckets(boolean forceScan) {
        // Both caches are cleared only before a scan, so getBuckets(false) after a load returns the
        // buckets of that load.
        if (forceScan || (!forceScan && !loaded)) {
            buckets.clear();
            thumbnails.clear();
            scanBuckets();
        }

        // The returned list is new, but the ImageBucket objects in it are the cached ones, so
        // changes made to them last across calls.
        List<ImageBucket> list = new ArrayList<>();
        for (Map.Entry<String, ImageBucket> entry : buckets.entrySet()) {
            list.add(entry.getValue());
        }

        return list;
    }


    /**
     * Queries the media store directly and leaves buckets untouched; the resolver comes from the
     * context argument, not the stored one.
     */
    public List<ImageItem> getImages(final Context activity, String bucketPath) {
        List<ImageItem> list = new ArrayList<>();
        Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = activity.getContentResolver();

        int pos = 0;

        // Positions count only rows that pass the filters.
        Cursor mCursor = cr.query(uri, new String[]{MediaColumns._ID, MediaColumns.DATA}, null, null, MediaStore.MediaColumns.DATE_TAKEN + " DESC ");
        if (mCursor != null && mCursor.getCount() > 0) {

            while (mCursor.moveToNext()) {
                int columnIndex = mCursor.getColumnIndexOrThrow(MediaColumns.DATA);
                String fullPath = mCursor.getString(columnIndex);

                File file = new File(fullPath);
                if (!file.exists() || file.length() <= 0) {
                    continue;
                }

                // An empty bucketPath keeps every row; otherwise any path containing it matches,
                // so "/DCIM" keeps "/sdcard/DCIM/a.jpg".
                boolean pathFilter = TextUtils.isEmpty(bucketPath) || fullPath.contains(bucketPath);


                if (!pathFilter) {
                    continue;
                }

                ImageItem item = new ImageItem();
                item.sourcePath = fullPath;
                String _id = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaColumns._ID));
                item.imageId = _id;
                item.thumbnailPath = thumbnails.get(_id);
                item.position = pos;

                list.add(item);
                pos++;
            }
        }
        if (mCursor != null) mCursor.close();
        return list;
    }

    /**
     * Follows the same flow as getImages, but over the video table.
     */
    public List<ImageItem> getVideos(final Context activity, String bucketPath) {
        List<ImageItem> list = new ArrayList<>();
        Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = activity.getContentResolver();


        int pos = 0;

        Cursor mCursor = cr.query(uri, new String[]{Video.Media._ID, Video.Media.DATA}, null, null, MediaStore.MediaColumns.DATE_TAKEN + " DESC ");
        if (mCursor != null && mCursor.getCount() > 0) {
            while (mCursor.moveToNext()) {



                //获取文件file地址
                int dataColumn = mCursor.getColumnIndexOrThrow( Video.Media.DATA);
                String fullPath = mCursor.getString(dataColumn);
                //文件存在判断标准
                File file = new File(fullPath);
                if (!file.exists() || file.length() <= 0) {
                    continue;
                }
                //判断文件是否为形参PATH
                boolean pathFilter = TextUtils.isEmpty(bucketPath) || fullPath.contains(bucketPath);

                if (!pathFilter) {
                    continue;
                }

                ImageItem item = new ImageItem();
                item.sourcePath = fullPath;
                String _id = mCursor.getString(mCursor.getColumnIndexOrThrow(Video.Media._ID));
                item.thumbnailPath = thumbnails.get(_id);
                item.position = pos;

                list.add(item);
                pos++;
            }
        }
        if (mCursor != null) mCursor.close();
        return list;
    }


    public final void loadThumbnails() {
        Cursor cursor = null;
        try {
            String[] projection = {Images.Thumbnails.IMAGE_ID, Images.Thumbnails.DATA};
            cursor = context.getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
            cacheThumbnails(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Expects a cursor with IMAGE_ID and DATA columns, as loadThumbnails requests, and reads the
     * ids as ints.
     */
    public final void cacheThumbnails(Cursor cursor) {
        if (cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(Images.Thumbnails.IMAGE_ID);
            int bitmapColumn = cursor.getColumnIndex(Images.Thumbnails.DATA);
            do {
                int id = cursor.getInt(idColumn);
                String thumbPath = cursor.getString(bitmapColumn);

                File file = new File(thumbPath);
                // Thumbnail files get the same existence, size and category 1 checks as the images
                // in scanBuckets.
                if (!file.exists() || file.length() <= 0 || !isOfType(thumbPath, 1)) {
                    continue;
                }

                // The int id becomes a string key, so 42 becomes "42", matching the string _id
                // that scanBuckets reads.
                thumbnails.put("" + id, thumbPath);

            } while (cursor.moveToNext());
        }
    }

}
