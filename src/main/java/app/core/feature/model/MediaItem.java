package app.core.feature.model;

/**
 * One page of the viewer: a single media URL (or the text) of a saved record.
 */
public class MediaItem {

    private Long id;
    private String url;
    /**
     * The social app the record came from.
     */
    private int from;
    /**
     * 1 image, 2 video, 3 H5 page, 4 text.
     */
    private int type;
    /**
     * The constructor never sets this, so every item built here reports false from isAd.
     */
    private boolean ad;

    /**
     * type uses the record codes, 1 to 4.
     */
    public MediaItem(Long id, String url, int from, int type) {
        this.id = id;
        this.url = url;
        this.from = from;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    public int getFrom() {
        return from;
    }

    public boolean isAd() {
        return ad;
    }
}
