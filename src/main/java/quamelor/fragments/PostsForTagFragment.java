/*
 * Shows a feed of posts for one tag by overriding FeedFragment hooks. The tag read from the
 * arguments in onCreate becomes both the screen title and the input of the TagPostsFeedFactory
 * request factory. Header data is created once and reused, and post deletion events reload the
 * feed.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import quamelor.Constants;
import quamelor.R;
import quamelor.events.ui.UpdateDeletionPostUIEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.FeedHeaderData;
import quamelor.models.RecycleViewHeaderData;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.factory.TagPostsFeedFactory;
import quamelor.utils.helpers.PaginationLoader;

public class PostsForTagFragment extends FeedFragment {
	private String tag;
	private FeedHeaderData recycleViewHeaderData;

	@Override
	public void onResume() {
		super.onResume();
		AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u043f\u043e\u0441\u0442\u043e\u0432 \u043f\u043e \u0445\u0435\u0448\u0442\u0435\u0433\u0430\u043c");
	}

	public static Fragment newInstance(String tag) {
		Bundle arguments = new Bundle();
		// Stored under the key "tag", which onCreate reads back.
		arguments.putString("tag", tag);
		return newInstance(arguments);
	}

	public static Fragment newInstance(Bundle arguments) {
		PostsForTagFragment postsForTagFragment = new PostsForTagFragment();
		if (arguments != null) {
			// Copies the mappings, so later changes to the caller's bundle do not reach the
			// fragment.
			postsForTagFragment.setArguments(new Bundle(arguments));
		}
		return postsForTagFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate so the title and the request factory can use it.
		tag = getArguments().getString("tag");
		// Turns off the inherited FeedFragment horizontal-uploading flag for this screen.
		isHorizontalUploadingEnabled = false;
	}

	@Override
	protected int getViewId() {
		return R.layout.fragment_posts_for_tag;
	}

	@Override
	public int getActionBarType(){
		return Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT;
	}

	@Override
	public String getActivityTitle() {
		// The screen title is the tag itself.
		return tag;
	}

	@Override
	public boolean isTopTabsNeeded() {
		return false;
	}

	@Override
	public void onEventMainThread(UpdateDeletionPostUIEvent updateDeletionPostUIEvent) {
		// Any post deletion reloads the feed from its first page.
		mPaginationLoader.refresh();
	}

	@Override
	RecycleViewHeaderData getRecycleViewHeaderData() {
		// Created on first request; later calls return the same instance.
		if (recycleViewHeaderData == null) {
			recycleViewHeaderData = new FeedHeaderData(getBaseActivity(), false);
		}
        return recycleViewHeaderData;
    }

	@NonNull
	@Override
	protected PaginationLoader.PaginationRequestFactory<Tuple> getFactory() {
		// Each call builds a new factory bound to the current tag.
		return new TagPostsFeedFactory(tag);
	}

	@Override
	public boolean isCheckPostsChanged() {
		// Opts this feed in to FeedFragment's check for changed posts.
		return true;
	}
}
