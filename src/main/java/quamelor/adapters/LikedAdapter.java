/*
 * Binds a list of Peer users to rows in a RecyclerView, and wires each row's long-click delete,
 * accept, reject, invite, follow and open actions. The fragment type chosen at construction
 * decides which buttons a row shows. postId and bandId are set on the adapter and passed to every
 * holder on each bind, so they should be set before binding. Outside code changes rows through
 * updateFollowUI, removeMember and updateCurrentUserData, which patch the shared list and refresh
 * the view. Server calls go through ServerHelper, and results go out as Bus events.
 */
package quamelor.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.Iterator;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.dialogs.ContextDialog;
import quamelor.events.Bus;
import quamelor.events.MemberRemovedEvent;
import quamelor.events.innerdata.PostSentEvent;
import quamelor.events.serverdata.FollowEvent;
import quamelor.events.ui.UpdateRequestListEvent;
import quamelor.models.CommonResult;
import quamelor.models.apimodels.Peer;
import quamelor.models.request.band.AcceptJoinRequest;
import quamelor.models.request.band.DeleteMemberRequest;
import quamelor.models.request.band.InviteRequest;
import quamelor.models.request.band.RejectJoinRequest;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.server.ResponseCallback;

public class LikedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;

    private final Constants.Data.LikedFragmentTypes likedFragmentType;
    private BaseActivity context;
    /**
     * Package-private and also returned by getList, so callers holding it see and can change the
     * same rows the adapter draws.
     */
    ArrayList<Peer> list = new ArrayList<>();
    private String postId;
    private String bandId;

    public LikedAdapter(BaseActivity context, Constants.Data.LikedFragmentTypes likedFragmentType) {
        this.context = context;
        this.likedFragmentType = likedFragmentType;
    }

    /**
     * Flips the following flag of the first Peer with this id only when it doesn't yet match. For
     * example, with isUnFollow true and a user who is following, the flag becomes false and the
     * list refreshes; if the flag is already false, nothing is redrawn.
     */
    public void updateFollowUI(String userId, boolean isUnFollow) {
        if (!TextUtils.isEmpty(userId)) {
            for (Peer user : list) {
                if (user != null && TextUtils.equals(userId, user.getId())) {
                    if (user.isFollowing() == isUnFollow){
                        user.setFollowing(!isUnFollow);
                        notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Every position reports TYPE_ITEM, so onCreateViewHolder always takes its item branch and
     * never reaches the throwing default.
     */
    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ITEM: {
                View rootView = LayoutInflater.from(context).inflate(R.layout.item_liked, parent, false);
                // bandId is read at creation time; setData later overwrites the holder's copy on
                // every bind.
                return new UserItemViewHolder(rootView, context, bandId);
            }
            default:
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
        if (recyclerViewHolder instanceof UserItemViewHolder) {
            Peer item = list.get(position);
            UserItemViewHolder holder = (UserItemViewHolder) recyclerViewHolder;
            holder.setPostId(postId);
            // isBottom is true only for the final row, which hides that row's divider.
            holder.setData(item, position == getItemCount() - 1, likedFragmentType, bandId, this);
        }
    }

    public ArrayList<Peer> getList() {
        return list;
    }

    /**
     * Clears first and then appends, so a null or empty argument leaves the adapter empty, and the
     * notify still runs to redraw it.
     */
    public void setItems(ArrayList<Peer> list) {
        this.list.clear();
        addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored, with no refresh.
     */
    public void addAll(ArrayList<Peer> list) {
        if (list != null && list.size() != 0) {
            this.list.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void removeAll() {
        this.list.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes only the first Peer whose id matches, and refreshes even when nothing matched.
     */
    public void removeMember(String userId) {
        Iterator<Peer> iterator = list.iterator();
        while (iterator.hasNext()) {
            Peer item = iterator.next();
            if (item != null && TextUtils.equals(item.getId(), userId)) {
                iterator.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setBandId(String bandId) {
        this.bandId = bandId;
    }

    /**
     * Replaces every row whose id matches the app's current Peer with that Peer object, so edits
     * to the current user's profile show. The refresh runs only if at least one row was replaced.
     */
    public void updateCurrentUserData() {
        Peer currentUser = context.getApp().getCurrentPeer();
        int size = getItemCount();
        boolean isNotifyDataSetChanged = false;
        for (int i = 0; i < size; i++) {
            Peer user = list.get(i);
            if (user != null && TextUtils.equals(currentUser.getId(), user.getId())) {
                list.set(i, currentUser);
                isNotifyDataSetChanged = true;
            }
        }
        if (isNotifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * Static holder for one user row. Every listener is reattached in setData, so a recycled row
     * never keeps handlers bound to an earlier user.
     */
    public static class UserItemViewHolder extends RecyclerView.ViewHolder {
        View acceptRejectButtons;
        View acceptButton;
        View rejectButton;
        private String bandId;
        public BaseActivity context;
        public ImageView profilePhotoIV;
        public TextView nickTV;
        public TextView nameTV;
        public TextView followTV;
        public TextView inviteTV;
        public LinearLayout itemLikedLL;
        private LinearLayout dividerLL;
        /**
         * A square target built from the small profile photo dimension, used to request avatars at
         * row size.
         */
        public ImageSize targetSize;
        public Peer user;
        private String postId;

        public UserItemViewHolder(View itemView, BaseActivity activity, String bandId) {
            super(itemView);
            this.context = activity;
            profilePhotoIV = (ImageView) itemView.findViewById(R.id.profilePhotoIV);
            nickTV = (TextView) itemView.findViewById(R.id.nickTV);
            nameTV = (TextView) itemView.findViewById(R.id.nameTV);
            followTV = (TextView) itemView.findViewById(R.id.followTV);
            inviteTV = (TextView) itemView.findViewById(R.id.inviteTV);
            acceptRejectButtons = itemView.findViewById(R.id.acceptRejectButtons);
            acceptButton = itemView.findViewById(R.id.acceptButton);
            rejectButton = itemView.findViewById(R.id.rejectButton);
            itemLikedLL = (LinearLayout) itemView.findViewById(R.id.itemLikedLL);
            dividerLL = (LinearLayout) itemView.findViewById(R.id.dividerLL);
            int size = context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height);
            targetSize = new ImageSize(size, size);

            user = null;
            this.bandId = bandId;
        }

        /**
         * Passes null for both bandId and adapter, so band actions and the invite refresh get no
         * band or adapter from this overload.
         */
        public void setData(final Peer user, boolean isBottom, final Constants.Data.LikedFragmentTypes type) {
            setData(user, isBottom, type, null, null);
        }

        public void setData(final Peer user, boolean isBottom, final Constants.Data.LikedFragmentTypes type, final String bandId, final LikedAdapter adapter) {

            // The listener returns true for every type, so a long press is always consumed. Only
            // BAND_MEMBERS rows open the one-item menu.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (type == Constants.Data.LikedFragmentTypes.BAND_MEMBERS) {

                        final String userId = user.getId();
                        try {
                            ContextDialog showPreviewDialog = new ContextDialog();

                            showPreviewDialog
                                    .setItems(new String[]{App.get().getString(R.string.delete)})
                                    .setOnItemClicked(new Callback<Integer>() {
                                        @Override
                                        public void call(Integer integer) {
                                            // Index 0 is the single "delete" entry. On success
                                            // only a MemberRemovedEvent with the user id is
                                            // posted, and the row is left for the receiver of that
                                            // event to remove.
                                            switch (integer) {
                                                case 0:
                                                    ServerHelper.send(new DeleteMemberRequest(bandId, userId), new ResponseCallback<CommonResult>(true) {
                                                        @Override
                                                        public void onSuccess(CommonResult response) {
                                                            Bus.get().post(new MemberRemovedEvent(userId));
                                                        }
                                                    });
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    })
                                    .show(context.getSupportFragmentManager());
                        } catch (Exception e) {
                            // A failure while building or showing the dialog is logged and
                            // reported rather than thrown out of the long-click handler.
                            Tracer.e(e);
                            CrashlyticsHelper.e(e);
                        }
                    }
                    return true;
                }
            });

            this.user = user;
            this.bandId = bandId;
            boolean notMyProfile;
            String nick = "",
                    name = "",
                    avatarUrl = null;

            // With a null user, nick and name stay empty, the avatar URL stays null, and
            // notMyProfile is false, so the follow button is hidden.
            if (user != null) {
                avatarUrl = user.getAvatarThumbOrImageUrl();
                nick = user.getNick();
                name = user.getFullName();
                //check if it's me or another user to show follow btn
                notMyProfile = !App.isCurrentUser(user);
            } else {
                notMyProfile = false;
            }

            acceptRejectButtons.setVisibility(type.isShowAcceptReject() ? View.VISIBLE : View.GONE);
            // The follow button shows only for other users, and only when the fragment type allows
            // it.
            followTV.setVisibility(notMyProfile && type.isShowFollow() ? View.VISIBLE : View.GONE);

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServerHelper.send(new AcceptJoinRequest(bandId, user.getId()), new ResponseCallback<CommonResult>(true) {
                        @Override
                        public void onSuccess(CommonResult response) {
                            AlertHelper.toast(R.string.request_accepted);
                            // The request list is refreshed through the activity event bus, not by
                            // editing this adapter's list.
                            BaseActivity.getEventBus().post(new UpdateRequestListEvent());
                        }
                    });
                }
            });

            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServerHelper.send(new RejectJoinRequest(bandId, user.getId()), new ResponseCallback<CommonResult>(true) {
                        @Override
                        public void onSuccess(CommonResult response) {
                            AlertHelper.toast(R.string.request_declined);
                            BaseActivity.getEventBus().post(new UpdateRequestListEvent());
                        }
                    });
                }
            });

            inviteTV.setVisibility(type.isShowInvite() ? View.VISIBLE : View.GONE);
            // The background is cleared on every bind, since the holder may be reused from any
            // row.
            inviteTV.setBackground(null);

            // Already invited users get the cyan "invited" label and no click handler. Clearing
            // the listener stops a recycled row from keeping the invite action of an earlier user.
            if (user != null && user.isUser() && user.getUser().isInvited()) {
                inviteTV.setTextColor(ContextCompat.getColor(App.get(), R.color.app_cyan_color));
                inviteTV.setText(App.get().getString(R.string.invited));
                inviteTV.setOnClickListener(null);
            } else {
                inviteTV.setTextColor(ContextCompat.getColor(App.get(), R.color.invite_color));
                inviteTV.setText("+ " + App.get().getString(R.string.invite));

                inviteTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServerHelper.send(new InviteRequest(bandId, user.getId()), new ResponseCallback<CommonResult>(true) {
                            @Override
                            public void onSuccess(CommonResult response) {
                                AlertHelper.toast(R.string.user_invited);
                                // The invite status is set on the local model, then the adapter is
                                // redrawn so this row can be bound again with the new status.
                                user.getUser().setInviteStatus("invited");
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }

            setFollowBtnText();
            followTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event carries the following state from before the local flip, and the
                    // button is then redrawn at once without waiting for the server.
                    Bus.get().post(new FollowEvent(user.getId(), user.isFollowing()));
                    user.setFollowing(!user.isFollowing());
                    setFollowBtnText();
                }
            });

            // Clears a recycled row's avatar before the rounded image for this user is requested.
            profilePhotoIV.setImageBitmap(null);
            ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
            GraphicsUtils.displayRoundedImage(App.get(), avatarUrl, profilePhotoIV, imageAware);

            ViewHelper.showVip(nickTV, user);
            nickTV.setText(nick);
            nameTV.setText(name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no postId the row opens the user's profile. With a postId, a click
                    // instead posts a PostSentEvent carrying the post, the user id and the user's
                    // chat room id.
                    if (TextUtils.isEmpty(postId)) {
                        context.openUserProfile(user);
                    } else {
                        Bus.get().post(new PostSentEvent(postId, user.getId(), user.getChatRoomId()));
                    }
                }
            });

            if (isBottom) dividerLL.setVisibility(View.GONE);
            else dividerLL.setVisibility(View.VISIBLE);
        }

        /**
         * A null user or a user not followed gets the plain cyan "follow" style. A followed user
         * gets the rounded cyan background with white text and the unfollow label.
         */
        public void setFollowBtnText() {
            String followText;
            if (user == null || !user.isFollowing()) {
                followTV.setBackground(null);
                followTV.setTextColor(ContextCompat.getColor(App.get(), R.color.app_cyan_color));
                followText = context.getString(R.string.follow_caps_lock);
            } else {
                followTV.setBackground(App.get().getResources().getDrawable(R.drawable.cyan_round_btn_bg));
                followTV.setTextColor(ContextCompat.getColor(App.get(), R.color.white_color));
                followText = context.getString(R.string.un_follow_caps_lock);
            }
            followTV.setText(followText);
        }


        public String getPostId() {
            return postId;
        }

        public void setPostId(String postId) {
            this.postId = postId;
        }
    }
}
