/*
 * Callback that delivers a method value plus any number of data values.
 */
package app.util.callback;

public interface VarargsCallback<T,D> {
	public void onResult(T method, D... datas);
}
