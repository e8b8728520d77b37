/*
 * Turns Notification items into ListView rows that show an author, a time, a type icon, a text
 * built from the notification's type string, an optional thumbnail with a tap target, and a
 * horizontal strip of posts. The strip is handled by a NotificationsPostsAdapter that each row
 * owns. The int type field picks between two modes. The friend mode summarizes other users'
 * activity with nick lists and counts, while the other mode describes actions on the viewer's
 * content. addAllToTop inserts items at the front of the list. When setStartCommentPosition was
 * called beforehand, it scrolls the ListView once to the item whose key matches the stored id.
 */
package quamelor.adapters;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Notification;
import quamelor.models.apimodels.NotificationComment;
import quamelor.models.apimodels.NotificationData;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.PostComment;
import quamelor.models.apimodels.Room;
import quamelor.utils.AppTextUtils;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppListView;

/**
 * Backs a ListView through getView, and fills the LoadableListViewInterface contract through
 * addAll, addAllToTop and removeAll, each of which refreshes with notifyDataSetChanged.
 */
public class NotificationsAdapter extends BaseListAdapter<Notification> implements
        LoadableListViewInterface {

    private BaseActivity context;
    /**
     * Square pixel size for the avatar, taken from small_profile_photo_height, so that the image
     * loader decodes avatars at row size.
     */
    private ImageSize avatarTargetSize;

    /**
     * Compared with FRIEND_TYPE to choose the wording, whether links in the text are tappable, and
     * the key that addAllToTop matches for scrolling. Inside getView a local String named type
     * shadows it, so the code there reads it as this.type.
     */
    private int type;
    /**
     * When true, addAllToTop replaces the whole list with the new items instead of putting them in
     * front of the old ones.
     */
    private boolean isClearBeforeAddToTop;

    /**
     * Pending scroll target: an item id, or in friend mode a createdAt value written as a string.
     * It is cleared once matched, so the jump happens only once.
     */
    private String startCommentId = null;
    /**
     * ListView to scroll when startCommentId matches. It is dropped after the scroll so that no
     * reference is held afterwards.
     */
    private ListView listView = null;

    public NotificationsAdapter(BaseActivity context, List<Notification> lists,
            boolean isClearBeforeAddToTop, int type) {
        super(lists);

        this.context = context;

        this.type = type;
        this.isClearBeforeAddToTop = isClearBeforeAddToTop;

        // The value is returned in pixels, which is the unit ImageSize expects.
        int profilePhotoSize = context.getResources().getDimensionPixelSize(R.dimen
                .small_profile_photo_height);
        avatarTargetSize = new ImageSize(profilePhotoSize, profilePhotoSize);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A row view is inflated and wired only when no recycled view is offered. The nested
        // horizontal list and its adapter are built once per row view, so later binds only call
        // setData on them.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.item_notification, parent, false);

            holder = new ViewHolder();

            holder.profilePhotoIV = (ImageView) convertView.findViewById(R.id.profilePhotoIV);
            holder.authorTV = (TextView) convertView.findViewById(R.id.authorTV);
            holder.timeTV = (TextView) convertView.findViewById(R.id.timeTV);
            holder.textTV = (TextView) convertView.findViewById(R.id.textTV);
            holder.photoIconIV = (ImageView) convertView.findViewById(R.id.photoIconIV);
            holder.notificationTypeIV = (ImageView) convertView.findViewById(R.id
                    .notificationTypeIV);
            holder.dividerLL = (LinearLayout) convertView.findViewById(R.id.dividerLL);
            holder.postsRV = (AppListView) convertView.findViewById(R.id.postsRV);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            holder.postsRV.setLinearLayoutManager(layoutManager);
            // With no item animator, a recycled row's strip swaps its content at once through
            // setData, without change animations.
            holder.postsRV.setItemAnimator(null);

            // The strip starts empty. Its real content is set at the end of each getView call.
            List<Post> posts = new ArrayList<Post>();
            holder.adapter = new NotificationsPostsAdapter(context, posts);
            holder.postsRV.setAdapter(holder.adapter);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The defaults below are what a row shows when the item is null: empty text, no images, no
        // type icon and no click targets.
        final Notification item = getItem(position);
        String time = "";
        String author = "";
        String text = "";
        String avatar = null;
        String photoUrl = null;
        Drawable typeImage = null;
        Peer user = null;
        boolean isShowPhoto = true;
        String commentId = null;
        Post post = null;
        Room band = null;
        List<Post> posts = null;
        List<NotificationComment> comments = null;
        NotificationComment comment = null;
        int number = 0;

        // Links inside the text are tappable only in friend mode. In the other mode the whole text
        // instead opens the post or room, as set further down.
        boolean isOpenLinks = false;
        if (type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE) {
            isOpenLinks = true;
        }

        if (item != null) {
            time = item.getFormattedTime(context);
            posts = item.getPosts();
            List<BaseServerUser> users = item.getUsers();
            post = item.getPost();
            band = item.getBand();
            comments = item.getComments();
            number = item.getNumber();

            // A single-element list is folded into the single-item path. One post becomes post, so
            // it shows as the thumbnail and the strip stays hidden; one comment becomes comment.
            // The branches are exclusive, and in friend mode the thumbnail is hidden when neither
            // fold applies. For example, posts of size 3 with no post leaves posts for the strip
            // and hides the thumbnail.
            if (post == null && posts != null && posts.size() == 1) {
                post = posts.get(0);
                posts = null;
            } else if (comments != null && comments.size() == 1) {
                comment = comments.get(0);
                comments = null;
            } else if (type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE) {
                isShowPhoto = false;
            }

            // Unknown type strings keep the like icon and leave the text empty.
            int typeImageId = R.drawable.ic_avatar_like;
            String type = item.getType();
            NotificationData data;
            // A switch on a String throws NullPointerException when the value is null, so getType
            // must return a non-null value here.
            switch (type) {
                case "follow":
                    typeImageId = R.drawable.ic_avatar_add;
                    // In friend mode the text lists the nicks of the followers through
                    // addUsersNicks. Follow rows never show a thumbnail.
                    if (this.type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE) {
                        text = addUsersNicks(context.getString(R.string.started_follow), users,
                                posts, post, number);
                    } else {
                        text = context.getString(R.string.started_following_you);
                    }
                    isShowPhoto = false;
                    break;

                case "post-like":
                    typeImageId = R.drawable.ic_avatar_like;
                    if (this.type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE) {
                        // posts is still non-null here only when the fold above did not take a
                        // single post out. For example, three posts format liked_n_photos with 3.
                        if (posts != null) {
                            text = String.format(context.getString(R.string.liked_n_photos),
                                    posts.size());
                        } else {
                            text = context.getString(R.string.liked_photo);
                        }
                    } else {
                        text = context.getString(R.string.liked_your_photo);
                    }
                    break;

                case "post-comment":
                    typeImageId = R.drawable.ic_avatar_comment;
                    if (this.type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE) {
                        // Several comments turn into a strip of their posts. Each post is tagged
                        // with its comment id, so tapping it in the strip selects that comment.
                        // Entries that lack a post or a comment are dropped, but the count in the
                        // text still uses comments.size().
                        if (comments != null) {
                            text = String.format(context.getString(R.string.comment_n_photo),
                                    comments.size());
                            posts = new ArrayList<>();
                            for (NotificationComment c : comments) {
                                if (c != null) {
                                    Post p = c.getPost();
                                    PostComment pc = c.getComment();
                                    if (p != null && pc != null) {
                                        p.setCommentIdToSelect(pc.getId());
                                        posts.add(p);
                                    }
                                }
                            }
                        } else if (comment != null) {
                            text = context.getString(R.string.comment_photo);
                            PostComment c = comment.getComment();
                            if (c != null) {
                                text += ": " + c.getContent();
                                commentId = c.getId();
                            }
                            post = comment.getPost();
                        }
                    } else {
                        // For the viewer's own photo, the comment text and id come from the item's
                        // data object, and each is used only when present.
                        text = context.getString(R.string.comment_your_photo);

                        data = item.getData();
                        if (data != null && !TextUtils.isEmpty(data.getCommentContent())) {
                            text += ": " + data.getCommentContent();
                        }

                        if (data != null) {
                            commentId = data.getCommentId();
                        }
                    }
                    break;

                case "mention-in-post-comment":
                    typeImageId = R.drawable.ic_avatar_mentioned;
                    text = context.getString(R.string.mentioned_you_in_comment);

                    // The mentioning comment's content and id come from data, in the same way as
                    // in the own-photo comment case.
                    data = item.getData();
                    if (data != null && !TextUtils.isEmpty(data.getCommentContent())) {
                        text += ": " + data.getCommentContent();
                    }
                    if (data != null) {
                        commentId = data.getCommentId();
                    }
                    break;

                case "mention-in-post-description":
                    typeImageId = R.drawable.ic_avatar_mentioned;
                    text = context.getString(R.string.mentioned_you_in_photo);

                    // The post description is appended only when it is non-empty.
                    data = item.getData();
                    if (data != null && !TextUtils.isEmpty(data.getPostDescription())) {
                        text += ": " + data.getPostDescription();
                    }
                    break;

                case "band-invite":
                    typeImageId = R.drawable.ic_avatar_add_room;
                    // Any exception while building the text, such as a null band, leaves text
                    // empty and the row still binds. The next two cases follow the same pattern.
                    try {
                        text = App.get().getString(R.string.invited_you_to_the,
                                item.getBand().getFullName());
                    } catch (Exception ex) {

                    }
                    break;

                case "band-accept":
                    typeImageId = R.drawable.ic_avatar_add_room;
                    try {
                        text = App.get().getString(R.string.you_joined_to,
                                item.getBand().getFullName());
                    } catch (Exception ex) {

                    }
                    break;

                case "band-request":
                    typeImageId = R.drawable.ic_avatar_add;
                    try {
                        text = App.get().getString(R.string.wants_to_join_the,
                                item.getBand().getFullName());
                    } catch (Exception ex) {

                    }
                    break;
            }

            typeImage = context.getResources().getDrawable(typeImageId);

            // The author and the avatar come from the notification's peer, not from the post's
            // owner.
            user = item.getPeer();
            if (post != null) {
                photoUrl = post.getThumbOrImageUrl();
            }
            // The room avatar is assigned after the post thumbnail, so when both exist the room
            // image wins.
            if (band != null) {
                photoUrl = band.getAvatarThumbOrImageUrl();
            }
            if (user != null) {
                author = user.getNick();
                avatar = user.getAvatarThumbOrImageUrl();
            }
        }

        holder.notificationTypeIV.setImageDrawable(typeImage);
        holder.timeTV.setText(time);
        // isOpenLinks decides whether links in the text react to taps, which matches the
        // text-click choice made below.
        AppTextUtils.checkLinksAndSetText(context, holder.textTV, text, false, isOpenLinks, -1, 0,
                null);
        AppTextUtils.setProfileLink(context, holder.authorTV, author, user);
        ViewHelper.showVip(holder.authorTV, user);

        // NonViewAware with a fixed target size lets the loader decode without measuring the view.
        // Clearing the bitmap first keeps a recycled row from showing the previous avatar while
        // the new one loads.
        ImageAware imageAware = new NonViewAware(avatarTargetSize, ViewScaleType.CROP);
        holder.profilePhotoIV.setImageBitmap(null);
        GraphicsUtils.displayRoundedImage(context, avatar, holder.profilePhotoIV, imageAware);

        context.setUserProfileClickListener(user, holder.profilePhotoIV);

        // Both listeners are reset first because rows are recycled. Without the reset, a row whose
        // item has no post and no room would keep the previous item's tap target.
        if (isShowPhoto) {
            holder.photoIconIV.setVisibility(View.VISIBLE);
            holder.photoIconIV.setOnClickListener(null);
            holder.textTV.setOnClickListener(null);

            ImageLoader.getInstance().displayImage(photoUrl, holder.photoIconIV);
            final Post postFinal = post;
            Peer user2 = null;
            if (post != null) {
                user2 = post.getPeer();
            }
            final Peer userFinal = user2;
            final String commentIdFinal = commentId;

            // Opening the post needs both the post and its peer. The comment id may be null and
            // only selects a comment in the detail screen. The text gets the same action only when
            // links are not tappable, so that taps on links are not taken over.
            if (userFinal != null && postFinal != null) {
                holder.photoIconIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startDetailPostActivity(postFinal, userFinal, commentIdFinal);
                    }
                });

                if (!isOpenLinks) {
                    holder.textTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startDetailPostActivity(postFinal, userFinal, commentIdFinal);
                        }
                    });
                }
            }

            // This flag is passed to openUserProfile so the profile screen knows it was reached
            // from an invitation.
            final boolean isBandInvite = TextUtils.equals(item.getType(), "band-invite");
            // The room listener is set after the post listener, so for an item that has both, the
            // room replaces the post as the thumbnail target.
            if (band != null) {
                final Room finalBand = band;

                holder.photoIconIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.openUserProfile(Peer
                                .newInstance(finalBand), isBandInvite);
                    }
                });

                if (!isOpenLinks) {
                    holder.textTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.openUserProfile(
                                    Peer.newInstance(finalBand),
                                    isBandInvite);
                        }
                    });
                }
            }
        } else {
            // Only the text listener needs clearing here, because the hidden thumbnail cannot
            // receive taps.
            holder.photoIconIV.setVisibility(View.GONE);

            holder.textTV.setOnClickListener(null);
        }

        // The divider is shown above every row except the first.
        if (position == 0) {
            holder.dividerLL.setVisibility(View.GONE);
        } else {
            holder.dividerLL.setVisibility(View.VISIBLE);
        }

        // The strip appears only when at least one post is left after the folding above.
        // setData(null) empties the inner adapter so a recycled row shows no stale posts.
        if (posts != null && posts.size() > 0) {
            holder.adapter.setData(posts);
            holder.postsRV.setVisibility(View.VISIBLE);
        } else {
            holder.adapter.setData(null);
            holder.postsRV.setVisibility(View.GONE);
        }

        return convertView;
    }

    private String addUsersNicks(String text, List<BaseServerUser> users, List<Post> posts,
            Post post, int allNumber) {
        if (text == null) {
            text = "";
        }
        int number = 0;

        if (users != null) {
            // j counts the nicks actually written, so a comma goes only between written nicks and
            // never before the first one.
            for (int i = 0, j = 0; i < users.size(); i++) {
                BaseServerUser u = users.get(i);
                if (u != null) {
                    boolean isSkip = false;
                    // Each entry is checked against all earlier entries by id. TextUtils.equals
                    // treats two null ids as equal, so only the first user with a null id is
                    // written.
                    for (int k = 0; k < i; k++) {
                        BaseServerUser tempUser = users.get(k);
                        if (tempUser != null && TextUtils.equals(tempUser.getId(), u.getId())) {
                            isSkip = true;
                            break;
                        }
                    }

                    if (!isSkip) {
                        String nick = u.getNick();
                        if (j > 0) {
                            text += ",";
                        }
                        text += " @" + nick;
                        j++;
                    }
                }
            }
            // The count is the full list size, including null entries and duplicates, and the
            // and_more figure is taken from it.
            number = users.size();

        } else if (posts != null) {
            for (int i = 0, j = 0; i < posts.size(); i++) {
                Post p = posts.get(i);
                if (p != null) {
                    BaseServerUser u = p.getUser();
                    if (u != null) {
                        boolean isSkip = false;
                        for (int k = 0; k < i; k++) {
                            Post tempPost = posts.get(k);
                            if (tempPost != null) {
                                BaseServerUser tempUser = tempPost.getUser();
                                if (tempUser != null && TextUtils.equals(tempUser.getId(), u
                                        .getId())) {
                                    isSkip = true;
                                    break;
                                }
                            }
                        }

                        if (!isSkip) {
                            String nick = u.getNick();
                            if (j > 0) {
                                text += ",";
                            }
                            text += " @" + nick;
                            j++;
                        }
                    }
                }
            }
            number = posts.size();

        } else if (post != null) {
            BaseServerUser u = post.getUser();
            if (u != null) {
                String nick = u.getNick();
                text += " @" + nick;
                number = 1;
            }
        }

        // No suffix is added when nothing was counted or when allNumber does not exceed the count,
        // which also covers a zero or negative allNumber.
        if (number != 0 && allNumber - number > 0) {
            text += " " + context.getString(R.string.and_more) + " " + (allNumber - number);
        }

        return text;
    }

    /**
     * Returns the createdAt of the first item, or -2 when the list is empty or the first item is
     * null.
     */
    public long getMaxPostCreatedAt() {
        long createdAt = -2;
        if (getList().size() > 0) {
            Notification item = getList().get(0);
            if (item != null) {
                createdAt = item.getCreatedAt();
            }
        }
        return createdAt;
    }

    @Override
    public void addAll(Collection objects) {
        if (objects == null || objects.size() == 0) {
            return;
        }

        getList().addAll(objects);
        notifyDataSetChanged();
    }

    @Override
    public void addAllToTop(Collection objects) {
        if (objects == null || objects.size() == 0) {
            return;
        }

        List<Notification> prevList = new ArrayList<>();
        prevList.addAll(getList());

        if (isClearBeforeAddToTop) {
            getList().clear();
        }

        getList().addAll(0, objects);
        notifyDataSetChanged();

        // A scroll is attempted only while a target is pending. The lists are compared position by
        // position, by createdAt in friend mode and by id otherwise. A size change or any mismatch
        // triggers the search. An unchanged list leaves the target pending for a later call.
        if (startCommentId != null && listView != null) {
            boolean isSetNewScroll = false;
            List<Notification> list = getList();
            if (list.size() == prevList.size()) {
                for (int i = 0; i < list.size(); i++) {
                    Notification n1 = list.get(i);
                    Notification n2 = prevList.get(i);
                    if (type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE) {
                        if (n1.getCreatedAt() != n2.getCreatedAt()) {
                            isSetNewScroll = true;
                            break;
                        }
                    } else {
                        if (!TextUtils.equals(n1.getId(), n2.getId())) {
                            isSetNewScroll = true;
                            break;
                        }
                    }
                }
            } else {
                isSetNewScroll = true;
            }
            if (isSetNewScroll) {
                // The first item whose key equals the target gets selected. In friend mode
                // createdAt is turned into a decimal string, so 1500 matches "1500". On a match
                // both fields are cleared so later refreshes do not jump back; with no match the
                // target stays pending.
                for (int i = 0; i < list.size(); i++) {
                    Notification n = list.get(i);
                    if (n != null) {
                        boolean equals;
                        if (type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE) {
                            equals = TextUtils.equals("" + n.getCreatedAt(), startCommentId);
                        } else {
                            equals = TextUtils.equals(n.getId(), startCommentId);
                        }
                        if (equals) {
                            startCommentId = null;
                            listView.setSelection(i);
                            listView = null;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The target is stored only when both arguments are non-null. Otherwise any earlier pending
     * target is kept.
     */
    public void setStartCommentPosition(ListView listView, String startCommentId) {
        if (listView != null && startCommentId != null) {
            this.listView = listView;
            this.startCommentId = startCommentId;
        }
    }

    @Override
    public void removeAll() {
        getList().clear();
        notifyDataSetChanged();
    }

    /**
     * Holds the views found once per row view, along with the inner adapter that is bound to
     * postsRV.
     */
    class ViewHolder {

        private ImageView profilePhotoIV;
        private TextView authorTV;
        private TextView timeTV;
        private TextView textTV;
        private ImageView photoIconIV;
        private ImageView notificationTypeIV;
        private LinearLayout dividerLL;
        private AppListView postsRV;
        private NotificationsPostsAdapter adapter;
    }
}
