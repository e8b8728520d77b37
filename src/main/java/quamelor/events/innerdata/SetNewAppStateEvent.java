/*
 * Event carrying a single int app state, set at construction and replaceable; nothing here gives
 * meaning to particular values.
 */
package quamelor.events.innerdata;

/**
 * Post when should set new App state
 */
public class SetNewAppStateEvent {

    private int newAppState;

    public SetNewAppStateEvent(int newAppState) {
        this.newAppState = newAppState;
    }

    public int getNewAppState() {
        return newAppState;
    }

    public void setNewAppState(int newAppState) {
        this.newAppState = newAppState;
    }
}
