package quamelor.camera;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Filters as a device runs them: performFiltering on Android's filter thread and the results
 * published on the main thread afterwards (Robolectric's ShadowFilter does both at once, inline).
 */
@Implements(Filter.class)
public class DeviceFilter {

    @RealObject
    private Filter filter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(FilterReflector.class, filter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
