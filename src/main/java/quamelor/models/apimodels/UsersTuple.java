/*
 * Carries one page each of following relations, band members, join requests and likes, every list
 * holding UsersTupleItem entries, together with a next-page query string per list. After Gson
 * fills the fields, setIsInvited() must be called so each item copies its band invite status and
 * band role into its user. The next-page getters pull the created_after value out of the matching
 * query string through Tuples.
 */
package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UsersTuple implements Serializable {

    @SerializedName("following_relations")
    private List<UsersTupleItem> followingRelations;

    private List<UsersTupleItem> members;

    private List<UsersTupleItem> requests;

    private List<UsersTupleItem> likes;

    public void setIsInvited() {
        setIsInvited(followingRelations);
        setIsInvited(likes);
        setIsInvited(members);
        setIsInvited(requests);
    }

    /**
     * Null lists are skipped, so any of the four may be absent from the response.
     */
    private void setIsInvited(List<UsersTupleItem> users) {
            if (users != null) for (UsersTupleItem item: users) {
                item.updateInvited();
            }
    }

    @SerializedName("following_relations_next_page")
    private String followingRelationsNextPage;

    @SerializedName("next_likes_page")
    private String nextLikesPage;

    /**
     * Mapped from next_users_page and read only by getNextMembersPagePointer.
     */
    @SerializedName("next_users_page")
    private String nextMembersPage;

    @SerializedName("next_requests_page")
    private String next_requests_page;

    public UsersTuple() {
    }

    /**
     * Only followingRelations and likes get empty lists; members and requests stay null until set.
     */
    public UsersTuple(boolean isSetEmptyData) {
        if (isSetEmptyData) {
            followingRelations = new ArrayList<>();
            likes = new ArrayList<>();
        }
    }

    /**
     * Returns the created_after value as text, or null when the page string is empty or lacks it;
     * e.g. "created_after=1500" yields "1500".
     */
    public String getNextTuplePagePointer() {
        return Tuples.getNextPagePointerString(followingRelationsNextPage);
    }

    public String getNextLikeTuplePagePointer() {
        return Tuples.getNextPagePointerString(nextLikesPage);
    }

    public String getNextMembersPagePointer() {
        return Tuples.getNextPagePointerString(nextMembersPage);
    }
    public String getNextRequestsPagePointer() {
        return Tuples.getNextPagePointerString(next_requests_page);
    }

    public String getFollowingRelationsNextPage() {
        return followingRelationsNextPage;
    }

    public void setFollowingRelationsNextPage(String followingRelationsNextPage) {
        this.followingRelationsNextPage = followingRelationsNextPage;
    }

    public List<UsersTupleItem> getFollowingRelations() {
        return followingRelations;
    }

    public void setFollowingRelations(List<UsersTupleItem> followingRelations) {
        this.followingRelations = followingRelations;
    }

    public List<UsersTupleItem> getLikes() {
        return likes;
    }

    public void setLikes(List<UsersTupleItem> likes) {
        this.likes = likes;
    }

    public List<UsersTupleItem> getMembers() {
        return members;
    }

    public void setMembers(List<UsersTupleItem> members) {
        this.members = members;
    }

    public List<UsersTupleItem> getRequests() {
        return requests;
    }

    public void setRequests(List<UsersTupleItem> requests) {
        this.requests = requests;
    }

    public String getNextLikesPage() {
        return nextLikesPage;
    }

    public void setNextLikesPage(String nextLikesPage) {
        this.nextLikesPage = nextLikesPage;
    }
}
