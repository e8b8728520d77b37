package quamelor.explore;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.fragments.ExploreFragment;

import static org.junit.Assert.fail;

/** The way to the explore grid (search tab) and to a post from it, and taps on list dialogs' rows. */
abstract class ExploreScreens extends AppTest {

    protected RecyclerView openExplore(MainActivity main) throws Exception {
        click(view(main, R.id.searchTabBtn));
        waitUntil("the explore grid", () -> currentFragment(main) instanceof ExploreFragment);
        RecyclerView grid = view(currentFragment(main), R.id.list);
        waitUntil("the grid's header", () -> grid.findViewHolderForAdapterPosition(0) != null);
        return grid;
    }

    /** Opens the first post of the explore grid. */
    protected DetailPostActivity openFirstPost(MainActivity main) throws Exception {
        RecyclerView grid = openExplore(main);
        waitUntil("the grid's first row", () -> grid.findViewHolderForAdapterPosition(1) != null);
        click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo1IV));
        DetailPostActivity detail = next(DetailPostActivity.class);
        waitUntil("the post's menu", () -> detail.findViewById(R.id.postMoreIV) != null);
        return detail;
    }

    /** Taps the row with the text in the list of the dialog shown last. */
    protected static void tapItem(String text) {
        Dialog dialog = latestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        fail("no row " + text + " in the dialog");
    }

    /** The row of the list that shows the text. */
    protected static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + text + " in the list");
        return null;
    }

    /** The visible text view below the root that shows the text. */
    protected static TextView withText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <V extends View> V find(View root, Class<V> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
