/*
 * A function that maps a value to another value of the same type.
 */
package quamelor.utils.common;

public interface Modifier<T> {
  T modify(T input);
}
