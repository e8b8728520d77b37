package quamelor.utils.helpers.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Turns mixed filter objects into Filters for FilterSet. A Filter is kept as it is; a
 * java.io.FileFilter or FilenameFilter is adapted to Filter&lt;File&gt;.
 */
public class FilterWrapper {

    /**
     * IllegalArgumentException is thrown for null or any other type.
     */
    public static <FilterType> ArrayList<Filter> wrap(FilterType... filters) {
        ArrayList<Filter> result = new ArrayList<>();
        for (FilterType filter : filters) {
            if (filter instanceof Filter) {
                result.add((Filter) filter);
            } else if (filter instanceof FileFilter) {
                final FileFilter fileFilter = (FileFilter) filter;
                result.add(new Filter<File>() {
                    @Override
                    public boolean accept(File file) {
                        return fileFilter.accept(file);
                    }
                });
            } else if (filter instanceof FilenameFilter) {
                final FilenameFilter filenameFilter = (FilenameFilter) filter;
                result.add(new Filter<File>() {
                    @Override
                    public boolean accept(File file) {
                        return filenameFilter.accept(file.getParentFile(), file.getName());
                    }
                });
            } else {
                throw new IllegalArgumentException("Not a filter: " + filter);
            }
        }
        return result;
    }
}
