package app.core.feature.model;

/**
 * One account in the frequent-visit grid, folded from the saved records; never stored.
 */
public class VisitItem {

    private int appId;
    private String targetId;
    private String userId;
    private String userName;
    private String iconUrl;
    /**
     * Number of saved posts of this account beyond the first one.
     */
    private int count;

    /**
     * count starts at 0, the value for an account with a single saved post.
     */
    public VisitItem(int appId, String targetId, String userId, String userName, String iconUrl) {
        this.appId = appId;
        this.targetId = targetId;
        this.userId = userId;
        this.userName = userName;
        this.iconUrl = iconUrl;
    }

    public int getAppId() {
        return appId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getCount() {
        return count;
    }

    /**
     * Counts posts beyond the first, so an account with three saved posts has count 2.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
