package quamelor.explore;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.backend.Users;
import quamelor.fragments.LikedFragment;

import static org.robolectric.Shadows.shadowOf;

/** F7: a post sent to a follower as a chat message, through the followers list. */
public class SendPostTest extends ExploreScreens {

    @Test
    public void postGoesToTheFollowerTapped() throws Exception {
        Users.User carol = server.users.add("carol", "+79990000003", "secret1");
        server.posts.add(carol, null, "sea", false);
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        DetailPostActivity detail = openFirstPost(startSignedIn("anna"));
        server.users.follow(bob, server.users.byNick("anna").id);
        click(view(detail, R.id.postMoreIV));
        tapItem(detail.getString(R.string.send_in_message));
        waitUntil("the followers", () -> currentFragment(detail) instanceof LikedFragment);
        RecyclerView list = view(currentFragment(detail), R.id.list);
        waitUntil("bob in the list", () -> texts(list).contains("bob"));
        click(list.findViewHolderForAdapterPosition(0).itemView);
        waitUntil("the toast", () -> detail.getString(R.string.post_is_sent).equals(latestToast()));
        Intent sent;
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("SERVICE " + sent + " " + sent.getExtras());
        }
        System.out.println("NOW " + currentFragment(detail));
    }
}
