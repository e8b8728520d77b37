/*
 * Event bundling an AppSMSManager with an SMSData, so a subscriber receives both in one object.
 * Both are set at construction, can be replaced through setters, and are never checked for null.
 */
package quamelor.events.innerdata;

import quamelor.managers.AppSMSManager;
import quamelor.models.SMSData;

public class SendSmsInvitationsEvent {

    private AppSMSManager appSMSManager;
    private SMSData data;

    public SendSmsInvitationsEvent(AppSMSManager appSMSManager, SMSData data) {
        this.appSMSManager = appSMSManager;
        this.data = data;
    }

    public AppSMSManager getAppSMSManager() {
        return appSMSManager;
    }

    public void setAppSMSManager(AppSMSManager appSMSManager) {
        this.appSMSManager = appSMSManager;
    }

    public SMSData getData() {
        return data;
    }

    public void setData(SMSData data) {
        this.data = data;
    }
}
