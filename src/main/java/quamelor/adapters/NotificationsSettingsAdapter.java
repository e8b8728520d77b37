/*
 * Builds five notification sections (likes, subscriptions, mentions, comments, chat) from a
 * NotificationsSettings snapshot and renders each as a row with three choices: "on", "followed"
 * and "off", with the current one marked. Tapping a choice never edits the snapshot or the
 * sections. It builds a new NotificationsSettings from the snapshot, sets the chosen value for
 * that section's type, and posts it in a NotificationsSettingsEvent on the activity's event bus.
 * The rows keep showing the old choice until setData is called again, which rebuilds every section
 * and refreshes the list.
 */
package quamelor.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.serverdata.NotificationsSettingsEvent;
import quamelor.fragments.BaseFragment;
import quamelor.models.NotificationSettingSection;
import quamelor.models.apimodels.NotificationsSettings;

public class NotificationsSettingsAdapter extends BaseListAdapter<NotificationSettingSection> {

    private BaseFragment fragment;
    private BaseActivity context;

    /**
     * Last snapshot given to setData. While it is null the list is empty and taps are ignored by
     * setNotificationSettings.
     */
    private NotificationsSettings notificationsSettings = null;

    /**
     * Text put into the selected option's check-mark view; the other two options get an empty
     * string.
     */
    private static final String checkMarkStr = "\u2713";


    public NotificationsSettingsAdapter(BaseFragment fragment, NotificationsSettings notificationsSettings) {
        // Starts from an empty list that setData immediately replaces, so a null snapshot still
        // leaves a valid, empty adapter.
        super(new ArrayList<NotificationSettingSection>());
        this.fragment = fragment;
        this.context = fragment.getBaseActivity();
        setData(notificationsSettings);
    }


