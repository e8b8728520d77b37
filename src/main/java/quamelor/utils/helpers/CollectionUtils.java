/*
 * Small helpers for collections: a subset check for strings and a varargs-to-list wrapper.
 */
package quamelor.utils.helpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

  /**
   * An empty subset is always a subset and returns true. The check is membership only, so
   * duplicates in the subset are not counted.
   */
  public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
    for (String string : subset) {
      if (!superset.contains(string)) {
        return false;
      }
    }
    return true;
  }

  public static <T> List<T> toList(T... arr) {
    // Arrays.asList gives a fixed-size list backed by the array; a null array gives null.
    return arr == null ? null : Arrays.asList(arr);
  }
}
