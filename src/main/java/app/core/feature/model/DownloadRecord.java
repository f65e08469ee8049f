package app.core.feature.model;

/**
 * A downloaded post: stored by greenDAO (InsBeanDao) and passed as JSON through Gson.
 */
public class DownloadRecord {

    /**
     * Row id; null until the record is inserted.
     */
    private Long id;
    /**
     * The post link the record was downloaded from.
     */
    private String url;
    /**
     * Media of the post joined by "BreakChar": remote URLs, local paths after download.
     */
    private String urls;
    /**
     * 1 image, 2 video, 3 H5 page, 4 text only.
     */
    private int type;
    /**
     * Id of the SocialApp the post comes from.
     */
    private int appId;
    private String userId;
    /**
     * Account name shown for the post.
     */
    private String userName;
    /**
     * Avatar URL, or the resource id of a sample account as a string.
     */
    private String avatar;
    /**
     * Caption of the post; may contain HTML.
     */
    private String content;
    private String label;
    private long time;
    /**
     * Page to save for an H5 post.
     */
    private String h5Url;
    /**
     * Parser output, not stored.
     */
    private String videoUrl;
    /**
     * Parser output, not stored.
     */
    private String imageUrl;
    /**
     * Cover image, tried before the first of urls.
     */
    private String path;

    /**
     * Leaves id null, the not-inserted state. type stays 0, which matches none of the listed
     * kinds.
     */
    public DownloadRecord() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrls() {
        return urls;
    }

    /**
     * Keep the "BreakChar" joining when rebuilding this string: remote URLs before download, local
     * paths after.
     */
    public void setUrls(String urls) {
        this.urls = urls;
    }

    public int getType() {
        return type;
    }

    /**
     * Only 1 to 4 are defined; any other value, including the default 0, is none of the kinds.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Holds either a URL or a resource id as a string, so readers must tell the two apart.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    /**
     * Stored as given, HTML included.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getH5Url() {
        return h5Url;
    }

    public void setH5Url(String h5Url) {
        this.h5Url = h5Url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Parser output only: lost when the record is read back from the database, though Gson still
     * carries it in the JSON.
     */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Same as videoUrl: not stored, but kept in the JSON.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
