/*
 * Shows the moments of the user passed as the "BASE_SERVER_USER" extra, with the bottom tabs
 * hidden. The user goes to ProfileMomentsFragment through its newInstance factory.
 */
package quamelor.activities;

import android.os.Bundle;

import quamelor.fragments.ProfileMomentsFragment;
import quamelor.models.apimodels.Peer;

public class ProfileMomentsActivity extends BaseActivity {

    /**
     * Kept as a field but only read in onCreate.
     */
    private Peer user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = (Peer) getIntent().getSerializableExtra("BASE_SERVER_USER");
        ProfileMomentsFragment fragment = (ProfileMomentsFragment) ProfileMomentsFragment.newInstance(user);
        openFragment(fragment, true);
    }

    @Override
    public boolean isBottomTabsNeeded() {
        return false;
    }
}
