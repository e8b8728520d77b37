/*
 * Callback that receives the LinearLayoutManager whenever a list's current position changes.
 */
package quamelor.interfaces;

import android.support.v7.widget.LinearLayoutManager;

public interface AppListViewCurrentPositionListenerInterface {
	void currentPositionChanged(LinearLayoutManager lm);
}
