/*
 * Records live activities in a concurrent queue and fragments in a plain list, both held in static
 * fields. Callers push a component when it is created and pop it when it goes away. getInstance
 * creates the single instance, and that constructor is what creates both collections.
 */
package app.proxy;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Activity和Fragment堆操作
 */
public class ComponentStack {

    public static ConcurrentLinkedQueue<FragmentActivity> activityStack;
    public static List<Fragment> fragmentStack;
    public static ComponentStack instance;

    public ComponentStack() {
        // The collections are static but are created here, so they stay null until getInstance or
        // this constructor has run. A second construction would replace them.
        activityStack = new ConcurrentLinkedQueue<>();
        fragmentStack = new LinkedList<>();
    }

    public static ComponentStack getInstance() {
        if (instance == null) {
            synchronized (ComponentStack.class) {
                if (instance == null) {
                    instance = new ComponentStack();
                }
            }
        }
        return instance;
    }

    //添加Activity到堆栈
    public void pushActivity(FragmentActivity activity) {
        if (activity != null) {
            // Entries keep insertion order, and the same activity can be added more than once.
            activityStack.add(activity);
        }
    }

    //添加Fragment到堆栈
    public void pushFragment(Fragment fragment) {
        if (fragment != null) {
            fragmentStack.add(fragment);
        }
    }

    //从堆栈移除Activity
    public void popActivity(Activity activity) {
        if (activity != null) {
            // Removes only the first entry equal to the activity, so a duplicate push needs a
            // matching number of pops.
            activityStack.remove(activity);
        }
    }


    //从堆栈移除Fragment
    public void popFragment(Fragment fragment) {
        if (fragment != null) {
            fragmentStack.remove(fragment);
        }
    }

}
