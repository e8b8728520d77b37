/*
 * Shows one user's profile as a header above a paged list of that user's posts. Band peers are
 * routed to BandProfileFragment; other peers go into the arguments, and onCreate reads them back
 * into peer and userId. setViews builds the header, wires its buttons and calls setAdapter, which
 * starts the PaginationLoader. Its refresh callback replaces peer with the user the request
 * factory returned and redraws the header through updateUi. The peer field is shared, live state:
 * click listeners read it only when tapped, so a refresh changes what later taps act on.
 */
package quamelor.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.ProfileAdapter;
import quamelor.events.serverdata.FollowEvent;
import quamelor.events.ui.UpdateDeletionPostUIEvent;
import quamelor.events.ui.UpdateFollowUIEvent;
import quamelor.events.ui.UpdateNotificationCounterUIEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.SignedServerUser;
import quamelor.models.request.factory.ProfilePhotoFeedFactory;
import quamelor.storage.CommonStorage;
import quamelor.utils.AppTextUtils;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.common.Source;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.SingleTaskHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;
import quamelor.views.AppListView;

public class ProfileFragment extends BaseMainScreenFragment {

    /**
     * Argument key under which newInstance stores the peer through ViewHelper.putExtra and
     * onCreate reads it back with ViewHelper.getExtra.
     */
    public static final String ARG_USER = "user";
    /**
     * Argument key for the flag passed to newInstance; onCreate copies it into the isCurrentUser
     * field, while the isCurrentUser() method decides from peer and userId instead.
     */
    public static final String ARG_IS_CURRENT_USER = "isCurrentUser";

    private LinearLayoutManager layoutManager;
    protected ProfileAdapter adapter;
    protected AppListView listView;
    private View profileHeader;
    private View placeholderContainer;
    private TextView profileNameTV;
    private TextView profileNickTV;
    private TextView profileDescriptionTV;
    private TextView profilePhotosTV;
    private TextView profileFollowingTV;
    private TextView profileFollowersTV;
    private LinearLayout profileFollowingLL;
    private LinearLayout profileFollowersLL;
    private TextView profileRoomsTV;
    private LinearLayout profileRoomsLL;
    private LinearLayout profileRoomsContainerLL;
    private ImageView profilePhotoIV;

    View editButton;
    TextView followTV;
    View settingsButton;
    private ImageView profileChatIV;

    /**
     * Copied from peer in onCreate and again in every updateUi; the request factory reads it
     * through a Source at request time, so a refresh uses the latest id.
     */
    private String userId;
    /**
     * Null when no user was passed; otherwise replaced by a fresh Peer after each successful
     * refresh that carries a user.
     */
    private Peer peer;

    /**
     * Reset to false at the start of updateUi and then taken from peer, so it never keeps a value
     * from an earlier peer.
     */
    private boolean hasMoments = false;
    private boolean isCurrentUser = false;
    private boolean isHideFollowBth = true;

    /**
     * Created with the fragment rather than the view, so it outlives view recreation;
     * initPaginationLoader binds it again to the new list each time.
     */
    private PaginationLoader<Post> mPaginationLoader = new PaginationLoader<>();

    @Override
    protected void setActions() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Band peers are delegated entirely to BandProfileFragment with all three flags; everything
     * else, including a null user, becomes a plain ProfileFragment. The isInvited flag is used
     * only on the band path.
     */
    public static Fragment newInstance(Peer user, boolean isCurrentUser, boolean isInvited){
        Tracer.print(Json.toJson(user));

        Fragment fragment;
        if(user!=null && user.isBand()){
            fragment = BandProfileFragment.newInstance(user, isCurrentUser, isInvited);
        } else {
            Bundle args = new Bundle();
            ViewHelper.putExtra(args, ARG_USER, user);
            args.putBoolean(ARG_IS_CURRENT_USER, isCurrentUser);

            fragment = newInstance(args);
        }

        return fragment;
    }

