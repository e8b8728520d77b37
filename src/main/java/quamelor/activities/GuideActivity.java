/*
 * Opens the guide screen as the first fragment, with the bottom tabs hidden.
 */
package quamelor.activities;

import android.os.Bundle;

import quamelor.fragments.GuideFragment;

public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GuideFragment fragment = new GuideFragment();
        openFragment(fragment, true);
    }

    @Override
    public boolean isBottomTabsNeeded() {
        return false;
    }
}
