/*
 * One page of user notifications, with cursors to both older (next) and newer pages, plus a
 * separate list of action groups, all mapped by Gson. getNextTuplePagePointer passes only the
 * next-page cursor to Tuples; the newer cursor is available only as the raw string from
 * getNewerUserNotificationsPage.
 */
package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationsTuple implements Serializable {

    @SerializedName("newer_user_notifications_page")
    private String newerUserNotificationsPage;
    @SerializedName("next_user_notifications_page")
    private String nextUserNotificationsPage;
    @SerializedName("user_notifications")
    private List<Notification> userNotifications;
    /**
     * Parsed with the same Notification type as userNotifications but kept in its own list.
     */
    @SerializedName("user_action_groups")
    private List<Notification> userActionGroups;

    public NotificationsTuple() {
    }

    /**
     * true creates only an empty userNotifications list; userActionGroups starts null with either
     * constructor.
     */
    public NotificationsTuple(boolean isSetEmptyData) {
        if (isSetEmptyData)
            this.userNotifications = new ArrayList<>();
    }

    public String getNextUserNotificationsPage() {
        return nextUserNotificationsPage;
    }

    public void setNextUserNotificationsPage(String nextUserNotificationsPage) {
        this.nextUserNotificationsPage = nextUserNotificationsPage;
    }

    public String getNewerUserNotificationsPage() {
        return newerUserNotificationsPage;
    }

    public void setNewerUserNotificationsPage(String newerUserNotificationsPage) {
        this.newerUserNotificationsPage = newerUserNotificationsPage;
    }

    public List<Notification> getUserNotifications() {
        return userNotifications;
    }

    public void setUserNotifications(List<Notification> userNotifications) {
        this.userNotifications = userNotifications;
    }

    /**
     * Converts only nextUserNotificationsPage into a long pointer, through Tuples.
     */
    public long getNextTuplePagePointer() {
        return Tuples.getNextPagePointer(nextUserNotificationsPage);
    }

    public List<Notification> getUserActionGroups() {
        return userActionGroups;
    }

    public void setUserActionGroups(List<Notification> userActionGroups) {
        this.userActionGroups = userActionGroups;
    }
}
