/*
 * Pools LoadableListViewManager instances for horizontal lists in one fragment, handing out a free
 * one or creating a new horizontal one that does not load after init. Loading is enabled only if
 * the pool's flag allows it. clear resets every manager but keeps them all in the pool.
 */
package quamelor.managers;

import java.util.ArrayList;

import quamelor.fragments.BaseFragment;

public class HorizLoadableListViewManagerPoll {
    private BaseFragment fragment;
    private boolean isHorizontalUploadingEnabled = true;
    private ArrayList<LoadableListViewManager> poll;

    public HorizLoadableListViewManagerPoll(BaseFragment fragment) {
        this.fragment = fragment;
        poll = new ArrayList<>();
    }

    public HorizLoadableListViewManagerPoll(BaseFragment fragment, boolean isHorizontalUploadingEnabled) {
        this(fragment);
        this.isHorizontalUploadingEnabled = isHorizontalUploadingEnabled;
    }

    /**
     * Returns the first free manager; new ones are added to the pool, which grows but never
     * shrinks.
     */
    public LoadableListViewManager getFreeLoadableListViewManager() {
        for (LoadableListViewManager m: poll) {
            if (m.isFree()) {
                return m;
            }
        }

        LoadableListViewManager m = new LoadableListViewManager(fragment);
        m.setLoadDataEnabled(isHorizontalUploadingEnabled);
        m.setVertical(false);
        m.setLoadDataAfterInit(false);
        poll.add(m);
        return m;
    }

    public void clear() {
        for (LoadableListViewManager m : poll) {
            m.clear();
        }
    }
}
