package lib.permission.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime permission request through the activity:
 * with(activity).runtime().permission(..).onGranted(..).onDenied(..).rationale(..).start().
 * Permissions already granted go straight to onGranted. Otherwise the rationale (if the system
 * says to show one) runs first, then a headless fragment asks the system and reports the result.
 */
public class PermissionRequester {

    public interface Action {
        void onAction(List<String> permissions);
    }

    public interface RequestExecutor {
        void execute();

        void cancel();
    }

    public interface Rationale {
        void showRationale(Context context, List<String> permissions, RequestExecutor executor);
    }

    /**
     * Permissions the user denied with "don't ask again" (the system shows no dialog for them any
     * more).
     */
    private static final Set<String> sAlwaysDenied = new HashSet<>();

    private final Activity mActivity;
    /**
     * Empty by default: start() then asks nothing and calls onGranted with an empty list.
     */
    private String[] mPermissions = new String[0];
    private Action mGranted;
    private Action mDenied;
    private Rationale mRationale;

    private PermissionRequester(Activity activity) {
        mActivity = activity;
    }

    public static PermissionRequester with(Activity activity) {
        return new PermissionRequester(activity);
    }

    public PermissionRequester runtime() {
        return this;
    }

    public PermissionRequester permission(String... permissions) {
        // The array is kept as passed; the fragment asks for all of it, granted ones included.
        mPermissions = permissions;
        return this;
    }

    public PermissionRequester onGranted(Action granted) {
        mGranted = granted;
        return this;
    }

    public PermissionRequester onDenied(Action denied) {
        mDenied = denied;
        return this;
    }

    public PermissionRequester rationale(Rationale rationale) {
        mRationale = rationale;
        return this;
    }

    public void start() {
        List<String> denied = deniedOf(mActivity, mPermissions);
        // All granted: onGranted runs at once and no fragment is added.
        if (denied.isEmpty()) {
            dispatch(denied);
            return;
        }
        boolean showRationale = false;
        for (String permission : denied) {
            // One permission that needs a rationale is enough to show it for all the denied ones.
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
        }
        // Without a Rationale the system is asked directly.
        if (showRationale && mRationale != null) {
            mRationale.showRationale(mActivity, denied, new RequestExecutor() {
                @Override
                public void execute() {
                    request();
                }

                @Override
                public void cancel() {
                    // Checks again, so a permission granted meanwhile is not reported as denied.
                    dispatch(deniedOf(mActivity, mPermissions));
                }
            });
        } else {
            request();
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return deniedOf(context, permissions).isEmpty();
    }

    /**
     * True when one of the permissions is still denied and the system will not ask for it again,
     * so only the app settings can grant it.
     */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> permissions) {
        // Only permissions still denied count, so one granted later in settings no longer matters
        // even though its name stays in the set.
        for (String permission : deniedOf(context, permissions.toArray(new String[0]))) {
            if (sAlwaysDenied.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> deniedOf(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void dispatch(List<String> denied) {
        if (denied.isEmpty()) {
            if (mGranted != null) {
                // onGranted gets every requested permission; onDenied gets only the ones still
                // missing.
                mGranted.onAction(Arrays.asList(mPermissions));
            }
        } else if (mDenied != null) {
            mDenied.onAction(denied);
        }
    }

    private void request() {
        // Works only with a FragmentActivity; another Activity fails the cast.
        // commitAllowingStateLoss lets a request start after the state was saved without throwing;
        // the fragment asks once it is created.
        RequestFragment fragment = new RequestFragment();
        fragment.mRequester = this;
        ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction()
                .add(fragment, RequestFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Headless fragment that asks the system once it is attached and removes itself with the
     * answer.
     */
    public static class RequestFragment extends Fragment {
        static final String TAG = "permission_request";
        private static final int REQUEST_CODE = 1;
        /**
         * Not saved with the fragment, so it is null after the system recreates it.
         */
        PermissionRequester mRequester;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mRequester == null) {
                // Recreated by the system without a request: nothing to ask.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(mRequester.mPermissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // Decided from the current permission state, not from grantResults.
            List<String> denied = deniedOf(requireContext(), mRequester.mPermissions);
            // A denied permission the system no longer wants a rationale for was refused with
            // "don't ask again".
            for (String permission : denied) {
                // An empty answer means the request was interrupted, not refused.
                if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(permission)) {
                    sAlwaysDenied.add(permission);
                }
            }
            // Removed before dispatch, so a callback that starts a new request adds a fresh
            // fragment.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            mRequester.dispatch(denied);
        }
    }
}
