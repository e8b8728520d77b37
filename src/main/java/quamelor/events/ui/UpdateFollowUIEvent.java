/*
 * Mutable holder for a user id and the isUnFollow flag, set by the constructor or setters; neither
 * value is checked, so a null id is stored unchanged.
 */
package quamelor.events.ui;

public class UpdateFollowUIEvent {

    private String userId;
    private boolean isUnFollow;

    public UpdateFollowUIEvent(String userId, boolean isUnFollow) {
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

    public void setUnFollow(boolean unFollow) {
        isUnFollow = unFollow;
    }

}
