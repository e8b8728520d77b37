/*
 * Hosts PostPublicationFragment in a child container, handing on its own arguments and adding
 * status-bar padding to that container.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import quamelor.R;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.helpers.Debuger;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

/**
 * Экран публикации поста в ленте
 */
public class PostPublicationTabFragment extends Fragment {
	/**
	 * Copies the bundle's mappings, which are passed unchanged to the child fragment.
	 */
	public static Fragment newInstance(Bundle bundle) {
		PostPublicationTabFragment fragment = new PostPublicationTabFragment();
		if (bundle != null) {
			fragment.setArguments(new Bundle(bundle));
		}
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticHelper.trackScreen(null);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logs the arguments that will be passed on to the child.
		Tracer.print(Dumper.dump(getArguments()));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_post_publication_tab, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewHelper.addStatusBarPadding(view.findViewById(R.id.tabContainer));

		// replace removes whatever already sits in tabContainer, so running this again still
		// leaves a single publication fragment there.
		Fragment fragment = PostPublicationFragment.newInstance(getArguments());
		Debuger.wrap(getChildFragmentManager())
				.beginTransaction()
				.replace(R.id.tabContainer, fragment)
				.commitAllowingStateLoss();
	}
}
