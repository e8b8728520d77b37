/*
 * Wraps either a user or a room (the room is called band here) so that profile and list code can
 * read names, avatars, counters and follow state without knowing which one it holds. Each accessor
 * checks isUser() and forwards the call to the matching object. Setters write through to that
 * object, and that same instance is held by whoever supplied it, such as a Post or
 * SearchResultItem. When both are set, the room wins. The factories return null rather than an
 * empty Peer when neither side is given.
 */
package quamelor.models.apimodels;

import java.io.Serializable;

import quamelor.utils.helpers.ViewHelper;

public class Peer implements Serializable {
    // ======================================
    // Public static methods
    // ======================================
    public static Peer newInstance(BaseServerUser user) {
        return newInstance(user, null);
    }

    public static Peer newInstance(Room room) {
        return newInstance(null, room);
    }

    /**
     * Central factory used by the two overloads and by Post and SearchResultItem. For example,
     * (null, null) gives null, (user, null) gives a user Peer, and (user, room) gives a room Peer.
     */
    public static Peer newInstance(BaseServerUser user, Room band) {
        final Peer peer;

        if (user == null && band == null) {
            peer = null;
        } else {
            peer = new Peer(user, band);
        }

        return peer;
    }

    // ======================================
    // Fields
    // ======================================
    BaseServerUser user;
    /**
     * Named band throughout, although its type is Room; whenever it is non-null it takes
     * precedence over user.
     */
    Room band;

    // ======================================
    // Constructor
    // ======================================
    @SuppressWarnings("WeakerAccess") // No need to warn public constructor
    public Peer(BaseServerUser user, Room band) {
        ViewHelper.assertHasItem(user, band);
        this.user = user;
        this.band = band;
    }

    // ======================================
    // Getters
    // ======================================
    public BaseServerUser getUser() {
        return user;
    }

    public Room getBand() {
        return band;
    }

    // ======================================
    // Public
    // ======================================
    public boolean isUser() {
        // True only when the room slot is empty, so a Peer holding both objects answers false here
        // and true in isBand(). The delegating methods below expect band to be non-null whenever
        // this is false, and the factory ensures that because it never builds a Peer with both
        // sides null.
        return user != null && band == null;
    }

    public boolean isBand() {
        return band != null;
    }

    public String getNick() {
        // Same dispatch pattern as every getter below: user when isUser(), otherwise band.
        return isUser() ? user.getNick() : band.getNick();
    }

    public String getAvatarThumbOrImageUrl() {
        return isUser() ? user.getAvatarThumbOrImageUrl() : band.getAvatarThumbOrImageUrl();
    }

    public String getFullName() {
        return isUser() ? user.getFullName() : band.getFullName();
    }

    public String getId() {
        return isUser() ? user.getId() : band.getId();
    }

    public boolean isFollowing() {
        return isUser() ? user.isFollowing() : band.isFollowing();
    }

    /**
     * Changes the wrapped object itself, not a copy, so a Post whose getPeer() produced this Peer
     * sees the new follow state too.
     */
    public void setFollowing(boolean following) {
        if (isUser()) {
            user.setFollowing(following);
        } else {
            band.setFollowing(following);
        }
    }

    public boolean isHasMoments() {
        return isUser() ? user.isHasMoments() : band.isHasMoments();
    }

    public boolean isVip() {
        return isUser() ? user.isVip() : band.isVip();
    }

    public void setChatRoomId(String id) {
        if (isUser()) {
            user.setChatRoomId(id);
        } else {
            band.setChatRoomId(id);
        }
    }

    public PostImageContainer getAvatar() {
        return isUser() ? user.getAvatar() : band.getAvatar();
    }

    public String getChatRoomId() {
        return isUser() ? user.getChatRoomId() : band.getChatRoomId();
    }

    public String getAvatarUrl() {
        return isUser() ? user.getAvatarUrl() : band.getAvatarUrl();
    }

    public int getPostsCount() {
        return isUser() ? user.getPostsCount() : band.getPostsCount();
    }

    /**
     * For a room this is always 0 because Room.getFollowingCount() returns a constant;
     * getBandsCount() behaves the same way.
     */
    public int getFollowingCount() {
        return isUser() ? user.getFollowingCount() : band.getFollowingCount();
    }

    /**
     * For a room this is the member count, since Room maps followers to membersCount.
     */
    public int getFollowersCount() {
        return isUser() ? user.getFollowersCount() : band.getFollowersCount();
    }

    public String getStatus() {
        return isUser() ? user.getStatus() : band.getStatus();
    }

    public int getBandsCount() {
        return isUser() ? user.getBandsCount() : band.getBandsCount();
    }

    public void setFullName(String userFullName) {
        if (isUser()) {
            user.setFullName(userFullName);
        } else {
            band.setFullName(userFullName);
        }
    }

    public void setId(String id) {
        if (isUser()) {
            user.setId(id);
        } else {
            band.setId(id);
        }
    }

    public void setNick(String userNick) {
        if (isUser()) {
            user.setNick(userNick);
        } else {
            band.setNick(userNick);
        }
    }

    public void setAvatar(PostImageContainer avatar) {
        if (isUser()) {
            user.setAvatar(avatar);
        } else {
            band.setAvatar(avatar);
        }
    }

    /**
     * Users have no request counter, so 0 is returned for them without touching user; only rooms
     * report pending requests.
     */
    public int getRequestsCount() {
        return isUser() ? 0 : band.getRequestsCount();
    }
}
