/*
 * Shows a paginated, pull-to-refresh list of peers for one of several list kinds, chosen by an
 * enum ordinal in the fragment arguments. The kinds are likes, followers, following, moment
 * viewers, band members, band requests and band invites. The static factories pack the type and
 * ids, or a JSON-serialized room, into a Bundle, and onCreate unpacks them. onViewCreated wires
 * the views, then setAdapter builds the LikedAdapter once and connects a PaginationLoader, whose
 * request factory reads the type, the ids and the live search query. Loader callbacks replace or
 * append adapter rows and toggle a placeholder, while the onEvent handlers refresh the list, patch
 * rows or forward a post to a chat.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.LikedAdapter;
import quamelor.events.MemberRemovedEvent;
import quamelor.events.innerdata.PostSentEvent;
import quamelor.events.ui.UpdateCurrentUserProfileUIEvent;
import quamelor.events.ui.UpdateFollowUIEvent;
import quamelor.events.ui.UpdateRequestListEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Room;
import quamelor.models.apimodels.SignedServerUser;
import quamelor.models.request.factory.UserListFeedFactory;
import quamelor.services.ChatService;
import quamelor.utils.Callback;
import quamelor.utils.common.Source;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;
import quamelor.views.AppListView;
import quamelor.views.SwipeRefreshTopLayout;

public class LikedFragment extends BaseMainScreenFragment {

    private View placeholderContainer;
    TextView screenTitleTextView;
    SearchView searchView;
    private SwipeRefreshTopLayout swipeRefreshLayout;
    private Room band;
    private LikedAdapter adapter;
    private AppListView listView;
    private TextView inviteTV;
    /**
     * Only a default: onCreate always overwrites it from the arguments.
     */
    private Constants.Data.LikedFragmentTypes likedFragmentType = Constants.Data.LikedFragmentTypes.LIKED_TYPE;
    private String userId;
    private String postId;
    private String bandId;
    /**
     * Set when a profile-update event arrives while the fragment is not resumed, so onResume can
     * apply the update later.
     */
    private boolean isUpdateCurrentUserProfiles = false;
    /**
     * Created with the fragment, not the view, so it survives view recreation;
     * initPaginationLoader rebinds it to the new list view each time onViewCreated runs.
     */
    private PaginationLoader<Peer> mPaginationLoader = new PaginationLoader<>();
    /**
     * Written by the search listener and read lazily through the Source given to the request
     * factory; volatile makes the latest text visible to whichever thread builds the request.
     */
    private volatile String query = "";

    /**
     * Only the ordinal is stored, and onCreate maps it back through values(). Both sides must
     * therefore see the same constant order. userId and postId may be null and are stored as
     * given.
     */
    public static Fragment newInstance(Constants.Data.LikedFragmentTypes type, String userId, String postId) {
        final Bundle bundle = new Bundle();
        bundle.putInt("likedFragmentType", type.ordinal());
        bundle.putString("userId", userId);
        bundle.putString("postId", postId);
        Tracer.print(type);
        return newInstance(bundle);
    }

    /**
     * The room travels as a JSON string because the Bundle holds only plain values. Its id is also
     * stored separately for the adapter and the request factory, and band must not be null because
     * getId is called on it.
     */
    public static Fragment newInstance(Constants.Data.LikedFragmentTypes type, Room band) {
        final Bundle bundle = new Bundle();
        bundle.putInt("likedFragmentType", type.ordinal());
        bundle.putString("bandId", band.getId());
        bundle.putString("band", Json.toJson(band));
        Tracer.print(type);
        return newInstance(bundle);
    }

    /**
     * Copies the bundle so that later changes to the caller's Bundle do not reach the arguments.
     * onCreate reads the arguments unconditionally, so a null bundle leaves nothing for it to
     * read.
     */
    public static Fragment newInstance(Bundle bundle) {
        final LikedFragment likedFragment = new LikedFragment();
        if (bundle != null) {
            likedFragment.setArguments(new Bundle(bundle));
        }

        return likedFragment;
    }

    /**
     * Drops the removed member's row in place instead of reloading the whole list.
     */
    public void onEventMainThread(final MemberRemovedEvent reloadMembersEvent) {
        adapter.removeMember(reloadMembersEvent.getMemberId());
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        // A missing key yields 0, which maps to the first enum constant. The string getters return
        // null for keys a factory did not set, for example userId and postId when the fragment is
        // built from a room.
        likedFragmentType = Constants.Data.LikedFragmentTypes.values()[bundle.getInt("likedFragmentType")];
        userId = bundle.getString("userId");
        postId = bundle.getString("postId");
        bandId = bundle.getString("bandId");
        band = Json.fromJson(bundle.getString("band"), Room.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_search;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshTopLayout) view.findViewById(R.id.swipeRefreshLayout);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        screenTitleTextView = (TextView) view.findViewById(R.id.screenTitleTextView);
        listView = (AppListView) view.findViewById(R.id.list);
        placeholderContainer = view.findViewById(R.id.placeholderContainer);

        // The title depends on likedFragmentType, which onCreate has already restored by this
        // point.
        screenTitleTextView.setText(getActivityTitle());

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_main);
        ViewHelper.setToolbar(getActivity(), toolbar);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);

        // Only band member lists show the invite button. It reuses the room decoded in onCreate,
        // which only the room-based factory supplies.
        if (likedFragmentType == Constants.Data.LikedFragmentTypes.BAND_MEMBERS) {
            final View inviteToBandButton = view.findViewById(R.id.inviteToBandButton);
            inviteToBandButton.setVisibility(View.VISIBLE);
            inviteToBandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getBaseActivity().openInviteToBand(band);
                }
            });
        }
        // Only the band invite list is searchable, and there the search field takes the title's
        // place.
        if (likedFragmentType == Constants.Data.LikedFragmentTypes.BAND_INVITE) {
            setupSearchView();
        }

        Tracer.print(adapter == null ? "null" : Dumper.dump(adapter.getList()));
        // When the adapter survives a view recreation, it is reattached without a new network
        // load; see setAdapter.
        setAdapter();
        Tracer.print(adapter == null ? "null" : Dumper.dump(adapter.getList()));
    }

    @Override
    protected void setViews(View view) {

    }

    @Override
    protected void setActions() {
    }

    /**
     * Each keystroke triggers a reload through onQueryTextChange. Returning false on submit leaves
     * the SearchView's default handling, and returning true from onClose keeps the view from
     * collapsing. setIconified(false) opens the field at once.
     */
    private void setupSearchView() {
        screenTitleTextView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                onSearchQueryTextSubmit(newText);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });

        searchView.setQueryHint(App.get().getString(R.string.search));
        searchView.setIconified(false); //open search
    }

    /**
     * The request factory reads query through a Source at request time, so storing it before
     * refresh makes the new text apply. Typing "ab" causes two refreshes, first with "a" and then
     * with "ab".
     */
    public void onSearchQueryTextSubmit(String query) {
        this.query = query;
        mPaginationLoader.refresh();
    }

    /**
     * Handled off the main thread, so the UI steps are posted back through runOnUiThread. Only the
     * instance whose activity is current sends the post, which stops other live instances from
     * sending it again. A fresh unique hash is drawn from shared preferences for each message
     * before ChatService.sendPost is called.
     */
    public void onEventAsync(final PostSentEvent event) {
        if (App.get().isCurrentActivity(getBaseActivity())) {

            final String messageId = SharedPreferencesManager.getNextChatMessageUniqueHash(getBaseActivity());
            ChatService.sendPost(getBaseActivity(), event.getPostId(), event.getUserId(), event.getChatId(), messageId);
            AnalyticHelper.trackEvent("\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");

            ViewHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertHelper.toast(R.string.post_is_sent);
                    getBaseActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * Reloads from the first page, so the request list reflects the change announced by the event.
     */
    public void onEventMainThread(UpdateRequestListEvent event) {
        mPaginationLoader.refresh();
    }

    /**
     * reload is true only when the adapter is built here, so the first view load fetches data.
     * Later view recreations keep the adapter's rows and its postId and bandId.
     */
    private void setAdapter() {
        boolean reload = false;
        if (adapter == null) {
            adapter = new LikedAdapter(getBaseActivity(), likedFragmentType);
            adapter.setPostId(postId);
            adapter.setBandId(bandId);
            reload = true;
        }
        listView.setAdapter(adapter);

        initPaginationLoader(reload);
    }

    /**
     * The refresh callback replaces all rows and re-evaluates the placeholder, while the next-page
     * callback only appends. An empty later page therefore never shows the placeholder.
     */
    private void initPaginationLoader(boolean reload) {
        mPaginationLoader.setList(listView, 20);
        mPaginationLoader.setRequestFactory(new UserListFeedFactory(likedFragmentType, bandId, userId, new Source<String>() {
            @Override
            public String get() {
                return query;

            }
        }));

        mPaginationLoader.setRefreshCallback(new Callback<ArrayList<Peer>>() {
            @Override
            public void call(ArrayList<Peer> data) {
                Tracer.print(Dumper.dump(data));
                setEmptyView(data.isEmpty());
                adapter.setItems(data);
            }
        });


        mPaginationLoader.setNextCallback(new Callback<ArrayList<Peer>>() {
            @Override
            public void call(ArrayList<Peer> data) {
                Tracer.print(Dumper.dump(data));
                adapter.addAll(data);
            }
        });

        if (reload) {
            mPaginationLoader.refresh();
        }

        // setRefreshing(false) runs right after starting the refresh, so the swipe spinner hides
        // at once instead of waiting for the load. Loading progress then comes only from the
        // loader.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPaginationLoader.refresh();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * A network error takes priority over emptiness and makes the placeholder a tap-to-retry area.
     * When the list is empty, only FOLLOWERS_TYPE shows a placeholder; every other type keeps the
     * empty list visible. Each branch sets or clears the placeholder's click listener, so a stale
     * retry handler never stays attached.
     */
    private void setEmptyView(final boolean isEmpty) {
        if (mPaginationLoader.isNetworkError()) {
            placeholderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaginationLoader.refresh();
                }
            });
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            final View networkProblemsView = ViewHelper.setView(placeholderContainer, R.layout.item_no_network_view);
            TextView textView = (TextView) networkProblemsView.findViewById(R.id.networkProblems);
            SmilesHelper.addSmiles(R.string.network_problems_msg, textView);
        } else if (isEmpty) {
            if (likedFragmentType == Constants.Data.LikedFragmentTypes.FOLLOWERS_TYPE) {
                placeholderContainer.setOnClickListener(null);
                placeholderContainer.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                final View emptyView = ViewHelper.setView(placeholderContainer, R.layout.item_followers_empty_view);
                final SignedServerUser currentUser = App.get().getCurrentUser();
                // The text and invite link appear only when the list is the current user's own
                // followers. An empty follower list of another user gets the empty layout without
                // the message.
                if (emptyView != null && currentUser != null && TextUtils.equals(currentUser.getId(), userId)) {
                    emptyView.findViewById(R.id.emptyViewForListViewRL);
                    final TextView emptyTV = (TextView) emptyView.findViewById(R.id.emptyViewForListView);
                    emptyTV.setVisibility(View.VISIBLE);
                    emptyTV.setText(App.get().getString(R.string.followers_empty_view_text));
                    inviteTV = (TextView) emptyView.findViewById(R.id.inviteTV);
                    if (inviteTV != null) {
                        inviteTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both nulls are passed as given to openRecommendationContacts.
                                getBaseActivity().openRecommendationContacts(null, null);
                            }
                        });
                    }
                }
            } else {
                placeholderContainer.setOnClickListener(null);
                placeholderContainer.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                ViewHelper.setView(placeholderContainer, 0);
            }
        } else {
            // With data present the list is shown and the placeholder content is reset with layout
            // 0, as in the non-followers empty branch.
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            ViewHelper.setView(placeholderContainer, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        saveState();
    }

    /**
     * Saves the layout manager's scroll state into the inherited bundleRecyclerViewState under
     * "recycler_state", the key restoreState reads back. Nothing is saved before the adapter and
     * list exist.
     */
    private void saveState() {
        Tracer.print();
        if (adapter != null && listView != null) {
            bundleRecyclerViewState = new Bundle();
            Parcelable listState = listView.getLayoutManager().onSaveInstanceState();
            bundleRecyclerViewState.putParcelable("recycler_state", listState);
        }
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // Restores only when onStop has saved a state and the view still exists; otherwise the
        // list keeps its default position.
        if (bundleRecyclerViewState != null && listView != null) {
            Parcelable listState = bundleRecyclerViewState.getParcelable("recycler_state");
            listView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.NO_ACTION_BAR;
    }

    @Override
    public String getActivityTitle() {
        // Returns null when the fragment is not attached, because getString needs a context. It
        // also returns null for RECOMMENDATIONS_TYPE and SEARCH_TYPE, which have no case here.
        String title = null;
        if (isAdded()) {
            switch (likedFragmentType) {
                case LIKED_TYPE:
                    title = getString(R.string.liked);
                    break;
                case FOLLOWERS_TYPE:
                    title = getString(R.string.followers);
                    break;
                case FOLLOWING_TYPE:
                    title = getString(R.string.following);
                    break;
                case MOMENT_VIEWS_TYPE:
                    title = getString(R.string.visitors_viewed_moment);
                    break;
                case BAND_MEMBERS:
                    title = getString(R.string.members);
                    break;
                case BAND_REQUESTS:
                    title = getString(R.string.requests);
                    break;
                case BAND_INVITE:
                    title = getString(R.string.invite);
                    break;
            }
        }
        return title;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    /**
     * The adapter updates its follow state for the given user in place, with no reload.
     */
    public void onEventMainThread(UpdateFollowUIEvent event) {
        if (adapter != null)
            adapter.updateFollowUI(event.getUserId(), event.isUnFollow());
    }

    public void onEventMainThread(UpdateCurrentUserProfileUIEvent event) {
        updateCurrentUserProfiles();
    }

    /**
     * Deferred while not resumed: the flag records the pending update, and onResume calls this
     * method again to apply it.
     */
    protected void updateCurrentUserProfiles() {
        if (!isResumed()) {
            isUpdateCurrentUserProfiles = true;
        } else {
            isUpdateCurrentUserProfiles = false;
            if (adapter != null) {
                adapter.updateCurrentUserData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a return to this screen is tracked again. It goes through
        // analyticsScreenName, which throws for two types.
        AnalyticHelper.trackScreen(analyticsScreenName());

        if (isUpdateCurrentUserProfiles)
            updateCurrentUserProfiles();
    }

    /**
     * Maps each list type to its analytics label. RECOMMENDATIONS_TYPE and SEARCH_TYPE throw, so
     * this fragment must not be resumed with those types. Any constant without a case returns
     * null.
     */
    public String analyticsScreenName() {
        String screenName = null;
        switch (likedFragmentType) {
            case LIKED_TYPE:
                screenName = "\u042d\u043a\u0440\u0430\u043d \u041f\u043e\u043d\u0440\u0430\u0432\u0438\u043b\u043e\u0441\u044c";
                break;
            case FOLLOWERS_TYPE:
                screenName = "\u042d\u043a\u0440\u0430\u043d \u043f\u043e\u0434\u043f\u0438\u0441\u0447\u0438\u043a\u043e\u0432";
                break;
            case FOLLOWING_TYPE:
                screenName = "\u042d\u043a\u0440\u0430\u043d \u043f\u043e\u0434\u043f\u0438\u0441\u043e\u043a";
                break;
            case MOMENT_VIEWS_TYPE:
                screenName = "\u042d\u043a\u0440\u0430\u043d \u0441\u043f\u0438\u0441\u043e\u043a \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0432\u0448\u0438\u0445 \u043c\u043e\u043c\u0435\u043d\u0442";
                break;
            case BAND_MEMBERS:
                screenName = "\u042d\u043a\u0440\u0430\u043d \u0447\u043b\u0435\u043d\u043e\u0432 \u0431\u0430\u043d\u0434\u044b";
                break;
            case BAND_REQUESTS:
                screenName = "\u042d\u043a\u0440\u0430\u043d \u0437\u0430\u044f\u0432\u043e\u043a \u0432 \u0431\u0430\u043d\u0434\u0443";
                break;
            case BAND_INVITE:
                screenName = "\u042d\u043a\u0440\u0430\u043d \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0432 \u0431\u0430\u043d\u0434\u0443 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f";
                break;
            case RECOMMENDATIONS_TYPE:
            case SEARCH_TYPE:
                throw new IllegalStateException();
        }
        return screenName;
    }
}
