/*
 * Marks a Filter over ZipEntry so zip filters share one type.
 */
package quamelor.utils.helpers.file.zip.filter;

import java.util.zip.ZipEntry;

import quamelor.utils.helpers.filter.Filter;

public interface ZipEntryFilter extends Filter<ZipEntry> {
}
