package quamelor.bands;

import android.app.Dialog;
import android.view.View;

import quamelor.AppTest;

import static org.junit.Assert.assertNotNull;

/** Steps the band tests share: views in dialogs (the way to a band's page is AppTest.openBand). */
abstract class BandScreens extends AppTest {

    protected static View dialogView(Dialog dialog, int id) {
        assertNotNull("no dialog", dialog);
        return in(dialog.getWindow().getDecorView(), id);
    }
}
