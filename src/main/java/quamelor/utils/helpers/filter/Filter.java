/*
 * A single-method predicate deciding whether a source value is accepted.
 */
package quamelor.utils.helpers.filter;

public interface Filter<Source> {
    boolean accept(Source source);
}
