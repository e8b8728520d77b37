/*
 * Shows recommended users as cards in a RecyclerView. update wraps each BaseServerUser in a
 * UserCardRecommendation and replaces the whole list. Only the card view type gets a holder; other
 * types get null and binding skips them. Each LinearRecommendationViewHolder binds the peer's
 * photo, nick and name, a follow button that posts a FollowEvent on the event bus and flips the
 * local following flag, and profile links. A holder's item, position and isBottom fields must be
 * set before its update runs, as bindRecommendationItem does.
 */
package quamelor.adapters;

import android.support.v4.app.Fragment;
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

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.Bus;
import quamelor.events.innerdata.PostSentEvent;
import quamelor.events.serverdata.FollowEvent;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;
import quamelor.models.viewdata.UserCardRecommendation;
import quamelor.models.viewdata.UserItem;
import quamelor.utils.AppTextUtils;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.ViewHelper;

public class RecommendationHorizontalAdapter extends RecyclerView.Adapter {

    /**
     * Replaced as a whole in update, never changed in place.
     */
    private ArrayList<UserItem> mData = new ArrayList<>();
    private final Fragment mFragment;

    public RecommendationHorizontalAdapter(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Builds a fresh list before swapping it in, so the adapter never holds a partly built list. A
     * null argument throws, and three users give three cards.
     */
    public void update(ArrayList<BaseServerUser> data) {
        final ArrayList<UserItem> items = new ArrayList<>();
        for (BaseServerUser user : data) {
            items.add(new UserCardRecommendation(user));
        }
        mData = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item itself; here always the card type, since update only
        // creates UserCardRecommendation items.
        return mData.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RecyclerView.ViewHolder holder;
        switch (viewType) {
            case UserItem.TYPE_CARD_RECOMMENDATION:
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_card_recomendation, parent, false);
                // Every card is built with the follow button enabled.
                holder = new LinearRecommendationViewHolder(
                        itemView, (BaseActivity) mFragment.getActivity(), true);
                break;
            default: {
                holder = null;
                // do nothing now
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final UserItem item = mData.get(position);
        switch (item.getViewType()) {
            case UserItem.TYPE_CARD_RECOMMENDATION:
                bindRecommendationItem((LinearRecommendationViewHolder) viewHolder, item, position);
                break;
            default: {
                // do nothing
            }
        }
    }

    /**
     * Stores the bind state on the holder before update reads it. isBottom is true only for the
     * final position, which hides that card's divider.
     */
    private void bindRecommendationItem(final LinearRecommendationViewHolder holder, final UserItem item, final int position) {
        holder.item = item;
        holder.position = position;
        holder.isBottom = position == getItemCount() - 1;
        holder.update();
    }

    public void updateFollowUI(final String userId, final boolean unFollow) {

    }


    public class LinearRecommendationViewHolder extends RecyclerView.ViewHolder {
        /**
         * Square request size taken from the small profile photo dimension, used when loading the
         * avatar.
         */
        public ImageSize targetSize;
        public BaseActivity context;
        public boolean isShowFollowBtn;
        public UserItem item;
        public int position;
        public TextView nickTV;
        public TextView nameTV;
        public TextView followTV;
        public LinearLayout itemLikedLL;
        public ImageView profilePhotoIV;
        boolean isBottom;
        /**
         * Set by update and read by the click listeners when a click happens, so they act on the
         * peer currently bound, not the one bound when they were attached.
         */
        private Peer user;
        private String postId;
        private LinearLayout dividerLL;

        public LinearRecommendationViewHolder(View view, BaseActivity context, boolean isShowFollowBtn) {
            super(view);

            this.context = context;
            this.isShowFollowBtn = isShowFollowBtn;

            profilePhotoIV = (ImageView) view.findViewById(R.id.profilePhotoIV);
            nickTV = (TextView) view.findViewById(R.id.nickTV);
            nameTV = (TextView) view.findViewById(R.id.nameTV);
            followTV = (TextView) view.findViewById(R.id.followTV);
            itemLikedLL = (LinearLayout) view.findViewById(R.id.itemLikedLL);
            dividerLL = (LinearLayout) view.findViewById(R.id.dividerLL);

            // Width and height both use one dimension, giving a square avatar.
            int profilePhotoSize = context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height);
            targetSize = new ImageSize(profilePhotoSize, profilePhotoSize);

            // Initial visibility only; update recomputes it for each bound user.
            if (isShowFollowBtn) {
                followTV.setVisibility(View.VISIBLE);
            } else {
                followTV.setVisibility(View.GONE);
            }

            // Opens the profile of whichever peer is bound at click time, or null if update has
            // not run yet.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.openUserProfile(user);
                }
            });
        }

        public void update() {

            this.user = item.getPeer();

            // Defaults for a null peer: no photo URL, empty nick and name, and the follow button
            // hidden.
            String profilePhoto = null;
            String nick = "";
            String name = "";
            if (user != null) {
                profilePhoto = user.getAvatarThumbOrImageUrl();
                nick = user.getNick();
                name = user.getFullName();
                if (isShowFollowBtn) {
                    // The follow button is hidden on the current user's own card.
                    if (!App.isCurrentUser(user)) {
                        followTV.setVisibility(View.VISIBLE);
                    } else {
                        followTV.setVisibility(View.GONE);
                    }
                } else {
                    followTV.setVisibility(View.GONE);
                }
            } else {
                followTV.setVisibility(View.GONE);
            }

            if (isShowFollowBtn) {
                setFollowBtnText();
                followTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (user != null) {
                            // The event carries the following flag from before the flip; then the
                            // local flag is inverted and the button redrawn. For example, an
                            // unfollowed user posts false, becomes following, and shows the
                            // unfollow style.
                            Bus.get().post(new FollowEvent(user.getId(), user.isFollowing()));
                            user.setFollowing(!user.isFollowing());
                            setFollowBtnText();
                        }
                    }
                });
            }

            // Clears the previous bitmap before the new image is requested, so a recycled card
            // starts blank instead of showing the earlier user's photo.
            profilePhotoIV.setImageBitmap(null);
            // NonViewAware lets the image loader size the load by targetSize with crop scaling
            // instead of measuring the view.
            final ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
            GraphicsUtils.displayRoundedImage(App.get(), profilePhoto, profilePhotoIV, imageAware);

            ViewHelper.showVip(nickTV, user);

            // With no postId, the photo, nick and name open the user's profile. Otherwise tapping
            // any of them posts a PostSentEvent with the post id, the user id and the user's chat
            // room id.
            if (TextUtils.isEmpty(postId)) {
                context.setUserProfileClickListener(user, profilePhotoIV);
                AppTextUtils.setProfileLink(context, nickTV, nick, user);
                AppTextUtils.setProfileLink(context, nameTV, name, user);
            } else {
                nickTV.setText(nick);
                nameTV.setText(name);
                profilePhotoIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (user != null) {
                            Bus.get().post(new PostSentEvent(postId, user.getId(), user.getChatRoomId()));
                        }
                    }
                });
                nickTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (user != null) {
                            Bus.get().post(new PostSentEvent(postId, user.getId(), user.getChatRoomId()));
                        }
                    }
                });
                nameTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (user != null) {
                            Bus.get().post(new PostSentEvent(postId, user.getId(), user.getChatRoomId()));
                        }
                    }
                });
            }
            // The divider is hidden on the last card and shown on all others, which matters when
            // views are recycled.
            if (isBottom) {
                dividerLL.setVisibility(View.GONE);
            } else {
                dividerLL.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Not following gives no background, cyan text and the follow label. Following gives the
         * cyan rounded background, white text and the unfollow label. It reads user directly, so a
         * peer must be bound first.
         */
        public void setFollowBtnText() {
            String followText;
            if (!user.isFollowing()) {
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
    }
}
