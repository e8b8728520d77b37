/*
 * Fills the address book with two contacts, bob and Carol. Bob is on the server under a
 * differently formatted number, and Carol is not on the service. The test then installs a fake SMS
 * service, grants contact and SMS permissions, and opens find friends from the explore header. It
 * checks that the numbers are sent normalised, that following bob works and that Carol gets an SMS
 * invitation. Sent broadcasts are then replayed with a failure and a success result, to check that
 * the invitation mark is cleared and set again.
 */
package quamelor.explore;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.util.Collections;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Users;
import quamelor.fragments.RecommendationContactsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends found from the contacts and followed; a contact not on the service invited by SMS. */
public class FindFriendsTest extends ExploreScreens {

    @Test
    public void contactsOnTheServiceAreFollowedAndOthersInvited() throws Exception {
        Users.User bob = server.users.add("bob", "+79995550001", "secret1");
        // PEOPLE is static, so contacts left by an earlier test would otherwise show up here.
        AddressBook.PEOPLE.clear();
        // The local format "8 (999) 555-00-01" has to reach the server as "+79995550001", as the
        // request assertion below checks. That is what lets this contact match bob.
        AddressBook.PEOPLE.add(new String[]{"Bob", "8 (999) 555-00-01"});
        AddressBook.PEOPLE.add(new String[]{"Carol", "+79995550002"});
        // Registering under ContactsContract.AUTHORITY routes the app's contact and phone queries
        // to AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // The SMS service has to be in place before the app asks for an SmsManager to send the
        // invitation.
        simCard();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        MainActivity main = startSignedIn("anna");
        RecyclerView grid = openExplore(main);
        click(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.findFriendsTV));
        waitUntil("find friends", () -> currentFragment(main) instanceof RecommendationContactsFragment);
        RecyclerView list = view(currentFragment(main), R.id.list);
        // bob on the service, the separator, then every contact to invite
        waitUntil("the contacts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // Both numbers are sent in contact order, each followed by a comma, including the last
        // one.
        assertEquals("+79995550001,+79995550002,", server.lastRequest("/users/find_by_phone_numbers").params.get("phones"));

        click(row(list, "bob").findViewById(R.id.followTV));
        waitUntil("anna follows bob", () -> server.lastRequest("/users/follow") != null);
        // The follow request names bob by his server id, which was matched through his phone
        // number.
        assertEquals(bob.id, server.lastRequest("/users/follow").params.get("user_id"));
        // After following, the button shows the unfollow label, so the row must have been rebound.
        assertEquals(main.getString(R.string.un_follow_caps_lock), texts(row(list, "bob").findViewById(R.id.followTV)).trim());

        View carol = row(list, "Carol");
        // A contact who is not on the service is invited by tapping the whole row rather than a
        // follow button.
        click(carol.findViewById(R.id.itemLL));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitUntil("the invitation", () -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("+79995550002", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Collections.singletonList(String.format(main.getString(R.string.text_of_invitation), "anna")),
                sms.getLastSentMultipartTextMessageParams().getParts());
        // The check mark shows as soon as the message is handed to SmsManager, before the radio
        // reports back.
        assertEquals(View.VISIBLE, row(list, "Carol").findViewById(R.id.checkIV).getVisibility());

        // no service: the mark is cleared, so Carol can be invited again
        report(sms, SmsManager.RESULT_ERROR_NO_SERVICE);
        // The error toast names the contact as "name (number)".
        assertEquals(String.format(main.getString(R.string.error_has_occurred_when_sending_sms), "Carol (+79995550002)"), latestToast());
        assertEquals(View.INVISIBLE, row(list, "Carol").findViewById(R.id.checkIV).getVisibility());
        // Clearing the last message means the next wait succeeds only on the retry's send.
        sms.clearLastSentMultipartTextMessageParams();
        click(row(list, "Carol").findViewById(R.id.itemLL));
        waitUntil("the second invitation", () -> sms.getLastSentMultipartTextMessageParams() != null);
        // RESULT_OK is the result code for success, and it is what should bring the check mark
        // back.
        report(sms, Activity.RESULT_OK);
        assertEquals(String.format(main.getString(R.string.sms_invitation_sent), "Carol (+79995550002)"), latestToast());
        assertTrue(row(list, "Carol").findViewById(R.id.checkIV).getVisibility() == View.VISIBLE);
    }

    /** The phone's SMS service, which Robolectric lacks: one SIM, whose subscription the app's SmsManager asks for. */
    private static void simCard() {
        // A dynamic proxy answers every ISms call by its return type: int gives 1, boolean gives
        // false, IBinder gives a new Binder, and anything else gives null. So any int query, such
        // as one for the subscription id, yields 1.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == IBinder.class ? new Binder() : null));
    }

    /** The radio's report on the SMS sent last, as the sent broadcast with its result code. */
    private static void report(ShadowSmsManager sms, int result) {
        // This takes the first sent intent of the last message, which is a single part, as the
        // parts assertion checks.
        Intent sent = shadowOf(sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0)).getSavedIntent();
        // The broadcast is ordered and given an initial result code, so the app's receiver reads
        // that code as the send result. idle() then runs the receiver.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sent, null, null, null, result, null, null);
        idle();
    }
}
