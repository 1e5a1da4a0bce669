/*
 * Stand-in for support-v13's FragmentPagerAdapter, which no registry serves at any version: a
 * PagerAdapter (served, android.support.v4.view) whose pages are android.app.Fragment instances
 * handed out by getItem. Each page is added to the pager once, under a tag made from the pager's
 * id and the position; a page that leaves the pager's window is detached, not removed, and
 * attached again when it comes back. The changes of one update are committed in finishUpdate.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction pending;
    private Fragment primary;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The fragment shown at the given position. */
    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (pending == null) {
            pending = fragmentManager.beginTransaction();
        }
        return pending;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = "pager:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, tag);
        } else {
            transaction().attach(fragment);
        }
        fragment.setMenuVisibility(fragment == primary);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
            }
            primary = (Fragment) object;
            if (primary != null) {
                primary.setMenuVisibility(true);
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (pending != null) {
            pending.commitNowAllowingStateLoss();
            pending = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
