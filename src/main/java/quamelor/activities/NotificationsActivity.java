/*
 * Opens the notifications pager for the push data in the "PUSH_NOTIFICATION_DATA" extra. For band
 * invite or band accept notifications that include a band, it then opens that band's profile on
 * top. The pager stays underneath, so going back leads to it.
 */
package quamelor.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import quamelor.fragments.BandProfileFragment;
import quamelor.fragments.NotificationsViewPagerFragment;
import quamelor.models.PushNotificationData;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;

public class NotificationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracer.print(Dumper.dump(getIntent()));
        PushNotificationData notificationData = (PushNotificationData) getIntent().getSerializableExtra("PUSH_NOTIFICATION_DATA");
        NotificationsViewPagerFragment fragment = new NotificationsViewPagerFragment();
        fragment.setData(notificationData);
        openFragment(fragment, true);

        // The notification data is used without a null check, so the extra must be present.
        boolean isBandInvite = TextUtils.equals(notificationData.getNotificationType(), "band-invite");
        boolean isBandAccept = TextUtils.equals(notificationData.getNotificationType(), "band-accept");
        // The band profile opens only when both hold: the type matches one of the two strings
        // exactly, and a band object is present.
        if ((isBandInvite || isBandAccept) && notificationData.getBand() != null) {
            Fragment bandProfileFragment = BandProfileFragment.newInstance(notificationData.getBand(), false, true);
            openFragment(bandProfileFragment, true);
        }
    }

    @Override
    public boolean isBottomTabsNeeded() {
        return false;
    }
}
