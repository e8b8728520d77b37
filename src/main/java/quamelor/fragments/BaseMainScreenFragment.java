package quamelor.fragments;

import android.content.Intent;

import quamelor.App;
import quamelor.Constants;
import quamelor.utils.helpers.Tracer;

/**
 * Fragment shown as a main screen. It supplies the action bar type, title and top-tab need. The
 * action bar click hooks do nothing unless a subclass overrides them.
 */
public abstract class BaseMainScreenFragment extends BaseFragment {

    public abstract int getActionBarType();

    public abstract String getActivityTitle();

    public abstract boolean isTopTabsNeeded();

    /**
     * The screen's name for analytics; null means the screen is not tracked.
     */
    public String analyticsScreenName() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on every resume, and also from the back stack listener in BaseFragment when
        // this fragment is revealed.
        setFragmentScreen();
    }

    public void setFragmentScreen() {
        Tracer.print(getClass());
        // Recorded globally even when no BaseActivity is attached. The action bar and menu are
        // updated only when one is attached.
        App.get().setCurrentBaseMainScreenFragment(this);
        if (getBaseActivity() != null) {
            getBaseActivity().setActionBar();
            getBaseActivity().showOrHideMenuItem();
        }
    }

    public void onClickNewRoomIconInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onClickSignUpInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    public void onClickNextInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    public void onClickSendInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    public void onClickMoreInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    public void onClickDoneInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    public void onClickSearchInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    public void onClickSaveInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    public void scrollUp() {
        // для того чтобы вверх скроллить в разных фрагментах
    }

    public boolean isAdjustResizeWindowMode() {
        // для того чтобы выбирать режим поведения окна при появлении клавиатуры, по умолчанию window resize
        // для разных фрагментов действия с windowMode будут протекать  по разному
        return true;
    }

    public boolean isHideActionBarOnScroll() {
        // true скрывать actionbar при скролле false - скрывать нельзя
        // для разных фрагментов действия с actionbar будут протекать  по разному
        return false;
    }

    public int soundIconInActionBarState() {
        return Constants.Data.SoundIconInActionBarStates.SOUND_ICON_INVISIBLE_TYPE;
    }

    // клик на звуковую иконку в action bar
    public void onClickSoundIconInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }

    public void onClickInviteBandIconInActionBar() {
        // для разных фрагментов действия с actionbar будут протекать  по разному
    }
}
