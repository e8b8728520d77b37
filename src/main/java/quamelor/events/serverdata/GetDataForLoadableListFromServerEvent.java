/*
 * Plain holder that does not extend BaseEvent, so it keeps its own fragment reference next to a
 * LoadableListViewManager and an isFreshData flag. All three are set by the constructor and stay
 * mutable through setters, with no null checks.
 */
package quamelor.events.serverdata;

import quamelor.fragments.BaseFragment;
import quamelor.managers.LoadableListViewManager;

public class GetDataForLoadableListFromServerEvent {

    private BaseFragment fragment;
    private LoadableListViewManager loadableListViewManager;
    /**
     * Stored as given; nothing in this class reads or interprets it beyond the getter.
     */
    private boolean isFreshData;

    public GetDataForLoadableListFromServerEvent (BaseFragment fragment, LoadableListViewManager loadableListViewManager
            , boolean isFreshData) {
        this.fragment = fragment;
        this.loadableListViewManager = loadableListViewManager;
        this.isFreshData = isFreshData;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public LoadableListViewManager getLoadableListViewManager() {
        return loadableListViewManager;
    }

    public void setLoadableListViewManager(LoadableListViewManager loadableListViewManager) {
        this.loadableListViewManager = loadableListViewManager;
    }

    public boolean isFreshData() {
        return isFreshData;
    }

    public void setFreshData(boolean isFreshData) {
        this.isFreshData = isFreshData;
    }

}
