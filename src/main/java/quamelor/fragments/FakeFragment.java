/*
 * A FeedFragment that hides its view and skips FeedFragment's view setup.
 */
package quamelor.fragments;

import android.view.View;

public class FakeFragment extends FeedFragment
{
	@Override protected void setViews(View view)
	{
		view.setVisibility(View.INVISIBLE);
	}
}
