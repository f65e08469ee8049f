/*
 * Generic callback that delivers one result value.
 */
package app.util.callback;

public interface SingleCallback<D> {
	public void onResult(D data);
}
