/*
 * Represents one search hit, which may be a room, a user or a hashtag. It exposes rooms and users
 * through a Peer built on demand.
 */
package quamelor.models.apimodels;

import java.io.Serializable;

public class SearchResultItem implements Serializable {

    private Room band;
    private BaseServerUser user;
    private HashTag hashtag;

    public SearchResultItem() {
    }

    public HashTag getHashtag() {
        return hashtag;
    }

    public void setHashtag(HashTag hashtag) {
        this.hashtag = hashtag;
    }

    public void setUser(BaseServerUser user) {
        this.user = user;
    }

    public BaseServerUser getUser() {
        return user;
    }

    public void setBand(Room band) {
        this.band = band;
    }

    public Room getBand() {
        return band;
    }

    /**
     * Returns a new Peer on each call, or null when neither user nor band is set, as for a
     * hashtag-only hit.
     */
    public Peer getPeer() {
        return Peer.newInstance(user, band);
    }

    public boolean isPeer() {
        return getPeer() != null;
    }

    /**
     * True only when a user is present and no band is set, because Peer gives the room precedence.
     */
    public boolean isUser() {
        return isPeer() && getPeer().isUser();
    }
}
