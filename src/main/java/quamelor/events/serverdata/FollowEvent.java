/*
 * Mutable holder for a user id and the isUnFollow flag, set by the constructor or setters; nothing
 * is validated, so a null id is kept as passed.
 */
package quamelor.events.serverdata;

public class FollowEvent {

    private String userId;
    private boolean isUnFollow;

    public FollowEvent (String userId, boolean isUnFollow) {
        this.userId = userId;
        this.isUnFollow = isUnFollow;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isUnFollow() {
        return isUnFollow;
    }

    public void setUnFollow(boolean isUnFollow) {
        this.isUnFollow = isUnFollow;
    }

}
