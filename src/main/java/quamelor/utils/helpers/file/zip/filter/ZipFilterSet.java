/*
 * Combines ZipEntryFilters through FilterSet. With checkAll, every filter must accept; otherwise
 * one is enough. The no-argument form accepts nothing.
 */
package quamelor.utils.helpers.file.zip.filter;

import java.util.zip.ZipEntry;

import quamelor.utils.helpers.filter.FilterSet;

public class ZipFilterSet extends FilterSet<ZipEntry> implements ZipEntryFilter {
    public ZipFilterSet() {
        super();
    }

    public ZipFilterSet(ZipEntryFilter... filterArr) {
        super(filterArr);
    }

    public ZipFilterSet(boolean checkAll, ZipEntryFilter... filterArr) {
        super(checkAll, filterArr);
    }
}
