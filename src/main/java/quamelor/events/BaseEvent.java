/*
 * Base for events that carry the fragment or the activity they came from. Each constructor fills
 * only one of the two fields, so the other getter returns null unless its setter is called later.
 */
package quamelor.events;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import quamelor.activities.BaseActivity;
import quamelor.fragments.BaseFragment;

public class BaseEvent {

    private Fragment baseFragment;
    private FragmentActivity baseActivity;

    public BaseEvent(Fragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    public BaseEvent(FragmentActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public Fragment getBaseFragment() {
        return baseFragment;
    }

    /**
     * Accepts the app's BaseFragment, a narrower type than the Fragment the field and getter use.
     */
    public void setBaseFragment(BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    public FragmentActivity getBaseActivity() {
        return baseActivity;
    }

    public void setBaseActivity(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }
}
