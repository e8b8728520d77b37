/*
 * A registration form collects a username, password, confirmation and an optional profile photo,
 * registers them through the app network manager and opens MainActivity on success. The sign-up
 * button, the keyboard send action and the action-bar sign-up all post a RegisterDetailDataEvent
 * carrying this fragment, and onEventAsync does the validation and the network call. A tap on the
 * avatar opens the activity's camera-or-gallery picker. onResume passes the picked URI to
 * onExternalImageSelected, and onLoadingComplete stores the untransformed bitmap that registration
 * uploads.
 */
package quamelor.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.activities.MainActivity;
import quamelor.events.serverdata.RegisterDetailDataEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.interfaces.RoundedImageLoadingInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.ViewHelper;

public class DetailRegistrationFragment extends BaseMainScreenFragment implements RoundedImageLoadingInterface {

    private ImageView profilePhotoIV;
    private Bitmap loadedImage;
    /**
     * Stays null until a picked image has loaded, so registering without a photo passes null to
     * registerDetail.
     */
    private Bitmap noTransformBitmap;
    private EditText usernameET;
    private EditText passwordET;
    private EditText confirmPasswordET;
    private TextView signUpBtn;
    private int profilePhotoHeight;

    /**
     * Set on each avatar tap and handed to the rounded-image loader along with the picked image.
     */
    private long captureTime = 0;

    @Override
    protected int getViewId() {
        return R.layout.fragment_detail_registration;
    }

    @Override
    protected void setViews(View fragmentView) {
        profilePhotoHeight = ViewHelper.getDimensionPixelSize(R.dimen.profile_photo_height);

        profilePhotoIV = (ImageView) fragmentView.findViewById(R.id.profilePhotoIV);
        usernameET = (EditText) fragmentView.findViewById(R.id.usernameET);
        passwordET = (EditText) fragmentView.findViewById(R.id.passwordET);
        confirmPasswordET = (EditText) fragmentView.findViewById(R.id.confirmPasswordET);
        signUpBtn = (TextView) fragmentView.findViewById(R.id.signUpBtn);

        LinearLayout registrationContainerLL = (LinearLayout) fragmentView.findViewById(R.id.registrationContainerLL);

        // Action bar height plus status bar height, so the form starts below the transparent
        // action bar drawn over it.
        int topMargin = getBaseActivity().getActionBarHeight() + getBaseActivity().getStatusBarHeight();
        registrationContainerLL.setPadding(0, topMargin, 0, 0);

        GraphicsUtils.displayGreyRing(getBaseActivity(), profilePhotoIV, profilePhotoHeight);

        usernameET.requestFocus();
        KeyboardHelper.showKeyboard(usernameET);
    }

    /**
     * Every trigger goes through the event, so validation and the network call live only in
     * onEventAsync.
     */
    private void register() {
        getEventBus().post(new RegisterDetailDataEvent(this));
    }

    @Override
    protected void setActions() {
        if (signUpBtn != null) {
            signUpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    register();
                }
            });
        }

        if (profilePhotoIV != null) {
            profilePhotoIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    captureTime = Utils.getCurrentTime();
                    getBaseActivity().getPhotoFromCameraOrGallery(DetailRegistrationFragment.this);
                }
            });
        }

        confirmPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    register();
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after register.
                return false;
            }
        });

        setValidateUsername(usernameET, true);
    }

    public void onEventAsync(RegisterDetailDataEvent event) {
        if (event.getBaseFragment() != this ||
                usernameET == null ||
                passwordET == null ||
                confirmPasswordET == null) {
            return;
        }

        String userName = usernameET.getText().toString();
        String password = passwordET.getText().toString();
        String confirmPassword = confirmPasswordET.getText().toString();

        if (userName.startsWith("@")) {
            userName = userName.replaceFirst("@", "");
        }

        if (!isUsernameValid(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            AlertHelper.toast(R.string.enter_correct_data);
            return;
        }

        if (!TextUtils.equals(confirmPassword, password)) {
            AlertHelper.toast(R.string.passwords_do_not_match);
            return;
        }
        boolean success;

        // The dialog is shown before the synchronous registerDetail call and hidden afterwards,
        // whether it succeeded or not.
        getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));
        success = BaseActivity.getAppNetworkManager().registerDetail(userName, password,
                noTransformBitmap, null, null);
        //if register action succeed
        if (success) {

            AnalyticHelper.trackEvent("\u041f\u0440\u043e\u0439\u0434\u0435\u043d\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f");

            // On success the screen switch is posted through MainHandler. Finishing after starting
            // MainActivity takes the registration screen off the back stack.
            new MainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getBaseActivity(), MainActivity.class);

                    getBaseActivity().startNextActivity(intent);
                    getBaseActivity().finish();
                }
            });

        }

        getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
    }

    /**
     * Loads the picked image as a profilePhotoHeight square with CROP scaling and no memory or
     * disk cache. The loader reports back through onLoadingComplete.
     */
    public void onExternalImageSelected(String imageUri) {
        //display image
        ImageSize imageSize = new ImageSize(profilePhotoHeight, profilePhotoHeight);
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true);

        ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.CROP);
        GraphicsUtils.displayRoundedImage(getBaseActivity(), imageUri, profilePhotoIV, imageAware, optionsBuilder, DetailRegistrationFragment.this, true, captureTime);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u0438 \u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u0430\u043d\u043a\u0435\u0442\u044b");


        // A newly selected image URI reported by checkNewSelectedImage is passed on when the
        // screen resumes.
        ViewHelper.checkNewSelectedImage(this, new Callback<String>() {
            @Override
            public void call(String selectedPhotoUri) {
                onExternalImageSelected(selectedPhotoUri);
            }
        });
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_CHECK_MARK;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.registration);
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, Bitmap noTransformBitmap) {
        this.loadedImage = loadedImage;
        this.noTransformBitmap = noTransformBitmap;
    }

    @Override
    public void onClickSignUpInActionBar() {
        register();
    }
}
