/*
 * Serializable record of one media file passed from the repository to the picker adapter, holding
 * its paths, id, bucket, selection state and upload fields.
 */
package image.picker.model;

import java.io.Serializable;

/**
 * 图片实体对象
 */
public class ImageItem implements Serializable {
    public String imageId;

    public String thumbnailPath;
    /**
     * 图片的路径
     */
    public String sourcePath;
    /**
     * 是否被选中
     */
    public boolean isSelected = false;

    public int position = 0;
    public String bucketName;

    public int isUpload;
    public String uploadId;
    public String upFilePath;

    /**
     * The item's 1-based place in the selection; 0 means unpicked, and the adapter then hides the
     * check badge.
     */
    public int selectOrder = 0;

    @Override
    public String toString() {
        return "ImageItem [imageId=" + imageId + ", thumbnailPath=" + thumbnailPath + ", sourcePath=" + sourcePath + ", " +
                "isUpload=" + isUpload + ", uploadId=" + uploadId + ", upFilePath=" + upFilePath + ", isSelected=" + isSelected
                +
                "]";
    }
}
