/*
 * Callback with one method for text messages and one for completion.
 */
package app.callback;

public interface ResultCallback {
    void onMessage(String message);

    void onComplete();
}
