package quamelor.explore;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.fragments.ExploreFragment;
import quamelor.fragments.PostsForTagFragment;
import quamelor.fragments.ProfileFragment;
import quamelor.fragments.UsersAndTagsSearchFragment;

import static org.robolectric.Shadows.shadowOf;

/** E2: search people and hashtags as you type, open a profile or a hashtag's feed. */
public class SearchTest extends AppTest {

    @Test
    public void typingFindsPeopleAndTags() throws Exception {
        quamelor.backend.Users.User bob = server.users.add("bobby", "+79990000002", "secret1");
        server.posts.add(bob, null, "sunny #bobsled day", false);
        MainActivity main = startSignedIn("anna");
        click(view(main, R.id.searchTabBtn));
        waitUntil("the explore grid", () -> currentFragment(main) instanceof ExploreFragment);
        shadowOf(main).clickMenuItem(R.id.searchMenuBtn);
        waitUntil("the search", () -> currentFragment(main) instanceof UsersAndTagsSearchFragment);
        UsersAndTagsSearchFragment search = (UsersAndTagsSearchFragment) currentFragment(main);
        type(view(search, R.id.search_src_text), "bob");
        RecyclerView list = view(search, R.id.list);
        waitUntil("the results", () -> list.getAdapter().getItemCount() == 2);
        System.out.println("RESULTS " + texts(list) + server.requestsTo("tags_and_users"));
        click(list.findViewHolderForAdapterPosition(0).itemView);
        waitUntil("bobby's profile", () -> currentFragment(main) instanceof ProfileFragment);
        waitUntil("bobby's profile shown", () -> texts(currentFragment(main).getView()).contains("bobby"));
        System.out.println("PROFILE " + texts(currentFragment(main).getView()));
        main.onBackPressed();
        waitUntil("the search again", () -> currentFragment(main) == search);
        RecyclerView again = view(search, R.id.list);
        System.out.println("AGAIN " + texts(again));
        click(again.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nickTV));
        waitUntil("the tag feed", () -> currentFragment(main) instanceof PostsForTagFragment);
        waitUntil("the tag feed shown", () -> texts(currentFragment(main).getView()).contains("sunny"));
        System.out.println("TAG " + texts(currentFragment(main).getView()) + server.requestsTo("for_hashtag"));
    }
}
