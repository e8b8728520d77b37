/*
 * Shows a paginated feed of moments for one profile peer, reusing FeedFragment's feed machinery.
 * The peer goes into the arguments bundle in newInstance and is read back in onCreate. From there
 * it drives the analytics screen name, the title and the ProfileMomentsFeedFactory that
 * FeedFragment's pagination loader pulls pages from. A post-deletion event makes that loader
 * refresh.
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
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.factory.ProfileMomentsFeedFactory;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public class ProfileMomentsFragment extends FeedFragment {

	private Peer peer;
	public static final String ARG_USER = "user";
	private FeedHeaderData recycleViewHeaderData;
	
	public static Fragment newInstance(Peer user) {
		// Fails fast on a missing peer, because onResume and getFactory dereference peer without a
		// null check.
		ViewHelper.assertNotNull(user);
		Tracer.print(Json.toJson(user));

		Bundle bundle = new Bundle();
		ViewHelper.putExtra(bundle, ARG_USER, user);
		return newInstance(bundle);
	}

	private static Fragment newInstance(Bundle args) {
		ProfileMomentsFragment fragment = new ProfileMomentsFragment();
		if (args != null) {
			// Copies the bundle, so later puts into the caller's bundle don't reach the fragment's
			// arguments.
			fragment.setArguments(new Bundle(args));
		}
		return fragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		peer = ViewHelper.getExtra(args, ARG_USER, Peer.class);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticHelper.trackScreen(peer.isUser()?"Экран истории пользователя(из профиля)":"Экран истории банды(из профиля)");
	}
	
	@Override
	protected int getViewId() {
		return R.layout.fragment_profile_moments;
	}

	@Override
	public int getActionBarType() {
		return Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT;
	}

	@Override
	public boolean isTopTabsNeeded() {
		return false;
	}


	/**
	 * The factory is built from peer, so this must run after onCreate has restored it from the
	 * arguments.
	 */
	@NonNull
	@Override
	protected PaginationLoader.PaginationRequestFactory<Tuple> getFactory() {
		return new ProfileMomentsFeedFactory(peer);
	}
	
	@Override
	public String getActivityTitle() {
		// Returns null before attach or without a peer, since getString needs an attached context;
		// otherwise the moments string, a space and the nick.
		return (peer == null || !isAdded()) ? null : getString(R.string.moments) + " "+peer.getNick();
	}

	@Override
	public void onEventMainThread(UpdateDeletionPostUIEvent event) {
		// A deleted post makes the loaded pages stale, so the whole feed is reloaded rather than
		// patched.
		mPaginationLoader.refresh();
	}

	@Override
	public boolean isMoments() {
		return true;
	}

	@Override
	RecycleViewHeaderData getRecycleViewHeaderData() {
		// Built once and cached, so repeated calls hand the feed the same header object.
		if (recycleViewHeaderData == null) {
			recycleViewHeaderData = new FeedHeaderData(getBaseActivity(), false);
		}
		return recycleViewHeaderData;
	}

	@Override
	public boolean isCheckPostsChanged() {
		return true;
	}

}
