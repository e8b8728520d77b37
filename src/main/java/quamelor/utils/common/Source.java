/*
 * Supplies a value of type T on demand, taking no input.
 */
package quamelor.utils.common;

public interface Source<T> {
  T get();
}
