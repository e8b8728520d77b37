/*
 * Walks the phone-based flows on the login activity against the backend. A new number is
 * registered by SMS code and then a details form with avatar, nick and password. A known number
 * signs in by code after a refused resend and a wrong code, and a password is restored by code.
 * The two helpers share the common start: wait for the country spinner to settle on the expected
 * dial code, then submit a phone and wait until the code field is enabled.
 */
package quamelor.session;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Spinner;


import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import quamelor.App;
import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Users;
import quamelor.fragments.DetailRegistrationFragment;
import quamelor.fragments.RegistrationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Registration by phone, its details, and password restore by SMS code. */
public class RegistrationTest extends AppTest {

    /** The registration screen once the country list and the current country have arrived. */
    private RegistrationFragment openRegistration(FragmentActivity login, String dialCode) throws Exception {
        // The selection matches only after the country list and the current country have both
        // arrived. The phone typed next is joined to this dial code, as the +44 request below
        // shows.
        RegistrationFragment fragment = (RegistrationFragment) currentFragment(login);
        Spinner countries = view(fragment, R.id.countryCodeSp);
        waitUntil("the country list", () -> dialCode.equals(countries.getSelectedItem()));
        return fragment;
    }

    private void requestCode(RegistrationFragment fragment, String phone) throws Exception {
        type(view(fragment, R.id.usernameET), phone);
        click(view(fragment, R.id.loginBtn));
        EditText code = view(fragment, R.id.codeET);
        // The code field becoming enabled marks the answer to the code request.
        waitUntil("the code step", code::isEnabled);
    }

    @Test
    public void newPhoneGetsCodeThenDetailsThenMain() throws Exception {
        // The country the server reports decides which dial code the spinner selects, here +44.
        server.misc.countryCode = "GB";
        FragmentActivity login = (FragmentActivity) start();
        click(view(login, R.id.registerTV));
        RegistrationFragment fragment = openRegistration(login, "+44");
        requestCode(fragment, "7700900123");
        // The app sends the dial code and the number joined as one string.
        assertEquals("+447700900123", server.lastRequest("/login_token.json").params.get("phone"));
        type(view(fragment, R.id.codeET), server.users.lastSmsCode());
        click(view(fragment, R.id.loginBtn));
        waitUntil("the details form", () -> currentFragment(login) instanceof DetailRegistrationFragment);

        // The avatar is picked through the chooser the photo opens, as the system returns it
        DetailRegistrationFragment details = (DetailRegistrationFragment) currentFragment(login);
        ImageView photo = view(details, R.id.profilePhotoIV);
        click(photo);
        File picked = new File(login.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 30 by 30 JPEG, so the width check below can tell the picked image apart from
            // any placeholder.
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pickPicture(login, picked);
        later(300);
        // the picked 30 px image, rounded, replaces the grey ring and the loading placeholder
        waitUntil("the avatar", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 30);
        type(view(details, R.id.usernameET), "@bella");
        type(view(details, R.id.passwordET), "secret2");
        type(view(details, R.id.confirmPasswordET), "secret2");
        click(view(details, R.id.signUpBtn));
        waitUntil("the main screen", login::isFinishing);
        next(MainActivity.class);
        Users.User bella = server.users.byPhone("+447700900123");
        assertEquals("bella", bella.nick);
        assertEquals("secret2", bella.password);
        // A non-null avatarId shows that the picked image reached the server together with the
        // signup.
        assertNotNull(bella.avatarId);
        assertEquals("bella", App.get().getCurrentUser().getNick());
    }

    @Test
    public void knownPhoneGoesToMainAfterRefusalsOfResendAndWrongCode() throws Exception {
        server.users.add("anna", "+79990000001", "secret1");
        FragmentActivity login = (FragmentActivity) start();
        click(view(login, R.id.registerTV));
        RegistrationFragment fragment = openRegistration(login, "+7");
        requestCode(fragment, "9990000001");

        // The resend is refused with the minute-later toast, and only one token request is
        // recorded. Every received request is logged, so the refusal happens in the app before any
        // request is sent.
        click(view(fragment, R.id.remindBtn));
        waitUntil("the resend refusal", () -> login.getString(R.string.send_sms_again_minute_later).equals(latestToast()));
        assertEquals(1, server.requestsTo("/login_token.json").size());

        // A code other than the issued one is refused with the wrong_code toast and leaves the
        // form open.
        type(view(fragment, R.id.codeET), "12345");
        click(view(fragment, R.id.loginBtn));
        waitUntil("the server's refusal", () -> login.getString(R.string.wrong_code).equals(latestToast()));

        type(view(fragment, R.id.codeET), server.users.lastSmsCode());
        click(view(fragment, R.id.loginBtn));
        waitUntil("the main screen", login::isFinishing);
        next(MainActivity.class);
        // Because the phone was already known, the right code signs in the existing user instead
        // of opening the details form.
        assertEquals("anna", App.get().getCurrentUser().getNick());
    }

    @Test
    public void restorePasswordBySmsCode() throws Exception {
        server.users.add("anna", "+79990000001", "secret1");
        FragmentActivity login = (FragmentActivity) start();
        click(view(login, R.id.loginTV));
        // The login form's remind button leads to the same registration fragment, which here posts
        // the phone to restore_password_token.
        click(view(currentFragment(login), R.id.remindBtn));
        RegistrationFragment fragment = openRegistration(login, "+7");
        requestCode(fragment, "9990000001");
        assertEquals("+79990000001", server.lastRequest("/restore_password_token.json").params.get("phone"));
        type(view(fragment, R.id.codeET), server.users.lastSmsCode());
        // In this mode the fragment takes new-password fields beside the code, and submitting them
        // both changes the stored password and signs in.
        type(view(fragment, R.id.newPasswordET), "better2");
        type(view(fragment, R.id.newPasswordAgainET), "better2");
        click(view(fragment, R.id.loginBtn));
        waitUntil("the main screen", login::isFinishing);
        assertEquals("better2", server.users.byNick("anna").password);
        next(MainActivity.class);
    }
}
