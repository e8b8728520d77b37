/*
 * One page of chat rooms read from the rooms field, plus the next_rooms_page cursor.
 * getNextTuplePagePointer passes that cursor to Tuples, which turns it into a string pointer.
 */
package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DialogsTuple implements Serializable {

    @SerializedName("next_rooms_page")
    private String nextRoomsPage;
    @SerializedName("rooms")
    private ArrayList<Dialog> dialogs;

    public DialogsTuple() {
    }

    /**
     * true starts with an empty list; otherwise dialogs stays null until it is parsed or set.
     */
    public DialogsTuple(boolean isSetEmptyData) {
        if (isSetEmptyData) {
            dialogs = new ArrayList<>();
        }
    }

    /**
     * Calls updateUser on each dialog in list order. It does nothing when dialogs is null or
     * empty.
     */
    public void updateUsers() {
        if (this.dialogs != null) {
            for (Dialog dialog : dialogs) {
                dialog.updateUser();
            }
        }
    }

    public String getNextRoomsPage() {
        return nextRoomsPage;
    }

    public void setNextRoomsPage(String nextRoomsPage) {
        this.nextRoomsPage = nextRoomsPage;
    }

    public ArrayList<Dialog> getDialogs() {
        return dialogs;
    }

    public void setDialogs(ArrayList<Dialog> dialogs) {
        this.dialogs = dialogs;
    }

    public String getNextTuplePagePointer() {
        return Tuples.getNextPagePointerString(nextRoomsPage);
    }
}
