/*
 * Shows the start screen: two title lines in the app's title font and two links, one opening the
 * login screen and the other the registration screen. Both links go through the activity's
 * openFragment with true as the second argument. setViews binds the four text views first, and
 * setActions then attaches the click listeners. The null checks there skip any link whose view the
 * layout does not provide.
 */
package quamelor.fragments;

import android.view.View;
import android.widget.TextView;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.managers.AnalyticHelper;

public class StartLoginFragment extends BaseMainScreenFragment {
    private TextView quamelorTV;
    private TextView liveOneMomentTV;
    private TextView loginTV;
    private TextView registerTV;

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen to analytics under a fixed name on every resume.
        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u0441\u0442\u0430\u0440\u0442\u043e\u0432\u044b\u0439 \u0441 \u0434\u0435\u0432\u0443\u0448\u043a\u043e\u0439");
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_start_login;
    }

    @Override
    protected void setViews(View view) {
        quamelorTV = (TextView) view.findViewById(R.id.quamelorTV);
        liveOneMomentTV = (TextView) view.findViewById(R.id.liveOneMomentTV);
        registerTV = (TextView) view.findViewById(R.id.registerTV);
        loginTV = (TextView) view.findViewById(R.id.loginTV);

        // Both title lines take the same font, held by the App instance.
        quamelorTV.setTypeface(App.get().getMainActivityTitleFont());
        liveOneMomentTV.setTypeface(App.get().getMainActivityTitleFont());
    }

    @Override
    protected void setActions() {
        if (loginTV != null) {
            loginTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a new fragment instance rather than reusing one.
                    LoginFragment fragment = new LoginFragment();
                    getBaseActivity().openFragment(fragment, true);
                }
            });
        }

        if (registerTV != null) {
            registerTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegistrationFragment fragment = new RegistrationFragment();
                    getBaseActivity().openFragment(fragment, true);
                }
            });
        }
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }
}
