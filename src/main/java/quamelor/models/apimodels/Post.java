/*
 * Holds one post as parsed from server JSON: its media, author (a user or a room), latest
 * comments, counters and moment flags. Field names map through @Key for the Google HTTP client
 * parser and @SerializedName for Gson. Media getters go through PostImageContainer and return null
 * or 0 when no image is attached. Preview code reads the first three comments by position through
 * the numbered getters. update() merges a refreshed copy into this instance so that views already
 * holding it stay current. Two posts count as equal when their media matches, not their ids.
 */
package quamelor.models.apimodels;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quamelor.utils.Utils;
import quamelor.utils.helpers.SyncHelper;

public class Post implements Serializable {

    /**
     * Author id as sent by the server. It is kept separately from the user object below and is not
     * derived from it.
     */
    @Key("user_id") @SerializedName("user_id") private String userId;
    /**
     * Ordered list whose first three entries feed the getComment1..3 previews. addCommentToStart
     * inserts new entries at index 0.
     */
    @Key private List<PostComment> comments;
    /**
     * Wraps both the picture and an optional video. Every media accessor below returns null or 0
     * when this is null.
     */
    @Key private PostImageContainer image;
    @Key private ServerLocation location;
    @Key private String description;
    @Key private String id;
    @Key("created_at") @SerializedName("created_at") private long createdAt;
    @Key("updated_at") @SerializedName("updated_at") private long updatedAt;
    @Key("likes_count") @SerializedName("likes_count") private int likesCount;
    @Key("comments_count") @SerializedName("comments_count") private int commentsCount;
    @Key("views_count") @SerializedName("views_count") private int viewsCount;
    @Key("moment_seen") @SerializedName("moment_seen") private boolean momentSeen;
    @Key private boolean liked;
    @Key private BaseServerUser user;
    @Key private Room band;
    @Key("hashtags") @SerializedName("hashtags") private List<String> hashTags;
    /**
     * Carries only the Gson annotation, so the Google client parser leaves this at 0 and only Gson
     * fills it.
     */
    @SerializedName("moment_duration_ms") private long momentDurationMs;
    /**
     * Local state with no JSON annotation. It holds the id of a comment for the UI to select.
     */
    private String commentIdToSelect;
    /**
     * Transient, so Java serialization drops it: after a Post passes through a Bundle or Intent as
     * Serializable, this is null.
     */
    private transient SyncHelper.Source file;
    private boolean mIsShowMomentsSection;

    /**
     * Parses the container's video URL. It returns null rather than an empty Uri when there is no
     * container or no video.
     */
    public Uri getVideoURI() {
        final Uri videoUri;

        if (image == null) {
            videoUri = null;
        } else {
            String videoUrl = image.getVideoUrl();

            if (videoUrl == null) {
                videoUri = null;
            } else {
                videoUri = Uri.parse(videoUrl);
            }
        }

        return videoUri;
    }

    public String getVideoUrl() {
        return image == null ? null : image.getVideoUrl();
    }

    public String getVideoRawUrl() {
        return image == null ? null : image.getVideoRawUrl();
    }

    public double getVideoDuration() {
        return image == null ? 0 : image.getVideoDuration();
    }

    /**
     * A post counts as a video only when its container has a non-empty video URL; an empty string
     * counts the same as a missing one.
     */
    public boolean isVideo() {
        return !(image == null || TextUtils.isEmpty(image.getVideoUrl()));
    }

    public boolean isActiveMoment() {
        return false;
    }

    /**
     * Removes the comments whose ids appear in the given list and lowers commentsCount by the
     * number actually found. For example, with comments a, b, c, a count of 10 and ids [b, x],
     * only b matches, so the count becomes 9 and x is ignored. Matches are gathered first and
     * removed afterwards, because removing entries inside the for-each loop would throw
     * ConcurrentModificationException.
     */
    public void deleteComments(List<String> commentsToDeleteIds) {
        if (comments == null
                || comments.size() == 0
                || commentsToDeleteIds == null
                || commentsToDeleteIds.size() == 0) {
            return; // Nothing to do
        }

        final List<PostComment> commentsToDelete = new ArrayList<>();

        for (PostComment c : comments) {
            if (c == null) {
                continue;
            }

            for (String cToD : commentsToDeleteIds) {
                // TextUtils.equals treats two nulls as equal, so a null id in the list matches a
                // comment whose id is null.
                if (TextUtils.equals(cToD, c.getId())) {
                    commentsToDelete.add(c);
                    break;
                }
            }
        }

        // The count is adjusted by the number of matches, not by the length of the id list, so ids
        // that are unknown or repeated do not push it down further.
        commentsCount = commentsCount - commentsToDelete.size();
        comments.removeAll(commentsToDelete);
    }

