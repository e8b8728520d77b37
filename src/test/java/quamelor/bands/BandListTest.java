/*
 * Tests the signed-in user's band list: grouping and ordering of bands she administers or belongs
 * to, creating a band with an avatar through a dialog, and deleting one after typing a
 * confirmation word. Each test seeds the server, opens the list with openMyBands, drives the list
 * rows and dialogs by view id, and waits for toasts or list changes. It then checks the server's
 * bands, roles and recorded requests while holding the server's lock.
 */
package quamelor.bands;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import quamelor.App;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Bands;
import quamelor.backend.Users;
import quamelor.fragments.BandListFragment;
import quamelor.fragments.BandProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own bands list, creating a band, deleting one from the list. */
public class BandListTest extends BandScreens {

    @Test
    public void listGroupsAdminAndMemberBandsAndOpensOne() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Bands.Band his = server.bands.add(bob, "bobband", "Bob's band", "his");
        Bands.Band other = server.bands.add(bob, "bobsecond", "Bob's second", "");
        Bands.Band first = server.bands.add(anna, "annaband", "Anna's band", "ours");
        Bands.Band second = server.bands.add(anna, "annasecond", "Anna's second", "");
        // Join times are edited under the same lock the other checks take when reading the
        // server's maps.
        synchronized (server) {
            // joined in turn: her band, his band, her second band, his second band
            long t = second.createdAt;
            // The times count up from the newest band's creation time, so anna's two admin bands
            // and bob's two bands interleave in join order.
            first.members.put(anna.id, t + 1);
            his.members.put(anna.id, t + 2);
            second.members.put(anna.id, t + 3);
            other.members.put(anna.id, t + 4);
        }
        BandListFragment list = openMyBands(main);
        RecyclerView rows = view(list, R.id.list);
        // Finding bob's row first means the list has loaded before its whole text is read.
        row(rows, "@bobband");
        String shown = texts(rows);
        // With (?s) each dot also matches newlines, so the pattern only fixes order. Both section
        // headers appear, each group lists the later join first: annasecond (t+3) before annaband
        // (t+1), and bobsecond (t+4) before bobband (t+2).
        assertTrue(shown, shown.matches("(?s).*" + App.get().getString(R.string.your_rooms) + "\n@annasecond\n.*@annaband\n.*"
                + App.get().getString(R.string.member_of_rooms) + "\n@bobsecond\n.*@bobband\n.*"));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.newRoomMenuBtn).isVisible());

        click(in(row(rows, "@bobband"), R.id.itemLikedLL));
        waitUntil("the band's page", () -> currentFragment(main) instanceof BandProfileFragment);
        BandProfileFragment page = (BandProfileFragment) currentFragment(main);
        // The opened page belongs to bob's band even though anna is only a member, showing full
        // name then handle.
        waitUntil("its header", () -> texts(page.getView()).contains("Bob's band\n@bobband\n"));
    }

    @Test
    public void createsBandWithAvatarAndListReloads() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        // Bob's band makes @bobband a taken handle, and since anna has no band of her own the list
        // starts on its empty view.
        server.bands.add(bob, "bobband", "Bob's band", "his");
        BandListFragment list = openMyBands(main);
        waitUntil("the empty view", () -> list.getView().findViewById(R.id.createRoomTV) != null);
        click(view(list, R.id.createRoomTV));
        Dialog dialog = latestDialog();
        ImageView photo = (ImageView) dialogView(dialog, R.id.roomPhotoIV);
        // The dialog's starting picture is kept so the wait below can tell a real pick apart from
        // it and from the placeholder.
        Bitmap ring = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        Bitmap placeholder = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.circle_placeholder)).getBitmap();
        click(photo);
        pickPicture(main);
        // Bitmaps are compared by identity, so any newly decoded picture counts as the picked one.
        waitUntil("the picked photo", () -> {
            Drawable d = photo.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != ring
                    && ((BitmapDrawable) d).getBitmap() != placeholder;
        });
        type((TextView) dialogView(dialog, R.id.nameET), "Anna's band");
        type((TextView) dialogView(dialog, R.id.aboutRoomET), "ours");

        // a handle that is taken: the server's error, the dialog stays
        type((TextView) dialogView(dialog, R.id.roomNameET), "@bobband");
        click(dialogView(dialog, R.id.createTV));
        waitUntil("the error", () -> App.get().getString(R.string.room_name_is_already_taken).equals(latestToast()));
        // A taken handle leaves the dialog open so the user can change the handle and try again.
        assertTrue(dialog.isShowing());

        // The handle is typed with a leading @, while the server is queried below by annaband.
        type((TextView) dialogView(dialog, R.id.roomNameET), "@annaband");
        click(dialogView(dialog, R.id.createTV));
        RecyclerView rows = view(list, R.id.list);
        row(rows, "@annaband");
        // A successful create closes the dialog and the reloaded list shows the new handle.
        assertFalse(dialog.isShowing());
        synchronized (server) {
            Bands.Band made = server.bands.byNick("annaband");
            assertEquals("Anna's band", made.fullName);
            assertEquals("ours", made.status);
            // The creator becomes the band's admin.
            assertEquals("admin", server.bands.roleOf(made.id, server.users.byNick("anna").id));
            assertNotNull(made.avatarId);
            // The avatar upload names the new band's id, so it follows creation rather than
            // preceding it.
            assertEquals(made.id, server.lastRequest("/bands/upload_avatar").params.get("band_id"));
        }
    }

    @Test
    public void deletesBandAfterTheConfirmWord() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Bands.Band band = server.bands.add(anna, "annaband", "Anna's band", "ours");
        server.bands.add(anna, "keepband", "Kept", "");
        BandListFragment list = openMyBands(main);
        RecyclerView rows = view(list, R.id.list);
        // A long press on the row opens the item menu whose delete entry is tapped next.
        in(row(rows, "@annaband"), R.id.itemLikedLL).performLongClick();
        tapItem(App.get().getString(R.string.delete));
        Dialog dialog = latestDialog();
        TextView word = (TextView) dialogView(dialog, R.id.deleteConfirmET);
        TextView delete = (TextView) dialogView(dialog, R.id.deleteTV);
        // The delete button stays disabled until the field holds exactly the lowercased
        // R.string.delete; any other text, including the one typed first, keeps it off.
        assertFalse(delete.isEnabled());
        type(word, "удалит");
        assertFalse(delete.isEnabled());
        type(word, App.get().getString(R.string.delete).toLowerCase());
        assertTrue(delete.isEnabled());
        click(delete);
        waitUntil("the dialog to close", () -> !dialog.isShowing());
        synchronized (server) {
            // The band is gone from the server and the delete went out with the DELETE method.
            assertNull(server.bands.get(band.id));
            assertEquals("DELETE", server.lastRequest("/bands/delete").method);
        }
        // Only the deleted band leaves the list; the other band of the same admin stays.
        assertFalse(texts(rows).contains("@annaband"));
        assertTrue(texts(rows).contains("@keepband"));
    }
}
