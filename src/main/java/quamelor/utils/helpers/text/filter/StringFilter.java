package quamelor.utils.helpers.text.filter;

import quamelor.utils.helpers.filter.Filter;

/**
 * Filter over text lines, e.g. for FileHelper.readFileStrings: accept returns true for a line to
 * keep.
 */
public interface StringFilter extends Filter<String> {
}
