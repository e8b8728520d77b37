/*
 * User record as returned by the server. Fields are mapped both by google-http-client @Key and by
 * Gson @SerializedName, which covers snake_case names such as full_name and has_moments. Identity
 * is the id alone: equals and hashCode ignore every other field, so two records with the same id
 * but different names or counts are equal and collapse into one entry in sets and maps. The band
 * fields and chatRoomId are handled apart from the @Key mapping, through their own setters.
 */
package quamelor.models.apimodels;

import android.text.TextUtils;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseServerUser implements Serializable {

    /**
     * Carries no serialization annotation, unlike the fields below. It is set through
     * setChatRoomId or copied by the copy constructor.
     */
    private String chatRoomId;

    @Key
    private String id;

    /**
     * No-argument constructor so the mappers can create an instance before filling its fields.
     */
    public BaseServerUser() {
    }

    public BaseServerUser(String id, String fullName, String nick) {
    }

    /**
     * Field-by-field copy. avatar ends up as the same PostImageContainer reference, not a new
     * container, so changes made inside it show in both users.
     */
    public BaseServerUser(BaseServerUser userToCopy){
        this.avatar = userToCopy.avatar;
        this.status = userToCopy.status;
        this.fullName = userToCopy.fullName;
        this.is_vip = userToCopy.is_vip;
        this.nick = userToCopy.nick;
        this.id = userToCopy.id;
        this.followingCount = userToCopy.followingCount;
        this.followersCount = userToCopy.followersCount;
        this.postsCount = userToCopy.postsCount;
        this.hasMoments = userToCopy.hasMoments;
        this.following = userToCopy.following;
        this.phone = userToCopy.phone;
        this.bandsCount = userToCopy.bandsCount;
        this.chatRoomId = userToCopy.chatRoomId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Key
    private PostImageContainer avatar;
    @Key
    private String status;

    @SerializedName("full_name")
    @Key("full_name")
    private String fullName;

    @SerializedName("is_vip")
    @Key("is_vip")
    private boolean is_vip;
    @Key
    private String nick;
    @SerializedName("following_count")
    @Key("following_count")
    private int followingCount;
    @SerializedName("followers_count")
    @Key("followers_count")
    private int followersCount;
    @SerializedName("posts_count")
    @Key("posts_count")
    private int postsCount;
    @SerializedName("has_moments")
    @Key("has_moments")
    private boolean hasMoments;
    @Key
    private boolean following;
    @Key
    private String phone;
    @SerializedName("bands_count")
    @Key("bands_count")
    private int bandsCount;

    public String getAvatarThumbOrImageUrl() {

        //Thumbnail if there is one, otherwise the full image.
        return avatar == null ? null : avatar.getThumbOrImageUrl();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isVip() {
        return is_vip;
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

    public PostImageContainer getAvatar() {
        return this.avatar;
    }

    /**
     * Returns null when no avatar container is set, instead of throwing.
     */
    public PostImage getAvatarPostImage() {
        return avatar != null ? avatar.getImg() : null;
    }

    /**
     * Returns null if either the container or its image is missing, so callers need only one null
     * check.
     */
    public String getAvatarUrl() {
        if (avatar != null && avatar.getImg() != null) {
            return avatar.getImg().getUrl();
        }
        return null;
    }

    public void setAvatar(PostImageContainer avatar) {
        this.avatar = avatar;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getPostsCount() {
        return postsCount;
    }

    public void setPostsCount(int postsCount) {
        this.postsCount = postsCount;
    }

    public boolean isHasMoments() {
        return hasMoments;
    }

    public void setHasMoments(boolean hasMoments) {
        this.hasMoments = hasMoments;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public String getChatRoomId() {
        return this.chatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public int getBandsCount() {
        return bandsCount;
    }

    public void setBandsCount(int bandsCount) {
        this.bandsCount = bandsCount;
    }

    /**
     * Two users are equal when both ids are null or when their ids are equal; all other fields are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseServerUser that = (BaseServerUser) o;

        return !(id != null ? !id.equals(that.id) : that.id != null);

    }

    @Override
    public int hashCode() {
        // Hashes the id alone, giving 0 for a null id, which keeps it consistent with equals.
        return id != null ? id.hashCode() : 0;
    }

    @SerializedName("band_role")
    private String bandRole;

    @SerializedName("band_invite_status")
    private String bandInviteStatus;

    public void setInviteStatus(String status){
        bandInviteStatus = status;
    }

    public void setBandRole(String role){
        bandRole = role;
    }

    /**
     * True when either the invite status or the band role is non-empty. TextUtils.isEmpty treats
     * null and zero-length text alike, so the result is false only when both are null or
     * zero-length.
     */
    public boolean isInvited(){
        return !TextUtils.isEmpty(bandInviteStatus) || !TextUtils.isEmpty(bandRole);
    }
}
