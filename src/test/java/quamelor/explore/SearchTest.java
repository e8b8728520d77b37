/*
 * Seeds user bobby with a post tagged #bobsled and opens search from the explore screen. The test
 * types a query that matches nothing and checks the empty placeholder. It then types "bob" and
 * expects one user row and one tag row. Tapping the user opens his profile. After going back,
 * tapping the tag opens its feed, and the test checks the q and hashtag parameters sent to the
 * server.
 */
package quamelor.explore;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.fragments.PostsForTagFragment;
import quamelor.fragments.ProfileFragment;
import quamelor.fragments.UsersAndTagsSearchFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Search people and hashtags as you type, open a profile or a hashtag's feed. */
public class SearchTest extends ExploreScreens {

    @Test
    public void typingFindsPeopleAndTagsThatOpen() throws Exception {
        // The tag in this post's description is what the tag search finds and what the tag's feed
        // shows.
        server.posts.add(server.users.add("bobby", "+79990000002", "secret1"), null, "sunny #bobsled day", false);
        MainActivity main = startSignedIn("anna");
        openExplore(main);
        shadowOf(main).clickMenuItem(R.id.searchMenuBtn);
        waitUntil("the search", () -> currentFragment(main) instanceof UsersAndTagsSearchFragment);
        UsersAndTagsSearchFragment search = (UsersAndTagsSearchFragment) currentFragment(main);
        TextView field = view(search, R.id.search_src_text);
        // "zzz" matches neither the user nor the tag, so the placeholder must appear.
        type(field, "zzz");
        waitUntil("nothing found", () -> texts(view(search, R.id.placeholderContainer))
                .contains(main.getString(R.string.empty_search_result_message)));

        type(field, "bob");
        RecyclerView list = view(search, R.id.list);
        // The test waits for both the adapter count and the laid-out children, so the row lookups
        // below find both rows.
        waitUntil("bobby and #bobsled", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals("bob", server.lastRequest("/search/tags_and_users").params.get("q"));
        click(row(list, "bobby"));
        waitUntil("bobby's profile", () -> currentFragment(main) instanceof ProfileFragment
                && texts(currentFragment(main).getView()).contains("@bobby"));

        // Back has to restore the same fragment instance, which the next wait checks with ==.
        main.onBackPressed();
        waitUntil("the search again", () -> currentFragment(main) == search);
        click(textView(view(search, R.id.list), "bobsled"));
        waitUntil("the tag's feed", () -> currentFragment(main) instanceof PostsForTagFragment
                && texts(currentFragment(main).getView()).contains("sunny #bobsled day"));
        // The hashtag is sent without its '#', exactly as the tag row shows it.
        assertEquals("bobsled", server.lastRequest("/posts/for_hashtag").params.get("hashtag"));
    }
}
