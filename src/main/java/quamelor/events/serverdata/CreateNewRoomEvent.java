/*
 * Carries the input for creating a new room (a title, a room name, descriptive text and an image
 * bitmap) together with the DialogActivity that raised it, which the constructor passes up to
 * BaseEvent.
 */
package quamelor.events.serverdata;

import android.graphics.Bitmap;

import quamelor.activities.DialogActivity;
import quamelor.events.BaseEvent;

public class CreateNewRoomEvent extends BaseEvent {

    private String title;
    private String roomName;
    private String aboutRoom;
    /**
     * Holds the bitmap reference, not a copy, so later changes to that bitmap are visible to
     * whoever reads the event.
     */
    private Bitmap loadedImage;

    public CreateNewRoomEvent(DialogActivity baseActivity, final String title, final String roomName,
                              final String aboutRoom,
                              final Bitmap loadedImage) {
        super(baseActivity);

        this.title = title;
        this.roomName = roomName;
        this.aboutRoom = aboutRoom;
        this.loadedImage = loadedImage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(final String roomName) {
        this.roomName = roomName;
    }

    public String getAboutRoom() {
        return aboutRoom;
    }

    public void setAboutRoom(final String aboutRoom) {
        this.aboutRoom = aboutRoom;
    }

    public Bitmap getLoadedImage() {
        return loadedImage;
    }

    public void setLoadedImage(final Bitmap loadedImage) {
        this.loadedImage = loadedImage;
    }
}
