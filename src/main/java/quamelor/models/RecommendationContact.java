package quamelor.models;

import java.io.Serializable;

import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;

/**
 * One row of the contacts recommendation list: an app user, a phone contact to invite by SMS, or
 * the separator between the two groups.
 */
public class RecommendationContact implements Serializable {

    private String name;
    private String phone;
    private BaseServerUser user;
    private boolean isInvite;
    private boolean isSeparator;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public BaseServerUser getUser() {
        return user;
    }

    public void setUser(BaseServerUser user) {
        this.user = user;
    }

    /**
     * The app user of this row as a Peer, or null for a phone contact or the separator.
     */
    public Peer getPeer() {
        return user == null ? null : Peer.newInstance(user);
    }

    public boolean isInvite() {
        return isInvite;
    }

    public void setInvite(boolean invite) {
        isInvite = invite;
    }

    public void setSeparator(boolean separator) {
        isSeparator = separator;
    }
}
