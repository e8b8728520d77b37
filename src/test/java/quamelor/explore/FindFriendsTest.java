package quamelor.explore;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.fragments.ExploreFragment;
import quamelor.fragments.RecommendationContactsFragment;

import static org.robolectric.Shadows.shadowOf;

/** E3: find friends from the contacts, follow one, invite another by SMS. */
public class FindFriendsTest extends AppTest {

    @Test
    public void contactsOnTheServiceAreFollowedAndOthersInvited() throws Exception {
        server.users.add("bob", "+79995550001", "secret1");
        Contacts.PEOPLE.clear();
        Contacts.PEOPLE.add(new String[]{"Bob", "8 (999) 555-00-01"});
        Contacts.PEOPLE.add(new String[]{"Carol", "+79995550002"});
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == IBinder.class ? new Binder() : null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        MainActivity main = startSignedIn("anna");
        click(view(main, R.id.searchTabBtn));
        waitUntil("the explore grid", () -> currentFragment(main) instanceof ExploreFragment);
        RecyclerView grid = view(currentFragment(main), R.id.list);
        waitUntil("the header", () -> grid.findViewHolderForAdapterPosition(0) != null);
        click(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.findFriendsTV));
        waitUntil("find friends", () -> currentFragment(main) instanceof RecommendationContactsFragment);
        RecommendationContactsFragment friends = (RecommendationContactsFragment) currentFragment(main);
        waitUntil("the contacts", () -> ((RecyclerView) view(friends, R.id.list)).getAdapter().getItemCount() > 0);
        RecyclerView list = view(friends, R.id.list);
        System.out.println("CONTACTS " + texts(list) + server.requestsTo("find_by_phone_numbers"));
        click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.followTV));
        waitUntil("the follow", () -> server.lastRequest("/users/follow") != null);
        System.out.println("FOLLOW " + server.lastRequest("/users/follow") + " " + texts(list.findViewHolderForAdapterPosition(0).itemView));
        click(list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.itemLL));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitUntil("the invitation", () -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
        System.out.println("SMS " + params.getDestinationAddress() + " " + params.getParts() + " " + latestToast());
        System.out.println("CHECK " + list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.checkIV).getVisibility());
        report(params, SmsManager.RESULT_ERROR_NO_SERVICE);
        System.out.println("FAIL " + latestToast() + " " + list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.checkIV).getVisibility());
        sms.clearLastSentMultipartTextMessageParams();
        click(list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.itemLL));
        waitUntil("the invitation again", () -> sms.getLastSentMultipartTextMessageParams() != null);
        report(sms.getLastSentMultipartTextMessageParams(), Activity.RESULT_OK);
        System.out.println("OK " + latestToast() + " " + list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.checkIV).getVisibility());
    }

    /** The phone's report on a sent SMS, as the radio gives it. */
    private static void report(ShadowSmsManager.TextMultipartParams params, int result) {
        Intent sent = shadowOf(params.getSentIntents().get(0)).getSavedIntent();
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sent, null, null, null, result, null, null);
        idle();
    }
}
