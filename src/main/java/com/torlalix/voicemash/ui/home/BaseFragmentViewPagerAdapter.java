/*
 * Turns a list of page maps into pager fragments: "fragmentKlass" names the class and an optional
 * "args" Bundle is passed to it. createFragment loads the class by name. When a Bundle is present
 * and the class has a public static newInstance that takes a Bundle first, it calls that factory;
 * otherwise it uses the no-argument constructor. Any failure yields a MessageListFragment, so a
 * bad entry shows that page instead of crashing. The page count is the list size, or zero when no
 * list was given, as with the two constructors that take no data.
 */
package com.torlalix.voicemash.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.torlalix.voicemash.ui.message.MessageListFragment;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class BaseFragmentViewPagerAdapter extends FragmentStateAdapter {

    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;
    private ViewPager2 viewPager2;

    public BaseFragmentViewPagerAdapter(androidx.fragment.app.FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }
    public BaseFragmentViewPagerAdapter(Fragment fragment) {
        super(fragment);
    }

    public BaseFragmentViewPagerAdapter(Fragment fragment, List data) {
        super(fragment);
        mData = data;
    }

    /**
     * 找到类中第一个参数为 Bundle 的 newInstance 方法
     */
    private Method findInitWithBundleMethod(Class klass) {
        // getMethods lists only public methods, inherited ones included, in no fixed order, so
        // with several matching overloads the one returned is not predictable.
        if (klass.getMethods().length > 0) {
            for (int index = 0; index < klass.getMethods().length; index++) {
                Method method = klass.getMethods()[index];
                if (method.getName().equals("newInstance") && method.getParameterTypes().length > 0 && method.getParameterTypes()[0].equals(Bundle.class)) {
                    return method;
                }
            }
        }
        return null;
    }

    @Override
    public Fragment createFragment(int position) {
        Map<String, Object> itemData = mData.get(position);
        Fragment fragment = null;
        try {
            String fragmentKlassStr = (String) itemData.get("fragmentKlass");
            Class fragmentKlass = Class.forName(fragmentKlassStr);
            Method fragmentInitMethod;
            if (itemData.get("args") != null && itemData.get("args") instanceof Bundle) {
                if ((fragmentInitMethod = findInitWithBundleMethod(fragmentKlass)) != null) {
                    Bundle args;
                    if ((itemData.get("args") != null) && ((itemData.get("args") instanceof Bundle))) {
                        args = (Bundle) itemData.get("args");
                        // Passing null as the receiver works only for a static method, and
                        // supplying one argument fails for a method that takes more. Either
                        // failure lands in the catch below.
                        fragment = (Fragment) fragmentInitMethod.invoke(null, args);
                    } else {
                        fragment = (Fragment) fragmentKlass.newInstance();
                    }
                } else {
                    // newInstance on the class needs an accessible no-argument constructor;
                    // without one it throws and the fallback page is used.
                    fragment = (Fragment) fragmentKlass.newInstance();
                }
            } else {
                fragment = (Fragment) fragmentKlass.newInstance();
            }
            return fragment;
        } catch (Throwable e) {
            return MessageListFragment.newInstance();
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }
}
