package quamelor.utils.helpers;

import android.support.v4.app.FragmentManager;

/**
 * Debugging hook for fragment managers: screens take their manager through wrap, so one place
 * can trace which code uses which manager. Tracing is off unless PRINT_LOG is set.
 */
public class Debuger {

    private static final boolean PRINT_LOG = false;

    /**
     * Returns the given manager itself.
     */
    public static FragmentManager wrap(FragmentManager fragmentManager) {
        if (PRINT_LOG) {
            Tracer.config().depth(2).print(fragmentManager);
        }
        return fragmentManager;
    }
}
