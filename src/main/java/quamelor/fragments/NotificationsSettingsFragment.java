/*
 * Shows the notification settings in a list. Attaching sets a flag, so the next onResume posts a
 * NotificationsSettingsEvent carrying this fragment. onEventAsync handles that event off the UI
 * thread: it sends the event's settings through the network manager and then moves back to the UI
 * thread to store the reply and push it into the adapter. If the reply is null and the event
 * carried no settings, the flag is raised again, so the next resume requests them once more.
 */
package quamelor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.NotificationsSettingsAdapter;
import quamelor.events.serverdata.NotificationsSettingsEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.apimodels.NotificationsSettings;
import quamelor.utils.helpers.ViewHelper;

public class NotificationsSettingsFragment extends BaseMainScreenFragment {

    private ListView listView;
    private NotificationsSettingsAdapter adapter = null;
    private NotificationsSettings notificationsSettings = null;
    /**
     * Set on each attach and cleared when the request is posted, so each attach posts one request.
     */
    private boolean isGetNotificationsSettings = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        isGetNotificationsSettings = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран настройки уведомлений");

        if (isGetNotificationsSettings) {

            // Cleared before posting, so a resume that follows before the reply arrives does not
            // send a second request.
            isGetNotificationsSettings = false;
            getEventBus().post(new NotificationsSettingsEvent(this));
        }
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_listview;
    }

    @Override
    protected void setViews(View view) {

        listView = (ListView) view.findViewById(R.id.listView);
        // setData creates the adapter first, possibly with null settings, so setAdapter below
        // never receives null.
        setData();
        listView.setAdapter(adapter);
    }

    public void onEventAsync(final NotificationsSettingsEvent event) {

        // Every subscriber gets each event, so only the event that names this instance is handled.
        if (event.getBaseFragment() == this) {

            // This network call runs on the async event thread, not the UI thread.
            final NotificationsSettings notificationsSettings = BaseActivity.getAppNetworkManager().notificationsSettings(event.getNotificationsSettings());

            // The settings field and the adapter are only changed on the UI thread.
            ViewHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (notificationsSettings != null) {
                        NotificationsSettingsFragment.this.notificationsSettings = notificationsSettings;
                        setData();
                    } else {
                        if (event.getNotificationsSettings() == null) // на сервере еще нет настроек уведомлений
                            isGetNotificationsSettings = true;
                    }
                }
            });
        }
    }

    /**
     * Creates the adapter once; later calls pass the new settings to the same adapter.
     */
    private void setData() {

        if (adapter == null)
            adapter = new NotificationsSettingsAdapter(NotificationsSettingsFragment.this, notificationsSettings);
        else
            adapter.setData(notificationsSettings);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null && listView != null)
            adapter.saveListState(listView);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        adapter.restoreListState(listView);
    }

    @Override
    protected void setActions() {

    }

    @Override
    public int getActionBarType() {

        return Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT;
    }

    @Override
    public boolean isTopTabsNeeded() {

        return false;
    }

    @Override
    public String getActivityTitle() {

        if (!isAdded())             // fragment not attached yet
            return null;

        return getString(R.string.notification_settings);
    }
}
