package quamelor.bands;

import android.app.Dialog;
import android.view.View;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.fragments.BandListFragment;
import quamelor.fragments.BandProfileFragment;

import static org.junit.Assert.assertNotNull;

/** Steps the band tests share: the way to a band's page, views in rows and dialogs. */
abstract class BandScreens extends AppTest {

    /** From the own bands list, the band's page. */
    protected BandProfileFragment openBand(MainActivity main, String nick) throws Exception {
        BandListFragment list = openMyBands(main);
        click(in(row(view(list, R.id.list), "@" + nick), R.id.itemLikedLL));
        waitUntil("the band's page", () -> currentFragment(main) instanceof BandProfileFragment);
        BandProfileFragment band = (BandProfileFragment) currentFragment(main);
        waitUntil("the band's header", () -> texts(band.getView()).contains("@" + nick));
        return band;
    }

    protected static <V extends View> V in(View parent, int id) {
        V v = parent.findViewById(id);
        assertNotNull(v);
        return v;
    }

    protected static View dialogView(Dialog dialog, int id) {
        assertNotNull("no dialog", dialog);
        return in(dialog.getWindow().getDecorView(), id);
    }
}
