/*
 * Opens the chat screen for the user passed as the "BASE_SERVER_USER" extra, with the bottom tabs
 * hidden.
 */
package quamelor.activities;

import android.os.Bundle;

import quamelor.fragments.ChatFragment;
import quamelor.models.apimodels.Peer;

public class DialogsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Peer user = (Peer) getIntent().getSerializableExtra("BASE_SERVER_USER");
        ChatFragment chatFragment = new ChatFragment();
        // The user goes in through setData before the fragment is opened.
        chatFragment.setData(user);
        openFragment(chatFragment, true);
    }

    @Override
    public boolean isBottomTabsNeeded() {
        return false;
    }
}
