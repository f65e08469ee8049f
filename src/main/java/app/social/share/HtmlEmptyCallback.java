/*
 * Callback that reports to its implementer whether something was found empty.
 */
package app.social.share;

public interface HtmlEmptyCallback {
    public void isEmptyWithHtml(boolean empty);
}
