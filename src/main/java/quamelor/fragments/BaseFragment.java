/*
 * Serves as the common base for the app's fragments: attaching keeps the host as a BaseActivity
 * when it is one and subscribes the fragment to the shared event bus, and detaching unsubscribes
 * it unless that was switched off. While started, the fragment listens to back stack changes and,
 * on becoming the fragment in R.id.container again, reapplies its screen setup; inside
 * MainActivity it also restores a fragment stored in its arguments and updates the camera, feed
 * and bottom tab state. View setup is posted to run after onViewCreated returns, calling setViews,
 * setActions and restoreState in that order. It also offers username validation that marks an
 * EditText through its background.
 */
package quamelor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.greenrobot.event.SubscriberExceptionEvent;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.activities.MainActivity;
import quamelor.events.Bus;
import quamelor.events.serverdata.GetDataForLoadableListFromServerEvent;
import quamelor.utils.MainHandler;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public abstract class BaseFragment extends Fragment {
    protected static final String KEY_RECYCLER_STATE = "recycler_state";

    /**
     * Stays null when the host is not a BaseActivity, because onAttach swallows the failed cast,
     * so callers of getBaseActivity must allow for null.
     */
    private BaseActivity ctx;
    /**
     * onAttach resets this to true on every attach, so a false set through setUnregisterEventBus
     * lasts only until the next attach.
     */
    private boolean isUnregisterEventBus = true;
    protected Bundle bundleRecyclerViewState;

    /**
     * Added in onStart and removed in onStop, so only started fragments react to back stack
     * changes.
     */
    private FragmentManager.OnBackStackChangedListener mListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // An identity check: this fires only when this very instance is what the container
            // shows after the change, for example after the fragment above it is popped.
            if (getFragmentManager().findFragmentById(R.id.container) == BaseFragment.this) {
                onOpenFromBackStack();
            }
        }
    };

    /**
     * Exceptions from a subclass's screen setup are logged and reported rather than thrown, so
     * they cannot escape the fragment manager's back stack callback.
     */
    private void onOpenFromBackStack() {
        Tracer.print(getClass());
        if (BaseFragment.this instanceof BaseMainScreenFragment) {
            try {
                ((BaseMainScreenFragment) this).setFragmentScreen();
            } catch (Exception e) {
                Tracer.e(e);
                CrashlyticsHelper.e(e);
            }
        }
        // Hosts other than MainActivity get only the screen setup above.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            Bundle bundle = getArguments();
            Tracer.print(Dumper.dump(bundle));

            // фрагмент, сохранённый в аргументах, восстанавливается в контейнере
            Fragment fragment = mainActivity.getDebugFragmentManager().getFragment(bundle, "ARG_FRAGMENT");
            // Defaults to this fragment, so with no stored fragment the camera, feed and tab
            // updates below describe this one.
            Fragment currentFragment = this;
            if (fragment != null) {
                Tracer.print("restore " + fragment.getClass());
                FragmentTransaction ft = mainActivity.getDebugFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment);
                // The commit tolerates saved state because back stack changes can arrive after
                // onSaveInstanceState. This listener runs inside the manager's own transaction, so
                // the replacement is left to the manager's next pass; the activity records the
                // restored fragment as current right away.
                ft.commitAllowingStateLoss();
                currentFragment = fragment;
            }
            // The screen setup below tests only the restored fragment; the camera and feed checks
            // test the current fragment, which is this one when nothing was restored.
            if (fragment instanceof BaseMainScreenFragment) {
                try {
                    ((BaseMainScreenFragment) fragment).setFragmentScreen();
                } catch (Exception e) {
                    Tracer.e(e);
                    CrashlyticsHelper.e(e);
                }
            }
            if (currentFragment instanceof MomentsFragment) {
                mainActivity.showCamera();
            } else {
                mainActivity.hideCamera();
            }
            if (!(currentFragment instanceof FeedFragment)) {
                mainActivity.hideFeed();
            } else {
                mainActivity.showFeed();
            }
            mainActivity.setCurrentFragment(currentFragment);
            mainActivity.setSelectionInBottomTab();
        }
    }

    public BaseActivity getBaseActivity() {
        return ctx;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracer.print(getClass());
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracer.print(getClass());
    }

    @Override
    public void onStart() {
        super.onStart();
        getFragmentManager().addOnBackStackChangedListener(mListener);
        Tracer.print(getClass());
    }

    @Override
    public void onStop() {
        super.onStop();
        getFragmentManager().removeOnBackStackChangedListener(mListener);
        Tracer.print(getClass());
    }

    @Override
    public void onDetach() {
        if (isUnregisterEventBus) {
            getEventBus().unregister(this);
        }
        super.onDetach();
        Tracer.print(getClass());
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            ctx = (BaseActivity) activity;
        } catch (ClassCastException e) {
            // nothing to do
        }
        // The check keeps the same subscriber from being registered twice, as would happen on
        // re-attach after a detach that skipped unregistering.
        if (!getEventBus().isRegistered(this)) {
            getEventBus().register(this);
        }
        isUnregisterEventBus = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracer.print(getClass());
        // With a null parent the root's layout parameters from XML are not applied here; the
        // fragment manager adds the returned view to the container itself.
        return inflater.inflate(getViewId(), null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tracer.print(getClass());
        // The posted runnable runs after onViewCreated returns, so subclasses can read views
        // outside their own, such as the parent fragment's. Any exception is logged and reported,
        // leaving the steps after the failing one undone.
        new MainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    setViews(view);
                    setActions();
                    // Receives the bundle captured in onViewCreated, which is null on a first
                    // creation.
                    restoreState(savedInstanceState);
                } catch (Exception e) {
                    Tracer.e(e);
                    CrashlyticsHelper.e(e);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Tracer.print(getClass());
    }

    protected abstract int getViewId();

    protected void setViews(View rootView) {

    }

    protected void setActions() {

    }

    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Register, unregister and isRegistered all go through the bus returned by Bus.get(), so they
     * act on one subscriber list.
     */
    public Bus.BusWrapper getEventBus() {
        return Bus.get();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SubscriberExceptionEvent event) {
        Log.e("quamelorError", "BaseFragment SubscriberExceptionEvent causingEvent=" + event.causingEvent + "  causingSubscriber=" + event.causingSubscriber + "  throwable=" + event.throwable);
    }

    /**
     * Every registered fragment receives this event, but only the fragment named in it loads data.
     * Because the handler is onEventAsync, the load runs off the main thread.
     */
    public void onEventAsync(GetDataForLoadableListFromServerEvent event) {
        if (event.getFragment() == this) {
            event.getLoadableListViewManager().loadDataForLoadableListFromServer(event.isFreshData());
        }
    }

    /**
     * Does nothing for a null field. Each call adds another watcher, which re-checks the text
     * after every edit. With isValidateRightAway the current text is also checked at once.
     */
    public void setValidateUsername(final EditText usernameET, boolean isValidateRightAway) {
        if (usernameET != null) {
            usernameET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String textFromEditView = editable.toString();
                    validateUsername(textFromEditView, usernameET);
                }
            });
            if (isValidateRightAway) {
                validateUsername(usernameET.getText().toString(), usernameET);
            }
        }
    }

    // имя пользователя (без начального «@») должно состоять как минимум из одного символа и содержать только латинские буквы, цифры и знаки «.», «-», «_».
    // Точка и дефис не могут быть первым или последним символом
    public boolean isUsernameValid(String username) {
        // Null or empty input returns false. Only the first leading "@" is removed: "@john.doe"
        // becomes "john.doe" and passes, "@" becomes "" and fails the "+" in the pattern, "@@x"
        // keeps "@x" and fails, "john." fails the end check, and "_x_" passes because underscores
        // may sit at either end.
        boolean isValid = false;

        if (!TextUtils.isEmpty(username)) {
            if (username.startsWith("@")) {
                username = username.replaceFirst("@", "");
            }
            isValid = username.matches("[A-Za-z0-9_.-]+");
            if (isValid
                    && (username.startsWith(".") || username.startsWith("-") || username.endsWith(".") || username.endsWith("-"))
            ) {
                isValid = false;
            }
        }

        return isValid;
    }

    private void validateUsername(String username, EditText usernameET) {
        if (usernameET != null) {
            boolean isValid = true;
            // пустая строка считается валидным значением
            if (!TextUtils.isEmpty(username)) {
                isValid = isUsernameValid(username);
            }
            // Valid text, including an empty field, gets the normal login background; anything
            // else gets the error background.
            usernameET.setBackground(ViewHelper.getDrawable(isValid ? R.drawable.login_edit_text_bg : R.drawable.wrong_login_edit_text_bg));
        }
    }

    public boolean isUnregisterEventBus() {
        return isUnregisterEventBus;
    }

    public void setUnregisterEventBus(boolean unregisterEventBus) {
        isUnregisterEventBus = unregisterEventBus;
    }
}
