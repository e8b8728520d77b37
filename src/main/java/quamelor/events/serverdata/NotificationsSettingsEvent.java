/*
 * BaseEvent subclass carrying a NotificationsSettings payload that the constructor does not set.
 */
package quamelor.events.serverdata;

import quamelor.events.BaseEvent;
import quamelor.fragments.BaseFragment;
import quamelor.models.apimodels.NotificationsSettings;

public class NotificationsSettingsEvent extends BaseEvent {

    /**
     * Stays null until setNotificationsSettings is called, so code reading it must handle null.
     */
    private NotificationsSettings notificationsSettings;

    public NotificationsSettingsEvent(BaseFragment baseFragment) {
        super(baseFragment);
    }

    public NotificationsSettings getNotificationsSettings() {
        return notificationsSettings;
    }

    public void setNotificationsSettings(NotificationsSettings notificationsSettings) {
        this.notificationsSettings = notificationsSettings;
    }

}
