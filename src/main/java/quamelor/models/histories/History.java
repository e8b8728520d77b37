/*
 * Keeps one peer's moments, with the peer being a user, a band or both, and reports whether any
 * moment is still unseen. Equality and hashing use the user and the band's id, so histories with
 * those in common compare equal whatever their moments.
 */
package quamelor.models.histories;

import android.text.TextUtils;

import java.util.ArrayList;

import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Room;
import quamelor.models.apimodels.User;

public class History {
    /**
     * Created lazily by getMoments, so callers never see null.
     */
    ArrayList<Post> posts;

    private Room band;

    User user;

    public ArrayList<Post> getMoments() {
        if (posts == null) {
            posts = new ArrayList<>();
        }

        return posts;
    }

    /**
     * Prefers the user's avatar, falls back to the band's, and gives null when neither is set.
     */
    public String getUserAvatar() {
        return user == null ? (band == null ? null : band.getAvatarUrl()) : user.getAvatarUrl();
    }

    public User getUser() {
        return user;
    }

    public Peer getPeer() {
        return Peer.newInstance(user, band);
    }

    public boolean hasUnseen() {
        for (Post post : getMoments()) {
            if (!post.isMomentSeen()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        History history = (History) o;

        // Users compare with User.equals; a null user matches only a null user.
        if (user != null ? !user.equals(history.user) : history.user != null) return false;
        // Room has no equals of its own, so bands compare by id, as users do.
        if (band != null ? history.band == null || !TextUtils.equals(band.getId(), history.band.getId()) : history.band != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the band by id, as equals does, so equal histories hash alike; a missing band or
        // id adds 0.
        int result = user != null ? user.hashCode() : 0;
        result = 31 * result + (band != null && band.getId() != null ? band.getId().hashCode() : 0);
        return result;
    }

}
