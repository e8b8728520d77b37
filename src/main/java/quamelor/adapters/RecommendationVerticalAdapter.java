/*
 * Shows a vertical list of recommended users, each row holding an avatar, a nick, a full name and
 * a follow toggle. update() wraps each server user in a UserLineRecommendation and replaces the
 * list. The RecyclerView then asks each row for its view type, creates a
 * LinearRecommendationViewHolder for the line-recommendation type, and binds it by setting the
 * holder's item, position and bottom flag before calling its update(). The holder keeps the bound
 * Peer in a field, so its click listeners act on whichever user the row shows when the click
 * happens. Follow taps post a FollowEvent on the event bus and then flip the Peer's following
 * state locally.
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
import quamelor.models.viewdata.UserItem;
import quamelor.models.viewdata.UserLineRecommendation;
import quamelor.utils.AppTextUtils;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public class RecommendationVerticalAdapter extends RecyclerView.Adapter {

    /**
     * Row models in display order. update() swaps in a new list rather than editing this one, and
     * getItemCount, getItemViewType and onBindViewHolder all index into it.
     */
    private ArrayList<UserItem> mData = new ArrayList<>();

    private final Fragment mFragment;

    public RecommendationVerticalAdapter(final Fragment fragment) {
        mFragment = fragment;
    }


    /**
     * Builds a fresh list with one UserLineRecommendation per user, in the same order, then
     * redraws every row; an empty input clears the list. Example: three users give getItemCount()
     * 3 and rows 0 to 2.
     */
    public void update(final ArrayList<BaseServerUser> data) {
        final ArrayList<UserItem> items = new ArrayList<>();

        for (final BaseServerUser user : data) {
            items.add(new UserLineRecommendation(user));
        }

        mData = items;

        notifyDataSetChanged();
    }

    public void updateFollowUI(final String userId, final boolean unFollow) {

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // The view type comes from the row model, so onCreateViewHolder and onBindViewHolder both
        // switch on the same UserItem constant.
        return mData.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        View row;

        // 0 is the recommendation item type
        switch (viewType) {
            case UserItem.TYPE_LINE_RECOMMENDATION:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recomendation, parent, false);
                // The fragment's activity is cast to BaseActivity because the holder calls its
                // profile-opening and profile-link helpers; passing true turns the follow button
                // on for rows created here.
                holder = new LinearRecommendationViewHolder(row, (BaseActivity) mFragment.getActivity(), true);
                break;

            default:
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final UserItem item = mData.get(position);

        final int viewType = item.getViewType();

        switch (viewType) {
            case UserItem.TYPE_LINE_RECOMMENDATION:
                bindRecommendationItem((LinearRecommendationViewHolder) viewHolder, item, position);
                break;
            default:
                break;
        }
    }

    private void bindRecommendationItem(final LinearRecommendationViewHolder holder, final UserItem item, final int position) {
        holder.item = item;
        holder.position = position;
        // Marks the last row only. With 5 items, position 4 gets isBottom true and positions 0 to
        // 3 get false.
        holder.isBottom = position == getItemCount() - 1;
        // The fields must be set before update(), which reads item to pick the user it shows.
        holder.update();
    }

    public class LinearRecommendationViewHolder extends RecyclerView.ViewHolder {

        public ImageView  profilePhotoIV;
        public TextView   nickTV;
        public TextView   nameTV;
        public TextView   followTV;
        public boolean    isShowFollowBtn;

        boolean      isBottom;
        public int   position;
        /**
         * Refreshed on every bind. The row, avatar, name and follow listeners read this field at
         * click time, so a recycled holder acts on its current user rather than an earlier one.
         */
        private Peer user;
        private String postId;

        public LinearLayout itemLikedLL;
        private LinearLayout dividerLL;

        public ImageSize targetSize;

        public UserItem item;

        public BaseActivity context;

        public LinearRecommendationViewHolder(final View view, final BaseActivity context, final boolean isShowFollowBtn) {
            super(view);
            this.context = context;
            this.isShowFollowBtn = isShowFollowBtn;
            profilePhotoIV = (ImageView) view.findViewById(R.id.profilePhotoIV);
            nickTV = (TextView) view.findViewById(R.id.nickTV);
            nameTV = (TextView) view.findViewById(R.id.nameTV);
            followTV = (TextView) view.findViewById(R.id.followTV);

            itemLikedLL = (LinearLayout) view.findViewById(R.id.itemLikedLL);
            dividerLL = (LinearLayout) view.findViewById(R.id.dividerLL);

            // Width and height both use the same dimension, so avatars are requested as square
            // thumbnails.
            targetSize = new ImageSize(context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height),
                    context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height));

            // Initial visibility only; update() sets it again for each bound user.
            if (isShowFollowBtn) {
                followTV.setVisibility(View.VISIBLE);
            } else {
                followTV.setVisibility(View.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    context.openUserProfile(user);
                }
            });
        }

        public void update() {
            user = item.getPeer();
            // These defaults leave both texts empty and the avatar null when the row has no Peer.
            String nick = "";
            String name = "";
            String avatar = null;

            if (user != null) {
                avatar = user.getAvatarThumbOrImageUrl();
                nick = user.getNick();
                name = user.getFullName();

                // The follow button is hidden on the current user's own row and on rows that have
                // no user.
                if (isShowFollowBtn && !App.isCurrentUser(user)) {
                    followTV.setVisibility(View.VISIBLE);
                } else {
                    followTV.setVisibility(View.GONE);
                }

            } else {
                followTV.setVisibility(View.GONE);
            }

            if (isShowFollowBtn) {
                setFollowBtnText();

                // A new listener replaces the previous one on each bind. This works because the
                // listener reads the user field instead of a captured value.
                followTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (user != null) {
                            // The event gets the following state as it was before the click. The
                            // Peer is then flipped locally and the button restyled at once,
                            // without waiting for any reply.
                            Bus.get().post(new FollowEvent(user.getId(), user.isFollowing()));
                            Tracer.print("clickFollow");
                            user.setFollowing(!user.isFollowing());
                            LinearRecommendationViewHolder.this.setFollowBtnText();
                        }
                    }
                });
            }

            // Clearing the bitmap first keeps a recycled row from showing the previous user's
            // avatar while the new one loads.
            profilePhotoIV.setImageBitmap(null);
            // A NonViewAware target built from targetSize makes the loader size and crop by that
            // square rather than by the ImageView's measured bounds.
            final ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
            GraphicsUtils.displayRoundedImage(App.get(), avatar, profilePhotoIV, imageAware);

            ViewHelper.showVip(nickTV, user);

            // An empty postId means plain browsing: the avatar and both names open the profile.
            // Otherwise a tap on any of the three views posts a PostSentEvent with that post id
            // and the user's id and chat room id.
            if (TextUtils.isEmpty(postId)) {
                context.setUserProfileClickListener(user, profilePhotoIV);
                AppTextUtils.setProfileLink(context, nickTV, nick, user);
                AppTextUtils.setProfileLink(context, nameTV, name, user);
            } else {
                nickTV.setText(nick);
                nameTV.setText(name);

                profilePhotoIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (user != null) {
                            Bus.get().post(new PostSentEvent(postId, user.getId(), user.getChatRoomId()));
                        }
                    }
                });

                nickTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (user != null) {
                            Bus.get().post(new PostSentEvent(postId, user.getId(), user.getChatRoomId()));
                        }
                    }
                });

                nameTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (user != null) {
                            Bus.get().post(new PostSentEvent(postId, user.getId(), user.getChatRoomId()));
                        }
                    }
                });
            }
        }

        public void setFollowBtnText() {
            final String followText;

            // Not following gives flat cyan text with the follow label. Following gives a cyan
            // rounded background, white text and the unfollow label.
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
