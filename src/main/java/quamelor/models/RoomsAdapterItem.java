/*
 * An entry in a rooms list that is either a section header, with type set, or a room, with band
 * set; each constructor sets only one of the two. getSectionName turns the section type into a
 * string resource.
 */
package quamelor.models;

import android.support.v4.app.Fragment;

import com.google.api.client.util.Key;

import quamelor.App;
import quamelor.R;
import quamelor.models.apimodels.Room;

public class RoomsAdapterItem {

	public RoomsAdapterItem() {
	}

	public RoomsAdapterItem(RoomsAdapterSectionType type) {
		this.type = type;
	}

	public RoomsAdapterItem(Room band) {
		this.band = band;
	}

	@Key
	private String role;

	private Room band;

	private boolean isMyProfileRoom = false;

	public boolean isMyProfileRoom() {
		return isMyProfileRoom;
	}

	public void setMyProfileRoom(boolean isTopRoom) {
		this.isMyProfileRoom = isTopRoom;
	}

	public Room getBand() {
		return band;
	}

	public void setBand(Room band) {
		this.band = band;
	}

	private RoomsAdapterSectionType type = null;

	/**
	 * Returns "" for a room entry, where type is null. Each of the three enum values maps to a
	 * string resource, so the null default branch cannot be reached with the current values.
	 */
	public String getSectionName(Fragment f, boolean isForPublicationFragment) {
		String name = "";
		if (type == null)
			return name;

		switch (type) {
			case MEMBER_OF_BANDS:
				name = App.get().getString(R.string.member_of_rooms);
				break;
			case ADMIN_OF_BANDS:
				name = App.get().getString(R.string.your_rooms);
				break;
			case MY_PROFILE:
				name = App.get().getString(R.string.post_from);
				break;
			default:
				name = null;
				break;
		}

		return name;
	}

	public RoomsAdapterSectionType getType() {
		return type;
	}

	public void setType(RoomsAdapterSectionType type) {
		this.type = type;
	}

	public enum RoomsAdapterSectionType {
		MY_PROFILE, ADMIN_OF_BANDS, MEMBER_OF_BANDS;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

}
