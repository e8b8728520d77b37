/*
 * Pairs one SMSData with whether sending it succeeded; false marks a failure, and the data is
 * stored as passed in.
 */
package quamelor.events.innerdata;

import quamelor.models.SMSData;

/**
 * The outcome of sending one SMS invitation.
 */
public class SmsSentEvent {

    private SMSData data;
    private boolean isOk;

    public SmsSentEvent(SMSData data, boolean isOk) {
        this.data = data;
        this.isOk = isOk;
    }

    public SMSData getData() {
        return data;
    }

    public boolean isOk() {
        return isOk;
    }
}
