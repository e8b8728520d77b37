/*
 * Entry screen that sends a user who already has an API key straight to MainActivity. Anyone
 * without one gets the start-login fragment.
 */
package quamelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import quamelor.fragments.StartLoginFragment;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // validate API-Key
        if (!TextUtils.isEmpty(getApp().getUserApiKey())) { // user logged in
            Intent intent = new Intent(this, MainActivity.class);
            startNextActivity(intent);
            // Finishing removes the login screen from the back stack, so pressing back from
            // MainActivity does not return here.
            finish();
        } else {
            StartLoginFragment startLoginFragment = new StartLoginFragment();
            openFragment(startLoginFragment, true);
            checkGuide();
        }

    }

    private void checkGuide() {
    }

    @Override
    public boolean isBottomTabsNeeded() {
        return false;
    }
}
