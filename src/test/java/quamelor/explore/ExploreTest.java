package quamelor.explore;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.fragments.ExploreFragment;

import static org.junit.Assert.assertEquals;

/** E1: the explore grid of recommended posts, paged by offset and list_id, opens a post. */
public class ExploreTest extends AppTest {

    @Test
    public void gridPagesAndOpensPost() throws Exception {
        quamelor.backend.Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        for (int i = 0; i < 14; i++) {
            server.posts.add(bob, null, "post " + i, false);
        }
        MainActivity main = startSignedIn("anna");
        click(view(main, R.id.searchTabBtn));
        waitUntil("the explore grid", () -> currentFragment(main) instanceof ExploreFragment);
        ExploreFragment explore = (ExploreFragment) currentFragment(main);
        RecyclerView list = view(explore, R.id.list);
        waitUntil("the first page", () -> list.getAdapter().getItemCount() > 1);
        System.out.println("ITEMS " + list.getAdapter().getItemCount() + " " + server.requestsTo("recommendations_posts"));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        click(row.itemView.findViewById(R.id.photo2IV));
        DetailPostActivity detail = next(DetailPostActivity.class);
        waitUntil("the post", () -> texts(detail.getWindow().getDecorView()).contains("post 12"));
        System.out.println("DETAIL " + texts(detail.getWindow().getDecorView()));
    }
}
