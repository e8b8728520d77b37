package quamelor.interfaces;

import java.util.Collection;

/**
 * Assume the view implementing this interface can add objects.
 */
public interface LoadableListViewInterface<T> {
	/**
	 * Add all passed objects to the view.
	 *
	 * @param items Objects to add.
	 */
	void addAll(Collection<? extends T> items);
	void addAllToTop(Collection<? extends T> items);
	void removeAll();
}
