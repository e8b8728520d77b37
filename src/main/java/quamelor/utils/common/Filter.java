/*
 * A predicate that reports whether a single value passes.
 */
package quamelor.utils.common;

public interface Filter<T> {
  boolean accept(T check);
}
