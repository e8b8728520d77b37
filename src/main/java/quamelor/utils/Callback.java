/*
 * Single-method callback that receives one value of type T.
 */
package quamelor.utils;

public interface Callback<T> {
    public void call(T param);
}
