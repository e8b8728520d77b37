package quamelor.utils.helpers;

import android.support.v4.app.FragmentManager;

/**
 * Debugging hook for fragment managers: screens take their manager through wrap, so one place
 * sees which code uses which manager.
 */
public class Debuger {

    /**
     * Returns the given manager itself.
     */
    public static FragmentManager wrap(FragmentManager fragmentManager) {
        return fragmentManager;
    }
}