    /**
     * Replaces the whole list on every call rather than patching it. A null argument yields zero
     * sections, and any non-null one yields the same five sections in fixed order.
     */
    public void setData(NotificationsSettings notificationsSettings) {
        this.notificationsSettings = notificationsSettings;
        List<NotificationSettingSection> notificationSettingSections = new ArrayList<>();
        if (notificationsSettings != null) {
            // The second argument is the type key that setNotificationSettings compares to decide
            // which field of the new settings to change.
            NotificationSettingSection likedSection = new NotificationSettingSection(context.getString(R.string.likes), "post-like");
            likedSection.setNotificationValue(notificationsSettings.getPostLike());
            notificationSettingSections.add(likedSection);

            NotificationSettingSection newFollowersSection = new NotificationSettingSection(context.getString(R.string.subscriptions), "follow");
            // Only the follow section turns off the "followed" option; getView then hides both
            // that option and its separator.
            newFollowersSection.setNotificationFromThoseToWhomSignedAvailable(false);
            newFollowersSection.setNotificationValue(notificationsSettings.getFollow());
            notificationSettingSections.add(newFollowersSection);

            // Mentions use the description type here, but setNotificationSettings maps both
            // mention types to the same setMention field.
            NotificationSettingSection mentionsSection = new NotificationSettingSection(context.getString(R.string.mentions), "mention-in-post-description");
            mentionsSection.setNotificationValue(notificationsSettings.getMention());
            notificationSettingSections.add(mentionsSection);

            NotificationSettingSection commentsSection = new NotificationSettingSection(context.getString(R.string.comments), "post-comment");
            commentsSection.setNotificationValue(notificationsSettings.getPostComment());
            notificationSettingSections.add(commentsSection);

            NotificationSettingSection chatSection = new NotificationSettingSection(context.getString(R.string.chat), "chat-message");
            chatSection.setNotificationValue(notificationsSettings.getChatMessage());
            notificationSettingSections.add(chatSection);
        }
        // Both steps are needed: setList swaps the backing data and notifyDataSetChanged makes the
        // list redraw its rows.
        setList(notificationSettingSections);
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflation and findViewById run only for a new row; a recycled row reuses the ViewHolder
        // stored in its tag, so the tag must always hold one.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notifications_settings, parent, false);
            holder = new ViewHolder();
            holder.allLL = (LinearLayout) convertView.findViewById(R.id.allLL);
            holder.fromThoseToWhomSignedLL = (LinearLayout) convertView.findViewById(R.id.fromThoseToWhomSignedLL);
            holder.offLL = (LinearLayout) convertView.findViewById(R.id.offLL);
            holder.fromThoseToWhomSignedSeparatorLL = (LinearLayout) convertView.findViewById(R.id.fromThoseToWhomSignedSeparatorLL);

            holder.allCheckMarkTV = (TextView) convertView.findViewById(R.id.allCheckMarkTV);
            holder.fromThoseToWhomSignedCheckMarkTV = (TextView) convertView.findViewById(R.id.fromThoseToWhomSignedCheckMarkTV);
            holder.offCheckMarkTV = (TextView) convertView.findViewById(R.id.offCheckMarkTV);
            holder.notificationSectionTV = (TextView) convertView.findViewById(R.id.notificationSectionTV);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final NotificationSettingSection item = getItem(position);
        // Defaults for a null item: the "on" option is marked, the title is blank and the
        // "followed" option stays visible.
        String currentValue = "on";
        String notificationSectionTitle = "";
        boolean isNotificationFromThoseToWhomSignedAvailable = true;
        if (item != null) {
            currentValue = item.getNotificationValue();
            notificationSectionTitle = item.getNotificationName();
            isNotificationFromThoseToWhomSignedAvailable = item.isNotificationFromThoseToWhomSignedAvailable();
        }

        // Listeners are reattached on every bind because a recycled row may now show a different
        // section; each captures the final item for this position.
        holder.allLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNotificationSettings(item, "on");
            }
        });

        holder.fromThoseToWhomSignedLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNotificationSettings(item, "followed");
            }
        });

        holder.offLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNotificationSettings(item, "off");
            }
        });

        // Exactly one check mark shows when the value is "on", "followed" or "off"; any other
        // value, including null, marks none. For example "followed" marks only the middle row.
        holder.allCheckMarkTV.setText(TextUtils.equals(currentValue, "on") ? checkMarkStr : "");
        holder.fromThoseToWhomSignedCheckMarkTV.setText(TextUtils.equals(currentValue, "followed") ? checkMarkStr : "");
        holder.offCheckMarkTV.setText(TextUtils.equals(currentValue, "off") ? checkMarkStr : "");
        holder.notificationSectionTV.setText(notificationSectionTitle);
        holder.fromThoseToWhomSignedLL.setVisibility(isNotificationFromThoseToWhomSignedAvailable ? View.VISIBLE: View.GONE);
        // Same condition as the line above written inverted, so the separator is shown and hidden
        // together with the "followed" option.
        holder.fromThoseToWhomSignedSeparatorLL.setVisibility(!isNotificationFromThoseToWhomSignedAvailable? View.GONE: View.VISIBLE);

        return convertView;
    }



    /**
     * Does nothing if the item or the snapshot is null. Example: tapping "off" on the chat row
     * builds settings with chatMessage "off", copies the other fields from the snapshot, and posts
     * the event tagged with the fragment.
     */
    private void setNotificationSettings(NotificationSettingSection item, String value) {
        if (item != null && notificationsSettings != null) {
            NotificationsSettings c_notificationsSettings = new NotificationsSettings(notificationsSettings);
            if (TextUtils.equals(item.getNotificationType(), "post-like")) {
                c_notificationsSettings.setPostLike(value);
            }
            // Either mention type changes the single mention field.
            if (TextUtils.equals(item.getNotificationType(), "mention-in-post-comment")
                    || TextUtils.equals(item.getNotificationType(), "mention-in-post-description")) {
                c_notificationsSettings.setMention(value);
            }
            if (TextUtils.equals(item.getNotificationType(), "chat-message")) {
                c_notificationsSettings.setChatMessage(value);
            }
            if (TextUtils.equals(item.getNotificationType(), "follow")) {
                c_notificationsSettings.setFollow(value);
            }
            if (TextUtils.equals(item.getNotificationType(), "post-comment")) {
                c_notificationsSettings.setPostComment(value);
            }
            NotificationsSettingsEvent event = new NotificationsSettingsEvent(fragment);
            event.setNotificationsSettings(c_notificationsSettings);
            BaseActivity.getEventBus().post(event);
        }
    }

    /**
     * Caches the row's child views so getView looks each one up only once per inflated row.
     */
    class ViewHolder {

        private LinearLayout allLL;
        private LinearLayout fromThoseToWhomSignedLL;
        private LinearLayout offLL;
        private LinearLayout fromThoseToWhomSignedSeparatorLL;

        private TextView allCheckMarkTV;
        private TextView fromThoseToWhomSignedCheckMarkTV;
        private TextView offCheckMarkTV;
        private TextView notificationSectionTV;
    }

}
