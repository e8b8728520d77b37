package quamelor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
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
import quamelor.dialogs.ContextDialog;
import quamelor.dialogs.JoinBandDialog;
import quamelor.events.Bus;
import quamelor.events.innerdata.LeaveBandEvent;
import quamelor.events.ui.UpdateDeletionPostUIEvent;
import quamelor.events.ui.UpdateNotificationCounterUIEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.CommonResult;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Room;
import quamelor.models.request.band.AcceptInvitationRequest;
import quamelor.models.request.band.JoinRequest;
import quamelor.models.request.band.LeaveBandRequest;
import quamelor.models.request.band.RejectInvitationRequest;
import quamelor.models.request.factory.BandProfilePhotoFeedFactory;
import quamelor.utils.AppTextUtils;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.common.Source;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;
import quamelor.utils.server.ErrorResponse;
import quamelor.utils.server.ResponseCallback;
import quamelor.views.AppListView;

public class BandProfileFragment extends BaseMainScreenFragment {

  public static final String ARG_USER = "user";
  public static final String ARG_IS_CURRENT_USER = "isCurrentUser";
  public static final String ARG_IS_INVITED = "isInvited";

  private Peer peer;
  private String userId;

  private boolean isCurrentUser = false;

  private boolean isHideFollowBth = true;
  private View placeholderContainer;
  protected ProfileAdapter adapter;
  protected AppListView listView;
  private View profileHeader;
  private ImageView profilePhotoIV;
  private TextView profileNameTV;
  private TextView profileNickTV;
  private TextView profileDescriptionTV;
  private TextView profileRoomsTV;
  private TextView profilePhotosTV;
  private TextView profileFollowingTV;
  private TextView profileFollowersTV;
  private TextView profileBandRequestsTV;
  private LinearLayout profileFollowingLL;
  private LinearLayout profileFollowersLL;
  private LinearLayout profileBandRequestsLL;
  private LinearLayout profileRoomsLL;
  private View emptyViewForListView;
  private PaginationLoader<Post> mPaginationLoader = new PaginationLoader<>();
  private LinearLayoutManager layoutManager;
  private View joinBand;
  private boolean isInvited;
  View joinButtonsLL;
  private View joinButton;
  private View declineButton;
  private boolean isHideButtons;

  View editButton;
  View moreButton;

  @Override
  protected void setActions() { }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  public static Fragment newInstance(Peer peer, boolean isCurrentUser, boolean isInvited) {
    final Bundle arguments = new Bundle();
    ViewHelper.putExtra(arguments, ARG_USER, peer);
    arguments.putBoolean(ARG_IS_CURRENT_USER, isCurrentUser);
    arguments.putBoolean(ARG_IS_INVITED, isInvited);
    Tracer.print(Json.toJson(peer));
    return newInstance(arguments);
  }

  public static Fragment newInstance(Bundle bundle) {
    final BandProfileFragment fragment = new BandProfileFragment();
    if (bundle != null) {
      fragment.setArguments(new Bundle(bundle));
    }
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle arguments = getArguments();
    peer = ViewHelper.getExtra(arguments, ARG_USER, Peer.class);

    boolean isCurrentUser = arguments.getBoolean(ARG_IS_CURRENT_USER);
    isInvited = arguments.getBoolean(ARG_IS_INVITED);
    if (peer != null) {
      userId = peer.getId();
    }
    this.isCurrentUser = isCurrentUser;
  }

  @Override
  protected int getViewId() {
    return R.layout.fragment_band_profile;
  }