    private static Fragment newInstance(Bundle args) {
        ProfileFragment fragment = new ProfileFragment();
        if (args != null) {
            // Stores a new Bundle built from the caller's, so later puts into the caller's bundle
            // do not reach this fragment's arguments.
            fragment.setArguments(new Bundle(args));
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        peer = (Peer) ViewHelper.getExtra(args, ARG_USER, Peer.class);
        // Assumes arguments are present; newInstance(Peer, ...) always sets them on the non-band
        // path, because it passes a non-null Bundle.
        boolean isCurrentUser = args.getBoolean(ARG_IS_CURRENT_USER);
        if(peer!=null) {
            userId = peer.getId();
            hasMoments = peer.isHasMoments();
        }

        this.isCurrentUser = isCurrentUser;
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_profile;
    }

    @Override
    protected void setViews(View view) {
        profileChatIV = (ImageView) view.findViewById(R.id.profileChatIV);
        // Stays hidden until updateUi has a peer to decide between the chat and notification
        // icons.
        profileChatIV.setVisibility(View.GONE);

        listView = (AppListView) view.findViewById(R.id.profileListView);
        layoutManager = new LinearLayoutManager(getBaseActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLinearLayoutManager(layoutManager);

        LayoutInflater layoutInflater = LayoutInflater.from(getBaseActivity());
        // Inflated with the list as parent only for layout params and not attached; ProfileAdapter
        // receives it and shows it as the list header.
        profileHeader = layoutInflater.inflate(R.layout.fragment_profile_header, listView, false);
        placeholderContainer = profileHeader.findViewById(R.id.placeholderContainer);
        profilePhotoIV = (ImageView) profileHeader.findViewById(R.id.profilePhotoIV);
        profileNameTV = (TextView) profileHeader.findViewById(R.id.profileNameTV);
        profileNickTV = (TextView) profileHeader.findViewById(R.id.profileNickTV);
        profileDescriptionTV = (TextView) profileHeader.findViewById(R.id.profileDescriptionTV);
        profilePhotosTV = (TextView) profileHeader.findViewById(R.id.profilePhotosTV);
        profileFollowingTV = (TextView) profileHeader.findViewById(R.id.profileFollowingTV);
        profileFollowersTV = (TextView) profileHeader.findViewById(R.id.profileFollowersTV);
        profileFollowingLL = (LinearLayout) profileHeader.findViewById(R.id.profileFollowingLL);
        profileFollowersLL = (LinearLayout) profileHeader.findViewById(R.id.profileFollowersLL);
        profileRoomsTV = (TextView) profileHeader.findViewById(R.id.profileRoomsTV);
        profileRoomsLL = (LinearLayout) profileHeader.findViewById(R.id.profileRoomsLL);
        profileRoomsContainerLL = (LinearLayout) profileHeader.findViewById(R.id.profileRoomsContainerLL);
        // First visibility comes from the global flag alone; updateUi later also requires the
        // profile to belong to the signed-in user.
        profileRoomsContainerLL.setVisibility(App.isShowBands()? View.VISIBLE:View.GONE);

        // The hint overlay appears only on one's own profile while the stored flag is set; tapping
        // it removes the layer and clears the flag, so it does not come back.
        if(isCurrentUser() && CommonStorage.isShowProfileFtue()){

            rootLayout = (ViewGroup) view;
            ftueLayer = LayoutInflater.from(App.get()).inflate(R.layout.ftue_layer, rootLayout, false);
            ftueTextView = (TextView) ftueLayer.findViewById(R.id.ftueTextView);

            ftueTextView.setText(R.string.create_your_the_first_band);
            rootLayout.addView(ftueLayer);
            ftueLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootLayout.removeView(ftueLayer);
                    CommonStorage.setShowProfileFtue(false);
                }
            });

            // positions the hint next to the rooms counter once its layout has settled
            profileRoomsTV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                // One helper per listener instance, so each layout change goes through the same
                // helper's resetAndPost.
                SingleTaskHelper mSingleTaskHelper = new SingleTaskHelper();

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Captured here because inside the Runnable below, this refers to the
                    // Runnable, not to the listener that must be removed.
                    final View.OnLayoutChangeListener listener = this;
                    mSingleTaskHelper.resetAndPost(new Runnable() {
                        @Override
                        public void run() {
                            Point location = ViewHelper.getLocationInWindow(profileRoomsTV);
                            Tracer.print("\n" + Dumper.dump(location));

                            // Places the hint above and left of the rooms counter. Example:
                            // counter at x=300, y=800 px on a 2x screen gives 52dp=104 px and
                            // 96dp=192 px, so margins become left 196 and top 608.
                            ViewHelper.setMarginLeft(ftueTextView, location.x - ViewHelper.dpToPx(52.0F));
                            ViewHelper.setMarginTop(ftueTextView, location.y - ViewHelper.dpToPx(96.0F));
                            ftueTextView.setVisibility(View.VISIBLE);

                            // Once the hint is placed the listener detaches itself, so later
                            // layout passes no longer move it.
                            profileRoomsTV.removeOnLayoutChangeListener(listener);
                        }
                    }, 200);
                }
            });

        }

        Toolbar toolbar = (Toolbar) profileHeader.findViewById(R.id.toolbar);
        editButton = profileHeader.findViewById(R.id.editButton);
        followTV = (TextView) profileHeader.findViewById(R.id.followTV);
        settingsButton = profileHeader.findViewById(R.id.settingsButton);

        // Own profile gets edit and settings buttons and no follow button; other profiles install
        // the header toolbar with a back arrow and show the follow button.
        if(isCurrentUser()){
            editButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            followTV.setVisibility(View.GONE);
        } else {
            ViewHelper.setToolbar(getActivity(), toolbar);

            ViewHelper.showToolbarBackButton(toolbar, R.drawable.ic_action_bar_arrow_left);
            editButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            followTV.setVisibility(View.VISIBLE);
        }

        followTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peer != null) {

                    // The event carries the state from before the tap; the local flag is then
                    // flipped and the button redrawn at once, without waiting for a server reply.
                    getEventBus().post(new FollowEvent(peer.getId(), peer.isFollowing()));
                    peer.setFollowing(!peer.isFollowing());

                    setFollowBtnText();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing always opens the signed-in user from App, not the peer shown here; the
                // edit button is visible only on one's own profile.
                EditProfileFragment fragment = (EditProfileFragment) EditProfileFragment.newInstance(App.get().getCurrentUser());
                getBaseActivity().openFragment(fragment, true);
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesFragment fragment = new PreferencesFragment();
                getBaseActivity().openFragment(fragment, true);
            }
        });

        // Drawn from the argument peer so the button is correct before the first refresh finishes.
        setFollowBtnText();

        setAdapter();
        // Fills the header from the argument peer right away; the refresh callback redraws it
        // later with data from the server.
        updateUi();
    }

    public void onEventMainThread(UpdateDeletionPostUIEvent event) {
        // Reloads from the first page, so counters in the header are updated through the refresh
        // callback as well.
        mPaginationLoader.refresh();
    }

    private void setAdapter() {
        // The adapter survives view recreation; only the newly inflated header is handed to it.
        if (adapter == null) {
            adapter = new ProfileAdapter(getBaseActivity(), profileHeader);
        } else {
            adapter.setProfileHeader(profileHeader);
        }

        listView.setAdapter(adapter);

        // Runs on every setViews, so each new view registers fresh callbacks and triggers a new
        // refresh.
        initPaginationLoader();
    }


    private TextView ftueTextView;
    private ViewGroup rootLayout;
    private View ftueLayer;

    private void initPaginationLoader() {

        mPaginationLoader.setList(listView, 20);

        // Both values are read through Sources when a request is built, so changes to userId after
        // this point still reach the server request.
        final ProfilePhotoFeedFactory requestFactory = new ProfilePhotoFeedFactory(new Source<String>() {
            @Override
            public String get() {
                return userId;
            }
        }, new Source<String>() {
            @Override
            public String get() {
                return "";
            }
        });

        mPaginationLoader.setRequestFactory(requestFactory);
        // On each refresh, a user returned with the feed becomes the new peer. If that is the
        // signed-in user, it is wrapped with the existing API key and saved both to preferences
        // and to App, so other screens see the fresh data. Then the header is redrawn and the list
        // replaced.
        mPaginationLoader.setRefreshCallback(new Callback<ArrayList<Post>>() {
            @Override
            public void call(ArrayList<Post> items) {
                Tracer.print("refresh finished");
                BaseServerUser user = requestFactory.getUser();
                if (user != null) {
                    peer = Peer.newInstance(user);
                    Tracer.print(Json.toJson(peer));
                    if (App.isCurrentUser(peer)) {
                        ViewHelper.assertNotNull(peer);
                        SignedServerUser signedServerUser = new SignedServerUser(peer.getUser(), App.get().getUserApiKey());
                        SharedPreferencesManager.setCurrentUser(getContext(), signedServerUser);
                        App.get().setCurrentUser(signedServerUser);
                    }

                    updateUi();
                }

                // Runs even when no user came back, so a failed or empty refresh still shows the
                // matching placeholder.
                setEmptyView(items.isEmpty());

                // Replaces the whole list, unlike the next-page callback below, which appends.
                adapter.setItems(items);
            }
        });

        mPaginationLoader.setNextCallback(new Callback<ArrayList<Post>>() {
            @Override
            public void call(ArrayList<Post> items) {
                // Later pages are appended to the adapter's current items.
                adapter.addAll(items);
            }
        });

        mPaginationLoader.refresh();
    }

    /**
     * Network error takes priority over the item count and makes the placeholder a retry button.
     * An empty feed shows a different empty view for one's own profile than for others. Otherwise
     * the placeholder is hidden, has no click listener and has its content cleared with layout 0.
     */
    private void setEmptyView(boolean isEmpty) {

        if (mPaginationLoader.isNetworkError()) {
            placeholderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaginationLoader.refresh();
                }
            });
            placeholderContainer.setVisibility(View.VISIBLE);
            TextView msgTextView = ((TextView) ViewHelper.setView(placeholderContainer, R.layout.item_no_network_profile_view).findViewById(R.id.networkProblems));
            SmilesHelper.addSmiles(R.string.network_problems_msg, msgTextView);
        } else if (isEmpty) {
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.VISIBLE);
            ViewHelper.setView(placeholderContainer, isCurrentUser() ? R.layout.item_empty_view_for_my_profile : R.layout.item_empty_view_for_profile);
        } else {
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.GONE);
            ViewHelper.setView(placeholderContainer, 0);
        }
    }



    @Override
    public void onStop() {
        super.onStop();
        // Saved on every stop so restoreState can put the list back at the same scroll position.
        saveState();
    }

    private void saveState() {
        // Skipped before setViews has run, when there is no list to read from; the state goes into
        // the inherited bundleRecyclerViewState under the same key restoreState reads.
        if (adapter != null && listView != null) {
            bundleRecyclerViewState = new Bundle();
            Parcelable listState = listView.getLayoutManager().onSaveInstanceState();
            bundleRecyclerViewState.putParcelable("recycler_state", listState);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Applies only what saveState stored; the savedInstanceState argument is just logged after
        // the base class handles it.
        if (bundleRecyclerViewState != null && listView != null) {
            Parcelable listState = bundleRecyclerViewState.getParcelable("recycler_state");
            listView.getLayoutManager().onRestoreInstanceState(listState);
        }

        Tracer.print(Dumper.dump(savedInstanceState));
    }

    @Override
    public void scrollUp() {
        // Guarded because the call can arrive while the fragment is detached or before setViews
        // has created the layout manager.
        if(isAdded() && layoutManager!=null) {
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    public void onEventMainThread(UpdateFollowUIEvent event){
        if(peer!=null && !TextUtils.equals(event.getUserId(), peer.getId())){
            return;
        }

    }

    @Override
    public boolean isHideActionBarOnScroll() {
        return true;
    }

    /**
     * Runs only on one's own profile. A pulsing animation starts when preferences report new
     * notifications and none is already running, which avoids restarting it; otherwise any
     * animation is cleared.
     */
    private void setNotificationsAnimation(){
        if(isCurrentUser() && profileChatIV!=null) {
            boolean hasNewNotifications = SharedPreferencesManager.hasNewNotifications(getBaseActivity());

            if (hasNewNotifications) {
                if(profileChatIV.getAnimation()==null) {

                    // Scales from 1 to the configured factor around the icon's centre (pivot 0.5
                    // of its own size), reversing and repeating forever, so it pulses until
                    // clearAnimation.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, Constants.Data.NOTIFICATION_ANIMATION_SCALE, 1.0f, Constants.Data.NOTIFICATION_ANIMATION_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(Constants.Data.NOTIFICATION_ANIMATION_DURATION);
                    scaleAnimation.setRepeatMode(Animation.REVERSE);
                    scaleAnimation.setRepeatCount(Animation.INFINITE);

                    profileChatIV.startAnimation(scaleAnimation);
                }
            } else {
                profileChatIV.clearAnimation();
            }
        }
    }

    public void onEventMainThread(UpdateNotificationCounterUIEvent event){
        setNotificationsAnimation();
    }

    /**
     * Defaults cover a null peer: empty texts, zero counters, no avatar URL, and the nick field
     * shows just "@".
     */
    private void updateUi() {
        String avatarUrl = null;
        String name = "";
        String nick = "";
        String profileDescription = "";
        int profilePhotos = 0;
        int profileFollowing = 0;
        int profileFollowers = 0;
        int profileRooms = 0;
        hasMoments = false;

        if(peer != null) {
            avatarUrl = peer.getAvatarUrl();
            name = peer.getFullName();
            nick = peer.getNick();
            profilePhotos = peer.getPostsCount();
            profileFollowing = peer.getFollowingCount();
            profileFollowers = peer.getFollowersCount();
            profileDescription = peer.getStatus();
            profileRooms = peer.getBandsCount();
            hasMoments = peer.isHasMoments();
            userId = peer.getId();

            if (profileChatIV != null) {
                profileChatIV.setVisibility(View.VISIBLE);
                // Compares with App's current user, which must be set here; another user's profile
                // opens a chat, while one's own opens notifications and starts the pulse check.
                if(!TextUtils.equals(peer.getId(), App.get().getCurrentUser().getId())) {
                    profileChatIV.setImageDrawable(ViewHelper.getDrawable(R.drawable.ic_button_chat));
                    profileChatIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getBaseActivity().openChat(peer);
                        }
                    });
                }
                else {
                    profileChatIV.setImageDrawable(ViewHelper.getDrawable(R.drawable.ic_button_notice));
                    profileChatIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getBaseActivity().openNotifications();
                        }
                    });
                    setNotificationsAnimation();
                }
            }
        }

        if(profilePhotoIV!=null) {

            int profilePhotoSize = ViewHelper.getDimensionPixelSize(R.dimen.large_profile_photo_height);
            ImageSize imageSize = new ImageSize(profilePhotoSize, profilePhotoSize);
            // Requests the avatar at a fixed square size from the large-photo dimension with crop
            // scaling, independent of the ImageView's measured size.
            ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.CROP);

            GraphicsUtils.displayRoundedImage(getBaseActivity(), avatarUrl, profilePhotoIV, imageAware);

            Tracer.print(avatarUrl);
        }
        if(profileNameTV!=null) profileNameTV.setText(name);
        if(profileNickTV!=null) {
            profileNickTV.setText("@" + nick);
            ViewHelper.showVip(profileNickTV, peer);
        }
        if(profileDescriptionTV!=null) AppTextUtils.checkLinksAndSetText(getBaseActivity(), profileDescriptionTV, profileDescription, true, true, 0, 0, null, true, true);

        AppTextUtils.formatCountAndSetText(profilePhotosTV, profilePhotos);
        AppTextUtils.formatCountAndSetText(profileFollowingTV, profileFollowing);
        AppTextUtils.formatCountAndSetText(profileFollowersTV, profileFollowers);
        AppTextUtils.formatCountAndSetText(profileRoomsTV, profileRooms);

        if(profileFollowingLL!=null) {
            // The listeners read peer when tapped, not when set, so they follow later refreshes; a
            // zero count opens nothing.
            profileFollowingLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(peer!=null && peer.getFollowingCount()>0) {
                        getBaseActivity().openFollowing(peer);
                    }
                }
            });
        }
        if(profileFollowersLL!=null) {
            profileFollowersLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(peer!=null && peer.getFollowersCount()>0) {
                        getBaseActivity().openFollowers(peer);
                    }
                }
            });
        }
        if(profileRoomsLL!=null) {
            profileRoomsLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the two counters above, this opens the rooms screen without checking
                    // the count.
                    getBaseActivity().openRooms(peer);
                }
            });
        }
        if(profileRoomsContainerLL!=null){
            // Shown only on one's own profile and only while bands are enabled, overriding the
            // first setting made in setViews.
            if(isCurrentUser()&& App.isShowBands()){
                profileRoomsContainerLL.setVisibility(View.VISIBLE);
            } else {
                profileRoomsContainerLL.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isHideFollowBth = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isHideFollowBth = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracks the screen on every resume, choosing its name from the current peer.
        AnalyticHelper.trackScreen(analyticsScreenName());
    }

    private void setFollowBtnText(){

        String text;
        // Not following shows plain cyan text with no background; following, or a null peer, shows
        // a filled cyan button with white text and the unfollow label.
        if (peer != null && !peer.isFollowing()) {
            followTV.setBackground(null);
            followTV.setTextColor(ViewHelper.getColor(R.color.app_cyan_color));
            text = getString(R.string.follow_caps_lock);
        } else {
            followTV.setBackground(ViewHelper.getDrawable(R.drawable.cyan_round_btn_bg));
            followTV.setTextColor(ViewHelper.getColor(R.color.white_color));
            text = getString(R.string.un_follow_caps_lock);
        }

        followTV.setText(text);
    }


    public boolean isCurrentUser() {
        // Needs a loaded peer and checks userId against the signed-in user; the isCurrentUser
        // field set from the arguments is not consulted.
        return peer!=null && App.isCurrentUser(userId);
    }

    @Override
    public int getActionBarType() {
        // No activity action bar; another user's profile uses the toolbar inside the header
        // instead.
        return Constants.UI.ActionBarType.NO_ACTION_BAR;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }



    public String analyticsScreenName() {
        // Returns one of two fixed analytics names, chosen by whether the shown peer is the
        // signed-in user.
        return App.isCurrentUser(peer) ? "Экран текущего пользователя" : "Экран чужого пользовательского профиля";
    }
}
