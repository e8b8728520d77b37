/*
 * Extends MomentInterface with a list manager and a moment adapter, which are set together through
 * setData, plus a call that clears all animations.
 */
package quamelor.interfaces;

import quamelor.managers.LoadableListViewManager;

public interface FeedItemMomentInterface extends MomentInterface {
	MomentAdapterInterface getAdapter();
	LoadableListViewManager getLoadableListViewManager();
	void setData(LoadableListViewManager listViewManagerr, MomentAdapterInterface adapter);
	void clearAllAnimations();
}
