package quamelor.utils.helpers.filter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combines filters. With checkAll, every filter must accept; otherwise one accepting filter is
 * enough.
 */
public class FilterSet<CheckingArgType> implements Filter<CheckingArgType> {
    private boolean checkAll;
    private ArrayList<Filter> filterSet;

    public FilterSet() {
        checkAll = false;
        filterSet = new ArrayList<Filter>();
    }

    public <FilterType> FilterSet(boolean checkAll, FilterType... filterArr) {
        this.checkAll = checkAll;
        if (filterArr != null) {
            filterSet = new ArrayList<Filter>();
            filterSet.addAll(FilterWrapper.wrap(filterArr));
        }
        else {
            filterSet = null;
        }
    }

    public <FilterType> FilterSet(FilterType... filterArr) {
        this(false, filterArr);
    }

    @Override
    public boolean accept(CheckingArgType arg) {
        boolean result = false;

        // A null argument is always rejected. A null filter list accepts everything, and it only
        // arises from an explicit null array. An empty list rejects everything, including one from
        // the no-arg constructor or from empty varargs.
        if (arg != null) {
            if (this.filterSet == null) {
                result = true;
            } else if (this.filterSet.size() == 0) {
                result = false;
            } else if (this.checkAll) {
                // this filter contains all type of filters to check on
                // if one of them returns false, desired file is not accepted

                result = true;
                for (Filter<CheckingArgType> filter : filterSet) {
                    if (!filter.accept(arg)) {
                        result = false;
                        break;
                    }
                }
            } else {
                // if one of filters allows to take object
                // it should returns true. if all filters deny it, returns false

                for (Filter<CheckingArgType> filter : filterSet) {
                    if (filter.accept(arg)) {
                        result = true;
                        break;
                    }
                }
            }
       }

       return  result;
    }
}
