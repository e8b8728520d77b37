/*
 * Holds a top view and a bottom overlap view as a pair. Both come from the constructor and can be
 * replaced with setters, and neither is checked for null.
 */
package quamelor.models;

import android.view.View;

public class SquareCameraData {
	private View topOverlapView;
	private View bottomOverlapView;

	public SquareCameraData(View topOverlapView, View bottomOverlapView){
		this.topOverlapView = topOverlapView;
		this.bottomOverlapView = bottomOverlapView;
	}

	public View getTopOverlapView() {
		return topOverlapView;
	}

	public void setTopOverlapView(View topOverlapView) {
		this.topOverlapView = topOverlapView;
	}

	public View getBottomOverlapView() {
		return bottomOverlapView;
	}

	public void setBottomOverlapView(View bottomOverlapView) {
		this.bottomOverlapView = bottomOverlapView;
	}
}
