package quamelor.events.ui;

/**
 * Shows or hides the dialog of the given type (e.g. "LOADING_DIALOG").
 */
public class DialogUIEvent {

    private String type;
    private boolean isShow;

    public DialogUIEvent(String type, boolean isShow) {
        this.type = type;
        this.isShow = isShow;
    }

    public String getType() {
        return type;
    }

    public boolean isShow() {
        return isShow;
    }
}
