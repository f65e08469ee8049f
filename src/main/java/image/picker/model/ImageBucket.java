/*
 * Holds one media folder found by the scan: its display name, the number of images kept, those
 * images in scan order, and a selection flag.
 */
package image.picker.model;

import java.util.List;

/**
 * 图片文件夹
 */
public class ImageBucket {
    /**
     * 图片的数量
     */
    public int count = 0;
    /**
     * 文件夹名称
     */
    public String bucketName;
    /**
     * 图片集合
     */
    public List<ImageItem> imageList;
    /**
     * 是否被选择
     */
    public boolean selected = false;

    @Override
    public String toString() {
        return "ImageBucket [count=" + count + ", bucketName=" + bucketName + ", imageList=" + imageList + ", selected=" + selected + "]";
    }

}
