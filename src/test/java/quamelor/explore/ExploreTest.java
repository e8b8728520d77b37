package quamelor.explore;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.backend.BackendServer;
import quamelor.backend.Users;
import quamelor.models.apimodels.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The explore grid of recommended posts, paged by offset and list_id, opens a post. */
public class ExploreTest extends ExploreScreens {

    @Test
    public void gridPagesThroughRecommendedPostsAndOpensOne() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        for (int i = 0; i < 14; i++) {
            server.posts.add(bob, null, "post " + i, false);
        }
        RecyclerView grid = openExplore(startSignedIn("anna"));
        // a header, then the 14 posts in rows of three
        waitUntil("both pages", () -> grid.getAdapter().getItemCount() == 1 + 5);
        BackendServer.Request first = server.requestsTo("/posts/recommendations_posts").get(0);
        BackendServer.Request second = server.requestsTo("/posts/recommendations_posts").get(1);
        assertEquals("12", first.params.get("limit"));
        assertFalse(first.params.containsKey("offset"));
        assertEquals("12", second.params.get("offset"));
        // the list the first page came from, parsed out of its next_posts_page
        assertTrue(Long.parseLong(second.params.get("list_id")) > 0);

        click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo2IV));
        DetailPostActivity detail = next(DetailPostActivity.class);
        String id = ((Post) detail.getIntent().getSerializableExtra("POST")).getId();
        waitUntil("the post", () -> texts(detail.getWindow().getDecorView()).contains(server.posts.byId.get(id).description));
    }
}
