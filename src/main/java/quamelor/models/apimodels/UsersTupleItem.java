/*
 * Describes one user in a relation list, with follow time, role and band invitation fields that
 * updateInvited copies into that user.
 */
package quamelor.models.apimodels;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UsersTupleItem implements Serializable {

    private BaseServerUser user;

    @SerializedName("followed_at")
    private String followedAt;

    private String role;

    @SerializedName("band_invite_status")
    private String bandInviteStatus;

    @SerializedName("band_role")
    private String bandRole;

    public BaseServerUser getUser() {
        return user;
    }

    public UsersTupleItem setUser(BaseServerUser user) {
        this.user = user;
        return this;
    }

    public String getFollowedAt() {
        return followedAt;
    }

    public void setFollowedAt(String followedAt) {
        this.followedAt = followedAt;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Copies both values as they are, null included, overwriting what the user held; user must be
     * set before this runs.
     */
    public void updateInvited() {
        user.setInviteStatus(bandInviteStatus);
        user.setBandRole(bandRole);
    }

    /**
     * True when either field is non-empty; false only when both are null or empty.
     */
    public boolean isInvited() {
       return !(TextUtils.isEmpty(bandInviteStatus) && TextUtils.isEmpty(bandRole));
    }

}
