/*
 * Feeds a ViewPager a list of fragments with titles, added in display order through addFragment.
 * The base FragmentPagerAdapter gets a wrapper FragmentManager that passes the shown calls on to
 * the real manager, with two differences: findFragmentByTag always returns null, and
 * executePendingTransactions swallows exceptions. Because the tag lookup never finds anything, the
 * base adapter treats each page as new and calls getItem, which returns the stored fragment from
 * the page list. Page titles are upper-cased with the default locale unless the three-argument
 * Page constructor is told not to.
 */
package quamelor.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import quamelor.utils.helpers.Log;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The index in this list is the pager position; getItem, getCount and getPageTitle all read
     * it.
     */
    private List<Page> pages = new ArrayList<>();

    public SectionsPagerAdapter(final FragmentManager fm) {
        // Transactions begun through the wrapper still come from the real manager, so page
        // fragments are added to it.
        super(new DummyFragmentManager(fm));
    }

    public void addFragment(final Fragment f, final String title) {
        pages.add(new Page(title, f));
    }

    public void clearPages() {
        pages.clear();
    }

    @Override
    public Fragment getItem(final int position) {
        // Called for each page the pager instantiates, since tag lookup never succeeds. It returns
        // the same stored fragment for a position on every call.
        return pages.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return pages.get(position).getTitle();
    }

    /**
     * Delegates to the wrapped manager; only lookup by tag and pending-transaction execution
     * behave differently.
     */
    private static final class DummyFragmentManager extends FragmentManager {

        private static final String TAG = DummyFragmentManager.class.getSimpleName();

        FragmentManager fm;

        public DummyFragmentManager(final FragmentManager fm) {
            this.fm = fm;
        }

        @Override
        public FragmentTransaction beginTransaction() {
            return fm.beginTransaction();
        }

        @Deprecated
        @Override
        public FragmentTransaction openTransaction() {
            return fm.openTransaction();
        }

        @Override
        public boolean executePendingTransactions() {
            // Any exception from the real manager is logged and reported as false, the same result
            // as when nothing was executed.
            boolean result = false;
            try {
                result = fm.executePendingTransactions();
            } catch (final Exception e) {
                Log.e(TAG, "no pending transactions", e);
            }
            return result;
        }

        @Override
        public Fragment findFragmentById(final int id) {
            return fm.findFragmentById(id);
        }

        // Always null, so the pager takes its fragments from the page list
        @Override
        public Fragment findFragmentByTag(final String tag) {
            return null;
        }

        @Override
        public void popBackStack() {
            fm.popBackStack();
        }

        @Override
        public boolean popBackStackImmediate() {
            return fm.popBackStackImmediate();
        }

        @Override
        public void popBackStack(final String name, final int flags) {
            fm.popBackStack(name, flags);
        }

        @Override
        public boolean popBackStackImmediate(final String name, final int flags) {
            return fm.popBackStackImmediate(name, flags);
        }

        @Override
        public void popBackStack(final int id, final int flags) {
            fm.popBackStack(id, flags);
        }

        @Override
        public boolean popBackStackImmediate(final int id, final int flags) {
            return fm.popBackStackImmediate(id, flags);
        }

        @Override
        public int getBackStackEntryCount() {
            return fm.getBackStackEntryCount();
        }

        @Override
        public BackStackEntry getBackStackEntryAt(final int index) {
            return fm.getBackStackEntryAt(index);
        }

        @Override
        public void addOnBackStackChangedListener(final OnBackStackChangedListener listener) {
            fm.addOnBackStackChangedListener(listener);
        }

        @Override
        public void removeOnBackStackChangedListener(final OnBackStackChangedListener listener) {
            fm.removeOnBackStackChangedListener(listener);
        }

        @Override
        public void putFragment(final Bundle bundle, final String key, final Fragment fragment) {
            fm.putFragment(bundle, key, fragment);
        }

        @Override
        public Fragment getFragment(final Bundle bundle, final String key) {
            return fm.getFragment(bundle, key);
        }

        @Override
        public List<Fragment> getFragments() {
            return fm.getFragments();
        }

        @Override
        public Fragment.SavedState saveFragmentInstanceState(final Fragment f) {
            return fm.saveFragmentInstanceState(f);
        }

        @Override
        public boolean isDestroyed() {
            return fm.isDestroyed();
        }

        @Override
        public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {
            fm.dump(prefix, fd, writer, args);
        }

        @Override
        public void registerFragmentLifecycleCallbacks(final FragmentLifecycleCallbacks cb, final boolean recursive) {
            fm.registerFragmentLifecycleCallbacks(cb, recursive);
        }

        @Override
        public void unregisterFragmentLifecycleCallbacks(final FragmentLifecycleCallbacks cb) {
            fm.unregisterFragmentLifecycleCallbacks(cb);
        }

        @Override
        public Fragment getPrimaryNavigationFragment() {
            return fm.getPrimaryNavigationFragment();
        }

        @Override
        public boolean isStateSaved() {
            return fm.isStateSaved();
        }
    }

    /**
     * Pairs a fragment with its tab title; both are fixed at construction.
     */
    public static class Page {

        private Fragment mFragment;

        private String mTitle;

        public String getTitle() {
            return mTitle;
        }

        public Fragment getFragment() {
            return mFragment;
        }

        public Page(final String title, final Fragment fragment) {
            // Titles are upper-cased by default, so "Posts" becomes "POSTS".
            this(title, true, fragment);
        }

        public Page(final String title, final boolean upper, final Fragment fragment) {
            // Upper-casing uses the device's default locale, so locale-specific case rules follow
            // the current language.
            final Locale l = Locale.getDefault();
            mFragment = fragment;
            mTitle = (upper) ? title.toUpperCase(l) : title;
        }
    }
}