  @Override
  protected void setViews(View view) {

    listView = (AppListView)view.findViewById(R.id.profileListView);
    layoutManager = new LinearLayoutManager(getBaseActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    listView.setLinearLayoutManager(layoutManager);
    LayoutInflater inflater = LayoutInflater.from(getBaseActivity());
    profileHeader = inflater.inflate(R.layout.fragment_band_profile_header, listView, false);

    placeholderContainer = profileHeader.findViewById(R.id.placeholderContainer);
    profilePhotoIV = (ImageView)profileHeader.findViewById(R.id.profilePhotoIV);
    profileNameTV = (TextView)profileHeader.findViewById(R.id.profileNameTV);
    profileNickTV = (TextView)profileHeader.findViewById(R.id.profileNickTV);
    profileDescriptionTV = (TextView)profileHeader.findViewById(R.id.profileDescriptionTV);
    profilePhotosTV = (TextView)profileHeader.findViewById(R.id.profilePhotosTV);
    profileFollowingTV = (TextView)profileHeader.findViewById(R.id.profileFollowingTV);
    profileFollowersTV = (TextView)profileHeader.findViewById(R.id.profileFollowersTV);
    profileBandRequestsTV = (TextView)profileHeader.findViewById(R.id.profileBandRequestsTV);
    profileFollowingLL = (LinearLayout)profileHeader.findViewById(R.id.profileFollowingLL);
    profileFollowersLL = (LinearLayout)profileHeader.findViewById(R.id.profileFollowersLL);
    profileBandRequestsLL = (LinearLayout) profileHeader.findViewById(R.id.profileBandRequestsLL);
    emptyViewForListView = profileHeader.findViewById(R.id.emptyViewForListView);
    profileRoomsTV = (TextView)profileHeader.findViewById(R.id.profileRoomsTV);
    profileRoomsLL = (LinearLayout)profileHeader.findViewById(R.id.profileRoomsLL);

    joinBand = view.findViewById(R.id.joinBand);
    joinButtonsLL = view.findViewById(R.id.buttonsLL);
    joinButton = view.findViewById(R.id.joinButton);
    declineButton = view.findViewById(R.id.declineButton);

    final Toolbar toolbar = (Toolbar) profileHeader.findViewById(R.id.toolbar);
    editButton = profileHeader.findViewById(R.id.editButton);
    moreButton = profileHeader.findViewById(R.id.moreButton);

    if (peer.getBand().isAdmin()) {
      editButton.setVisibility(View.VISIBLE);
    } else {
      editButton.setVisibility(View.GONE);
    }
    if (peer.getBand().isMember()) {
      moreButton.setVisibility(View.VISIBLE);
    } else {
      moreButton.setVisibility(View.GONE);
    }

    ViewHelper.setToolbar(getActivity(), toolbar);
    ViewHelper.showToolbarBackButton(toolbar, R.drawable.ic_action_bar_arrow_left);

    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditBandFragment fragment = (EditBandFragment)EditBandFragment.newInstance(peer.getBand());
        getBaseActivity().openFragment(fragment, true);
      }
    });

    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String[] titles = new String[] {
          App.get().getString(R.string.leave_the_band)
        };

        ContextDialog dialog = new ContextDialog();
        dialog.setItems(titles).setOnItemClicked(new Callback<Integer>() {
          @Override
          public void call(Integer item) {
            switch (item) {
              case 0:
                leaveBand();
                break;
            }
          }
        }).show(getActivity().getSupportFragmentManager());
      }
    });

    updateJoinButtons();

    joinBand.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showJoinBandDialog();
      }
    });

    joinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        joinButton.setEnabled(false);
        declineButton.setEnabled(false);
        AcceptInvitationRequest request = new AcceptInvitationRequest(peer.getBand().getId());
        ServerHelper.send(request, new ResponseCallback<CommonResult>(true) {
          @Override
          public void onSuccess(CommonResult response) {
            AlertHelper.toast(R.string.you_joined_a_gang);
            isHideButtons = true;
            updateJoinButtons();
            mPaginationLoader.refresh();
          }

          @Override
          public void onFinished() {
            joinButton.setEnabled(true);
            declineButton.setEnabled(true);
          }
        });
      }
    });

    declineButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        joinButton.setEnabled(false);
        declineButton.setEnabled(false);
        RejectInvitationRequest request = new RejectInvitationRequest(peer.getBand().getId());
        ServerHelper.send(request, new ResponseCallback<CommonResult>(true) {
          @Override
          public void onSuccess(CommonResult response) {
            AlertHelper.toast(R.string.the_invitation_has_been_declined);
            isHideButtons = true;
            updateJoinButtons();
            mPaginationLoader.refresh();
          }

          @Override
          public void onFinished() {
            joinButton.setEnabled(true);
            declineButton.setEnabled(true);
          }
        });
      }
    });

    setAdapter();
    updateUi();
  }

  private void leaveBand() {
    final String bandId = peer.getId();
    ServerHelper.send(new LeaveBandRequest(bandId), new ResponseCallback<CommonResult>(true) {
      @Override
      public void onSuccess(CommonResult response) {
        try {
          getActivity().onBackPressed();
        } catch (Exception e) { }
        Bus.get().post(new LeaveBandEvent(bandId));
      }
    });
  }

  private void updateJoinButtons() {
    joinBand.setVisibility((!isHideButtons && peer.getBand().isGuest() && !isInvited) ? View.VISIBLE : View.GONE);
    joinButtonsLL.setVisibility((!isHideButtons && peer.getBand().isGuest() && isInvited) ? View.VISIBLE : View.GONE);
    moreButton.setVisibility(!peer.getBand().isMember() ? View.GONE : View.VISIBLE);
  }

  private void showJoinBandDialog() {
    final FragmentActivity activity = getActivity();
    JoinBandDialog dialog = new JoinBandDialog();
    dialog.setAcceptRegListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          try {
            ServerHelper.send(new JoinRequest(peer.getBand().getId()), new ResponseCallback<CommonResult>() {
              @Override
              public void onSuccess(CommonResult response) {
                if (response.isRequested()) {
                  AlertHelper.toast("Запрос отправлен");
                }
              }
              @Override
              public void onFailure(ErrorResponse response) {
                AlertHelper.toast("Вы уже отправили запрос");
              }
            });
          } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
          }
      }
    }).setDeclineRegListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { }
    }).show(((AppCompatActivity)activity).getSupportFragmentManager());
  }

  public void onEventMainThread(UpdateDeletionPostUIEvent event) {
    mPaginationLoader.refresh();
  }

  private void setAdapter() {
    if (adapter == null) {
      adapter = new ProfileAdapter(getBaseActivity(), profileHeader);
    } else {
      adapter.setProfileHeader(profileHeader);
    }
    listView.setAdapter(adapter);
    initPaginationLoader();
  }

  private void initPaginationLoader() {
    mPaginationLoader.setList(listView, 20);
    final BandProfilePhotoFeedFactory requestFactory = new BandProfilePhotoFeedFactory(new Source<String>() {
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
    mPaginationLoader.setRefreshCallback(new Callback<ArrayList<Post>>() {
      @Override
      public void call(ArrayList<Post> items) {
        Tracer.print("refresh finished");
        // The feed response also carries the band; refresh the header with it
        Room band = requestFactory.getBand();
        if (band != null) {
          peer = Peer.newInstance(band);
          Tracer.print(Json.toJson(peer));
          updateUi();
        }
        setEmptyView(items.isEmpty());
        adapter.setItems(items);
      }
    });
    mPaginationLoader.setNextCallback(new Callback<ArrayList<Post>>() {
      @Override
      public void call(ArrayList<Post> items) {
        adapter.addAll(items);
      }
    });

    mPaginationLoader.refresh();
  }

  private void setEmptyView(boolean isEmpty) {
    if (mPaginationLoader.isNetworkError()) {
      placeholderContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          mPaginationLoader.refresh();
        }
      });
      placeholderContainer.setVisibility(View.VISIBLE);
      final View view = ViewHelper.setView(placeholderContainer, R.layout.item_no_network_profile_view);
      TextView noNetworkText = (TextView) view.findViewById(R.id.networkProblems);
      SmilesHelper.addSmiles(R.string.network_problems_msg, noNetworkText);
    } else if (isEmpty) {
      placeholderContainer.setOnClickListener(null);
      placeholderContainer.setVisibility(View.VISIBLE);
      final View emptyView = ViewHelper.setView(placeholderContainer, (peer.getBand().isAdmin() ? R.layout.item_empty_view_for_band_profile : 0));
      if (emptyView != null) {
        TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyBandPreviewTextView);
        SmilesHelper.addSmiles(R.string.empty_band_preview, emptyText);
      }
    } else {
      placeholderContainer.setOnClickListener(null);
      placeholderContainer.setVisibility(View.GONE);
      ViewHelper.setView(placeholderContainer, 0);
    }

  }

  @Override
  public void onStop() {
    super.onStop();
    saveState();
  }

  private void saveState() {
    if (adapter == null || listView == null) {
      return;
    }

    bundleRecyclerViewState = new Bundle();
    Parcelable listState = listView.getLayoutManager().onSaveInstanceState();
    bundleRecyclerViewState.putParcelable("recycler_state", listState);
  }

  @Override
  public void restoreState(Bundle savedInstanceState) {
    super.restoreState(savedInstanceState);
    if (bundleRecyclerViewState != null && listView != null) {
      Parcelable listState = bundleRecyclerViewState.getParcelable("recycler_state");
      listView.getLayoutManager().onRestoreInstanceState(listState);
    }

    Tracer.print(Dumper.dump(savedInstanceState));
  }

  @Override
  public void scrollUp() {
    if (!isAdded() || layoutManager == null) {
      return;
    }
    layoutManager.scrollToPositionWithOffset(0, 0);
  }

  @Override
  public boolean isHideActionBarOnScroll() {
    return true;
  }

  private void setNotificationsAnimation() {
    if (!isCurrentUser()) {
      return;
    }
  }

  public void onEventMainThread(UpdateNotificationCounterUIEvent event) {
    setNotificationsAnimation();
  }

  private void updateUi() {
    String avatarUrl = null;
    String name = "";
    String nick = "";
    String description = "";
    int photosCount = 0, followingCount = 0, followersCount = 0, requestsCount = 0, room = 0;
    if (peer != null) {
      avatarUrl = peer.getAvatarUrl();
      name = peer.getFullName();
      nick = peer.getNick();
      photosCount = peer.getPostsCount();
      followingCount = peer.getFollowingCount();
      followersCount = peer.getFollowersCount();
      requestsCount = peer.getRequestsCount();
      description = peer.getStatus();
      room = peer.getBandsCount();
      userId = peer.getId();
    }

    if (profilePhotoIV != null) {
      final int dimensionPixelSize = ViewHelper.getDimensionPixelSize(R.dimen.large_profile_photo_height);
      final ImageSize targetSize = new ImageSize(dimensionPixelSize, dimensionPixelSize);
      final ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
      GraphicsUtils.displayRoundedImage(getBaseActivity(), avatarUrl, profilePhotoIV, imageAware);
      Tracer.print(avatarUrl);
    }
    if (profileNameTV != null) {
      profileNameTV.setText(name);
    }
    if (profileNickTV != null) {
      profileNickTV.setText("@" + nick);
      ViewHelper.showVip(profileNickTV, peer);
    }
    if (profileDescriptionTV != null) {
      AppTextUtils.checkLinksAndSetText(getBaseActivity(), profileDescriptionTV, description, true, true, 0, 0, null, true, true);
    }
    AppTextUtils.formatCountAndSetText(profilePhotosTV, photosCount);
    AppTextUtils.formatCountAndSetText(profileFollowingTV, followingCount);
    AppTextUtils.formatCountAndSetText(profileFollowersTV, followersCount);
    AppTextUtils.formatCountAndSetText(profileBandRequestsTV, requestsCount);
    AppTextUtils.formatCountAndSetText(profileRoomsTV, room);

    Tracer.print("isAdmin = " + peer.getBand().isAdmin());
    Tracer.print("profileRequests = " + requestsCount);
    final boolean showRequestCount = peer.getBand().isAdmin() && requestsCount > 0;
    profileBandRequestsLL.setVisibility(showRequestCount ? View.VISIBLE : View.GONE);
    Tracer.print("showRequestCount " + showRequestCount);

    if (profileFollowingLL != null) {
      profileFollowingLL.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          getBaseActivity().openFollowing(peer);
        }
      });
    }

    if (profileFollowersLL != null) {
      profileFollowersLL.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if ((peer.getBand().isAdmin() || peer.getBand().isMember()) && peer.getFollowersCount() > 0) {
            getBaseActivity().openMembers(peer.getBand());
          }
        }
      });
    }

    if (profileBandRequestsLL != null) {
      profileBandRequestsLL.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          getBaseActivity().openBandRequests(peer.getBand());
        }
      });
    }

    if (profileRoomsLL != null) {
      profileRoomsLL.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          getBaseActivity().openRooms(peer);
        }
      });
    }
  }

  @Override
  public void onAttach(Context ctx) {
    super.onAttach(ctx);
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
    AnalyticHelper.trackScreen("Экран банды");
  }

  @Override
  public int getActionBarType() {
    return Constants.UI.ActionBarType.NO_ACTION_BAR;
  }

  private boolean isCurrentUser() {
    return peer != null && App.isCurrentUser(userId) ? true : false;
  }


  @Override
  public String getActivityTitle() {
    return null;
  }

  @Override
  public boolean isTopTabsNeeded() {
    return false;
  }
}
