package quamelor.views;

import android.support.design.widget.TabLayout;

/**
 * Tab listener that reports every click on a tab through onTabClicked, whether the tab was newly
 * selected or was already selected.
 */
public abstract class TabLayoutListener implements TabLayout.OnTabSelectedListener {

    public abstract void onTabClicked(TabLayout.Tab tab);

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        onTabClicked(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabClicked(tab);
    }
}
