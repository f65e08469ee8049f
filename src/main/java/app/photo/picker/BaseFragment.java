/*
 * Gives fragments a shared base that keeps the inflated root view and a weak reference to the
 * attached Context, and passes finish, result, start-activity and start-service calls on to the
 * host activity. onAttach records the context and pushes the fragment onto the shared
 * ComponentStack, and onDetach pops it, so the stack follows the attach/detach lifecycle.
 * Subclasses must assign mRootView before calling getElementView. The helpers that call
 * getActivity() work only while the fragment is attached.
 */
package app.photo.picker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import app.proxy.ComponentStack;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public View mRootView;

    /**
     * Held weakly so the fragment does not keep the Context reachable. It is set only in onAttach,
     * so it is null before the first attach, and get() can return null once the Context is
     * collected.
     */
    public WeakReference<Context> mContext;

    public final String TAG = getClass().getSimpleName();

    /**
     * Generic so callers can assign the result straight to the expected view type. Throws
     * NullPointerException if mRootView has not been set yet.
     */
    public <V extends View> V getElementView(@IdRes int id) {
        return mRootView.findViewById(id);
    }

    public void finish() {
        getActivity().finish();
    }

    public void setResult(int result) {
        getActivity().setResult(result);
    }

    public void navigate(final String moduleName, final int key) {

    }

    public void navigate(final String moduleName, final int key, Bundle bundle) {

    }

    public void startNewActivity(Class<?> clazz) {
        Intent intent = new Intent(mContext.get(), clazz);
        startNewActivity(intent);
    }

    public void startNewActivityForResult(Class<?> clazz, int requestCode) {
        Intent intent = new Intent(mContext.get(), clazz);
        startActivityForResult(intent, requestCode);
    }

    public void startNewActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * The transition is set right after startActivity so that the host activity plays these enter
     * and exit animations for this launch.
     */
    public void startNewActivity(Intent intent, int enterAnim, int exitAnim) {
        startNewActivity(intent);
        getActivity().overridePendingTransition(enterAnim, exitAnim);
    }

    public void startNewActivity(Intent intent) {
        startActivity(intent);
    }

    public ComponentName startService(Intent service) {
        return getActivity().startService(service);
    }

    public void setResult(int resultCode, Intent data) {
        getActivity().setResult(resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = new WeakReference<Context>(context);
        ComponentStack.getInstance().pushFragment(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ComponentStack.getInstance().popFragment(this);
    }

}
