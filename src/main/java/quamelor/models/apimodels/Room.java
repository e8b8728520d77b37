/*
 * Describes a room (called band elsewhere) as sent by the server: profile text, avatar, counters,
 * follow and VIP flags, and the caller's role in it. Peer relies on its getter names mirroring the
 * user model. Where the room has no equivalent, the getter returns a constant or maps to another
 * counter. Role checks compare the raw role string.
 */
package quamelor.models.apimodels;

import android.text.TextUtils;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Room implements Serializable {
    @Key private PostImageContainer avatar;
    @Key private String status;
    @Key("full_name") @SerializedName("full_name") private String fullName;
    @Key private String nick;
    @Key private String id;
    @Key("members_count") @SerializedName("members_count") private int membersCount;
    @Key private String role;
    @Key private boolean following;
    @Key("has_moments") @SerializedName("has_moments") private boolean hasMoments;
    /**
     * The Java field keeps the underscore name, but the public accessor is isVip().
     */
    @Key("is_vip") @SerializedName("is_vip") private boolean is_vip;
    @Key private String phone;
    @Key("posts_count") @SerializedName("posts_count") private int postsCount;
    @Key("bands_count") @SerializedName("bands_count") private int bandsCount;
    @Key("requests_count") @SerializedName("requests_count") private int requestsCount;

    /**
     * Has no JSON annotation, so the Google client parser never fills it; it is set locally
     * through Peer.setChatRoomId.
     */
    private String chatRoomId;

    public PostImageContainer getAvatar() {
        return avatar;
    }

    public void setAvatar(PostImageContainer avatar) {
        this.avatar = avatar;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    /**
     * Returns null when there is no avatar; otherwise the thumbnail URL, falling back to the
     * full-size URL.
     */
    public String getAvatarThumbOrImageUrl() {
        return avatar == null ? null : avatar.getThumbOrImageUrl();
    }

    public String getRole() {
        return role;
    }

    /**
     * Exact, case-sensitive match on the role string. A null or unknown role makes isGuest,
     * isMember and isAdmin all false.
     */
    public boolean isGuest() {
        return TextUtils.equals(getRole(), "guest");
    }

    public boolean isMember() {
        return TextUtils.equals(getRole(), "member");
    }

    public boolean isAdmin() {
        return TextUtils.equals(getRole(), "admin");
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAvatarUrl() {
        return avatar == null || avatar.getImg() == null ? null : avatar.getImg().getUrl();
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isHasMoments() {
        return hasMoments;
    }

    public boolean isVip() { return is_vip; }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public int getPostsCount() {
        return postsCount;
    }

    /**
     * Rooms follow nothing, so this is a constant 0; getBandsCount below works the same way, and
     * Peer passes both zeros through unchanged.
     */
    public int getFollowingCount() {
        return 0;
    }

    /**
     * A room's followers are its members, so this returns membersCount.
     */
    public int getFollowersCount() {
        return getMembersCount();
    }

    public int getBandsCount() {
        return 0;
    }

    public int getRequestsCount() {
        return requestsCount;
    }
}
