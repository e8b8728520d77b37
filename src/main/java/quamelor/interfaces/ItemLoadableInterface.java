package quamelor.interfaces;

import java.util.Collection;

/**
 * Assume the view implementing this interface can add objects.
 */
public interface ItemLoadableInterface<T> {
	/**
	 * Add all passed objects to the view.
	 *
	 * @param items Objects to add.
	 */
	void addAll(int direction, Collection<? extends T> items);
	/**
	 * Same operations as LoadableListViewInterface, but each call also carries a direction.
	 */
	void addAllToTop(int direction, Collection<? extends T> items);
	void removeAll(int direction);
}