    /**
     * Copies the counters, timestamps and liked/seen flags from a refreshed copy of the post.
     * Media, author, description and hashtags stay as they are.
     */
    public void update(Post post) {
        if (post == null) {
            return;
        }
        final List<PostComment> list = post.getComments();
        // A refresh without a comments list keeps the current comments instead of clearing them,
        // but commentsCount below is still overwritten.
        if (list != null) {
            comments = list;
        }
        likesCount = post.getLikesCount();
        updatedAt = post.getUpdatedAt();
        viewsCount = post.getViewsCount();
        commentsCount = post.getCommentsCount();
        momentSeen = post.isMomentSeen();
        createdAt = post.getCreatedAt();
        liked = post.isLiked();
    }

    public int getAnimationSecRest() {
        return 0;
    }

    /**
     * Replaces the author object of every comment written by currentUser, matched by id, so that
     * edited profile data shows in the comments. It returns whether any comment matched.
     * currentUser must be non-null whenever there is a comment with a user, because its id is read
     * inside the loop.
     */
    public boolean updateCurrentUserProfileInComments(BaseServerUser currentUser) {
        boolean isThereCurrentUserComments;

        if (getComments() == null) {
            isThereCurrentUserComments = false;
        } else {
            isThereCurrentUserComments = false;

            for (PostComment comment : getComments()) {
                if (comment != null
                        && comment.getUser() != null
                        && TextUtils.equals(currentUser.getId(), comment.getUser().getId())) {
                    comment.setUser(currentUser);
                    isThereCurrentUserComments = true;
                }
            }
        }

        return isThereCurrentUserComments;
    }

    public boolean isNeedStartUnBlur() {
        return false;
    }

    public void setNeedStartUnBlur(boolean isNeedStartUnBlur) {
    }

    public long getMomentStartAt() {
        return 0;
    }

    public void setMomentStartAt(long momentStartAt) {
    }

    public boolean isMomentShown() {
        return false;
    }

    public void setMomentShown(boolean isMomentShown) {
    }

    public boolean isMomentAnimationStarted() {
        return false;
    }

    public void setMomentAnimationStarted(boolean isMomentAnimationStarted) {
    }

    public List<String> getHashTags() {
        return hashTags;
    }

    public void setHashTags(List<String> hashTags) {
        this.hashTags = hashTags;
    }

