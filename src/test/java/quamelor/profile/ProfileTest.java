package quamelor.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.activities.ProfileMomentsActivity;
import quamelor.backend.Users;
import quamelor.fragments.ProfileFragment;

import static org.junit.Assert.assertTrue;

/** P1: the own profile tab. */
public class ProfileTest extends AppTest {

    private ProfileFragment openProfileTab(MainActivity main) throws Exception {
        click(view(main, R.id.profileTabBtn));
        waitUntil("the profile", () -> currentFragment(main) instanceof ProfileFragment);
        return (ProfileFragment) currentFragment(main);
    }

    @Test
    public void ownProfileShowsHeaderAndGrid() throws Exception {
        System.out.println(System.currentTimeMillis() + " START");
        MainActivity main = startSignedIn("anna");
        System.out.println(System.currentTimeMillis() + " SIGNED");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        server.posts.add(anna, null, "first", false);
        server.posts.add(anna, null, "second", false);
        server.users.follow(bob, anna.id);
        ProfileFragment profile = openProfileTab(main);
        RecyclerView grid = view(profile, R.id.profileListView);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 2);
        System.out.println(texts(grid));
        assertTrue(texts(grid).contains("@anna"));
        View row = grid.findViewHolderForAdapterPosition(1).itemView;
        click(row.findViewById(R.id.photo2IV));
        DetailPostActivity detail = next(DetailPostActivity.class);
        waitUntil("detail", () -> texts(detail.getWindow().getDecorView()).contains("first"));
        System.out.println(texts(detail.getWindow().getDecorView()));
    }

    @Test
    public void headerOpensMomentsAndLists() throws Exception {
        System.out.println(System.currentTimeMillis() + " START");
        MainActivity main = startSignedIn("anna");
        System.out.println(System.currentTimeMillis() + " SIGNED");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        server.posts.add(anna, null, "first", false);
        server.posts.add(anna, null, "a moment", true);
        server.users.follow(bob, anna.id);
        server.users.follow(anna, bob.id);
        ProfileFragment profile = openProfileTab(main);
        RecyclerView grid = view(profile, R.id.profileListView);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 2);
        for (int id : new int[]{R.id.profileFollowersLL, R.id.profileFollowingLL, R.id.profileRoomsLL, R.id.profileChatIV, R.id.editButton, R.id.settingsButton}) {
            click(view(profile, id));
            idle();
            System.out.println(System.currentTimeMillis() + " OPENED " + currentFragment(main) + "\n" + texts(main.getWindow().getDecorView()));
            main.onBackPressed();
            idle();
            System.out.println(System.currentTimeMillis() + " BACK " + currentFragment(main));
        }
        RecyclerView grid2 = view(currentFragment(main), R.id.profileListView);
        waitUntil("the grid", () -> grid2.findViewHolderForAdapterPosition(1) != null);
        View row = grid2.findViewHolderForAdapterPosition(1).itemView;
        click(row.findViewById(R.id.photo1IV));
        ProfileMomentsActivity moments = next(ProfileMomentsActivity.class);
        idle();
        Thread.sleep(3000);
        idle();
        System.out.println(texts(moments.getWindow().getDecorView()));
    }
}
