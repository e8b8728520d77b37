/*
 * One entry of notification settings: a display name, a type key, a string value and a boolean
 * flag. New instances start with the value "on" and the flag true. Only the name and type come
 * from the constructor, and every field has a setter.
 */
package quamelor.models;

public class NotificationSettingSection {
	public NotificationSettingSection(String notificationName, String notificationType) {
		super();
		this.notificationName = notificationName;
		this.notificationType = notificationType;
	}

	private String notificationName;
	/**
	 * Stored as a string; "on" is the only value this class sets itself.
	 */
	private String notificationValue = "on";
	/**
	 * Starts as true until a caller changes it.
	 */
	private boolean isNotificationFromThoseToWhomSignedAvailable = true;
	private String notificationType;
	
	public String getNotificationName() {
		return notificationName;
	}

	public void setNotificationName(String notificationName) {
		this.notificationName = notificationName;
	}

	public String getNotificationValue() {
		return notificationValue;
	}

	public void setNotificationValue(String notificationValue) {
		this.notificationValue = notificationValue;
	}

	public boolean isNotificationFromThoseToWhomSignedAvailable() {
		return isNotificationFromThoseToWhomSignedAvailable;
	}

	public void setNotificationFromThoseToWhomSignedAvailable(boolean isNotificationFromThoseToWhomSignedAvailable) {
		this.isNotificationFromThoseToWhomSignedAvailable = isNotificationFromThoseToWhomSignedAvailable;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}
}