    public long getMomentDurationMs() {
        return momentDurationMs;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    /**
     * Creates the list lazily so that a post parsed without comments can still take a first new
     * comment. commentsCount is left for the caller to adjust.
     */
    public void addCommentToStart(PostComment comment) {

        if (comments == null) {
            comments = new ArrayList<>();
        }

        comments.add(0, comment);
    }

    public String getImageUrl() {
        return image == null || image.getImg() == null ? null : image.getImg().getUrl();
    }

    /**
     * Returns the thumbnail URL, or the full image URL when no thumbnail is set; see
     * PostImageContainer.
     */
    public String getThumbOrImageUrl() {
        return image == null ? null : image.getThumbOrImageUrl();
    }

    public String getGridOrImageUrl() {
        return image == null ? null : image.getGridOrImageUrl();
    }

    /**
     * Returns 0 when there is no image, so callers have to handle that value before using the
     * ratio to size a view.
     */
    public float getImageRatio() {
        return image == null || image.getImg() == null ? 0 : image.getImg().getAspectRatio();
    }

    public BaseServerUser getUser() {
        return user;
    }

    public void setUser(BaseServerUser user) {
        this.user = user;
    }

    public void setBand(Room band) {
        this.band = band;
    }

    public Room getBand() {
        return band;
    }

    public String getFormattedTime(Context ctx) {
        // Formats createdAt as a relative period through the app's Utils.
        return Utils.formatTimeAsPeriodAgo(ctx, createdAt);
    }

    /**
     * Reads the comment at index 0. It returns null when the list is missing or empty, or when
     * that entry is null. The other numbered getters use indexes 1 and 2 and require at least that
     * many entries.
     */
    public String getComment1() {
        String comment1 = null;

        if (comments != null && comments.size() > 0) {
            PostComment postComment1 = comments.get(0);

            if (postComment1 != null) {
                comment1 = postComment1.getContent();
            }
        }

        return comment1;
    }


    public String getComment1ID() {
        String comment1 = null;

        if (comments != null && comments.size() > 0) {
            PostComment postComment1 = comments.get(0);

            if (postComment1 != null) {
                comment1 = postComment1.getId();
            }
        }

        return comment1;
    }


    /**
     * Returns null if the comment exists but has no user, as well as in every case where
     * getComment1() returns null.
     */
    public String getNameAuthorOfComment1() {
        String authorOfComment1Name = null;

        if (comments != null && comments.size() > 0) {
            PostComment postComment1 = comments.get(0);

            if (postComment1 != null) {
                BaseServerUser authorOfComment1 = postComment1.getUser();

                if (authorOfComment1 != null) {
                    authorOfComment1Name = authorOfComment1.getNick();
                }
            }
        }

        return authorOfComment1Name;
    }

    public String getComment2() {
        String comment2 = null;
        if (comments != null && comments.size() > 1) {
            PostComment postComment2 = comments.get(1);
            if (postComment2 != null) {
                comment2 = postComment2.getContent();
            }
        }
        return comment2;
    }

    public String getComment2Id() {
        String comment2 = null;
        if (comments != null && comments.size() > 1) {
            PostComment postComment2 = comments.get(1);
            if (postComment2 != null) {
                comment2 = postComment2.getId();
            }
        }
        return comment2;
    }


    public String getNameAuthorOfComment2() {
        String authorOfComment2Name = null;

        if (comments != null && comments.size() > 1) {
            PostComment postComment2 = comments.get(1);

            if (postComment2 != null) {
                BaseServerUser authorOfComment2 = postComment2.getUser();

                if (authorOfComment2 != null) {
                    authorOfComment2Name = authorOfComment2.getNick();
                }
            }
        }
        return authorOfComment2Name;
    }

    public String getComment3() {
        String comment3 = null;
        if (comments != null && comments.size() > 2) {
            PostComment postComment3 = comments.get(2);
            if (postComment3 != null) {
                comment3 = postComment3.getContent();
            }
        }
        return comment3;
    }

    public String getComment3Id() {
        String comment3 = null;
        if (comments != null && comments.size() > 2) {
            PostComment postComment3 = comments.get(2);
            if (postComment3 != null) {
                comment3 = postComment3.getId();
            }
        }
        return comment3;
    }

    public String getNameAuthorOfComment3() {
        String authorOfComment3Name = null;

        if (comments != null && comments.size() > 2) {
            PostComment postComment3 = comments.get(2);

            if (postComment3 != null) {
                BaseServerUser authorOfComment3 = postComment3.getUser();

                if (authorOfComment3 != null) {
                    authorOfComment3Name = authorOfComment3.getNick();
                }
            }
        }

        return authorOfComment3Name;
    }

    /**
     * Builds a Peer from the comment at index 0 through PostComment.getPeer(). It returns null
     * when that comment does not exist.
     */
    public Peer getAuthorOfComment1() {
        Peer authorOfComment1 = null;

        if (comments != null && comments.size() > 0) {
            PostComment postComment1 = comments.get(0);

            if (postComment1 != null) {
                authorOfComment1 = postComment1.getPeer();
            }
        }

        return authorOfComment1;
    }

    public Peer getAuthorOfComment2() {
        Peer authorOfComment2 = null;

        if (comments != null && comments.size() > 1) {
            PostComment postComment2 = comments.get(1);

            if (postComment2 != null) {
                authorOfComment2 = postComment2.getPeer();
            }
        }

        return authorOfComment2;
    }

    public Peer getAuthorOfComment3() {
        Peer authorOfComment3 = null;

        if (comments != null && comments.size() > 2) {
            PostComment postComment3 = comments.get(2);

            if (postComment3 != null) {
                authorOfComment3 = postComment3.getPeer();
            }
        }

        return authorOfComment3;
    }

    public String getLocationName() {
        return location == null ? null : location.getName();
    }

    // =====================
    // boilerplate :(
    // =====================
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<PostComment> getComments() {
        return comments;
    }

    public void setComments(List<PostComment> comments) {
        this.comments = comments;
    }

    public PostImageContainer getImage() {
        return image;
    }

    public void setImage(PostImageContainer image) {
        this.image = image;
    }

    public ServerLocation getLocation() {
        return location;
    }

    public void setLocation(ServerLocation location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isMomentSeen() {
        return momentSeen;
    }

    public void setMomentSeen(boolean momentSeen) {
        this.momentSeen = momentSeen;
    }

    public String getCommentIdToSelect() {
        return commentIdToSelect;
    }

    public void setCommentIdToSelect(String commentIdToSelect) {
        this.commentIdToSelect = commentIdToSelect;
    }

    public void setFile(SyncHelper.Source file) {
        this.file = file;
    }

    public SyncHelper.Source getFile() {
        return file;
    }

    /**
     * Equality ignores id, author and counters. Two posts are equal when they agree on being a
     * video and have the same image URL and the same video URL. For example, two posts with no
     * image at all are equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        boolean res = false;

        if (obj instanceof Post) {
            Post otherPost = (Post) obj;
            res = Boolean.compare(isVideo(), otherPost.isVideo()) == 0
                    && TextUtils.equals(getImageUrl(), otherPost.getImageUrl())
                    && TextUtils.equals(getVideoUrl(), otherPost.getVideoUrl());
        }

        return res;
    }

    @Override
    public int hashCode() {
        // Combines the same three values that equals() compares, using the multiplier 31, so equal
        // posts hash alike. A post with no image hashes to 0.
        final String imageUrl = getImageUrl();
        final String videoUrl = getVideoUrl();
        int result = isVideo() ? 1 : 0;
        result = 31 * result + (imageUrl == null ? 0 : imageUrl.hashCode());
        result = 31 * result + (videoUrl == null ? 0 : videoUrl.hashCode());
        return result;
    }

    /**
     * Returns a new Peer around this post's own user and band objects, or null when neither was
     * sent.
     */
    public Peer getPeer() {
        return Peer.newInstance(user, band);
    }

    public boolean isShowMomentsSection() {
        return mIsShowMomentsSection;
    }

    public void setShowMomentsSection(boolean showMomentsSection) {
        mIsShowMomentsSection = showMomentsSection;
    }

}
