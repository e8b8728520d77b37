/*
 * Gives explore tests two shared steps. openExplore taps the search tab and waits for the explore
 * fragment and its grid's header. openFirstPost builds on it: it taps the first photo in the
 * grid's first post row and waits for the post screen's menu button.
 */
package quamelor.explore;

import android.support.v7.widget.RecyclerView;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.fragments.ExploreFragment;


/** The way to the explore grid (search tab) and to a post from it. */
abstract class ExploreScreens extends AppTest {

    protected RecyclerView openExplore(MainActivity main) throws Exception {
        click(view(main, R.id.searchTabBtn));
        waitUntil("the explore grid", () -> currentFragment(main) instanceof ExploreFragment);
        RecyclerView grid = view(currentFragment(main), R.id.list);
        // Position 0 is the header, and posts start at position 1. Waiting for the header means
        // the adapter has been attached and laid out.
        waitUntil("the grid's header", () -> grid.findViewHolderForAdapterPosition(0) != null);
        return grid;
    }

    /** Opens the first post of the explore grid. */
    protected DetailPostActivity openFirstPost(MainActivity main) throws Exception {
        RecyclerView grid = openExplore(main);
        waitUntil("the grid's first row", () -> grid.findViewHolderForAdapterPosition(1) != null);
        // Each grid row holds several photos, and photo1IV is the first one in the row.
        click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo1IV));
        DetailPostActivity detail = next(DetailPostActivity.class);
        waitUntil("the post's menu", () -> detail.findViewById(R.id.postMoreIV) != null);
        return detail;
    }
}
