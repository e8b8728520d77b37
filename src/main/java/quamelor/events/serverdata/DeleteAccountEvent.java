package quamelor.events.serverdata;

import android.support.v4.app.FragmentActivity;

import quamelor.events.BaseEvent;

/**
 * Asks the named activity to delete the account, confirmed with the user's password.
 */
public class DeleteAccountEvent extends BaseEvent {

    private String password;

    public DeleteAccountEvent(FragmentActivity baseActivity, String password) {
        super(baseActivity);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
