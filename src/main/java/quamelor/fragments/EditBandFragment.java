/*
 * Lets the user edit a band (a Room passed in as JSON) and confirm a phone number by SMS-style
 * code. On save, a text request carries the nick, name and status; if a new photo was picked, a
 * background avatar upload follows, and success in either path ends in onSaved. A loading dialog
 * is shown before each server call and hidden when that path ends. Phone confirmation is a
 * two-step event flow handled off the main thread: posting RegisterPhoneEvent stores a login
 * token, and a later RegisterCodeEvent sends that token with the typed code. The avatar flow is
 * shared through the noTransformBitmap and captureTime fields.
 */
package quamelor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.serverdata.RegisterCodeEvent;
import quamelor.events.serverdata.RegisterPhoneEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.events.ui.UpdateCurrentUserProfileUIEvent;
import quamelor.interfaces.RoundedImageLoadingInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.CommonResult;
import quamelor.models.apimodels.Room;
import quamelor.models.request.band.EditBandRequest;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.tasks.TaskManager;
import quamelor.utils.server.ResponseCallback;

public class EditBandFragment extends BaseMainScreenFragment implements RoundedImageLoadingInterface {
    private ImageView profilePhotoIV;
    private EditText nameET;
    private EditText aboutMeET;
    private EditText phoneET;
    private EditText usernameET;
    private TextView profilePhotoBlurTV;
    private TextView confirmPhoneTV;
    private EditText codeET;
    private TextView sendCodeTV;
    private LinearLayout codeLL;

    private int profilePhotoSize;
    /**
     * Token returned by the last successful registerPhone call; registerCode sends it, so the
     * phone step must succeed before the code step can.
     */
    private String loginToken = null;
    /**
     * Phone number awaiting its code, kept so the success path can write it to the field,
     * preferences and current user, then reset to null.
     */
    private String phoneForConfirmation = null;
    private Bitmap loadedImage = null;
    /**
     * Untransformed bitmap of a newly picked photo, set in onLoadingComplete; when non-null after
     * the text save, the avatar upload runs.
     */
    private Bitmap noTransformBitmap;
    private Room band;
    /**
     * Time of the last photo-picker tap, passed to displayRoundedImage with each avatar load.
     */
    private long captureTime = 0;
    /**
     * The room travels as a JSON string in the arguments, and onCreate parses it back into band,
     * so band is rebuilt from the arguments each time the fragment is created.
     */
    public static Fragment newInstance(Room room) {
        EditBandFragment editProfileFragment = new EditBandFragment();
        Bundle arguments = new Bundle();
        arguments.putString("room", Json.toJson(room));
        editProfileFragment.setArguments(new Bundle(arguments));
        return editProfileFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was built without the "room" argument, so instances should come
        // from newInstance.
        band = Json.fromJson(getArguments().getString("room"), Room.class);
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_edit_band;
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_SAVE;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    protected void setViews(View view) {
        profilePhotoIV = (ImageView) view.findViewById(R.id.profilePhotoIV);
        nameET = (EditText) view.findViewById(R.id.nameET);
        aboutMeET = (EditText) view.findViewById(R.id.aboutMeET);
        phoneET = (EditText) view.findViewById(R.id.phoneET);
        usernameET = (EditText) view.findViewById(R.id.usernameET);
        profilePhotoBlurTV = (TextView) view.findViewById(R.id.profilePhotoBlurTV);
        confirmPhoneTV = (TextView) view.findViewById(R.id.confirmPhoneTV);
        codeET = (EditText) view.findViewById(R.id.codeET);
        sendCodeTV = (TextView) view.findViewById(R.id.sendCodeTV);
        codeLL = (LinearLayout) view.findViewById(R.id.codeLL);
        // The code entry row stays hidden until registerPhone returns a token.
        codeLL.setVisibility(View.GONE);

        profilePhotoSize = ViewHelper.getDimensionPixelSize(R.dimen.large_profile_photo_height);

        // The overlay covers the avatar with a cyan transparent background of the photo's size
        // until onLoadingComplete hides it.
        profilePhotoBlurTV.setVisibility(View.VISIBLE);
        GraphicsUtils.setCyanTransparentBackground(getBaseActivity(), profilePhotoBlurTV, profilePhotoSize);

        setBaseUserData();
    }

    @Override
    public void onClickSaveInActionBar() {
        // Views are bound only in setViews, so a save tap before that is ignored.
        if (usernameET == null || aboutMeET == null || nameET == null) {
            return;
        }

        final String username = usernameET.getText().toString();
        final String aboutMe = aboutMeET.getText().toString();
        final String name = nameET.getText().toString();

        // Only the username is validated; name and description may be empty.
        if (!isUsernameValid(username)) {
            AlertHelper.toast(R.string.enter_correct_data);
        } else {
            showLoadingDialog();

            ServerHelper.send(new EditBandRequest(band.getId(), username, name, aboutMe),
                    new ResponseCallback<CommonResult>(true) {
                        @Override
                        public void onSuccess(CommonResult response) {
                            // A non-null bitmap means a new photo was chosen, so the avatar upload
                            // runs after the text fields are saved.
                            if (noTransformBitmap != null) {
                                editAvatar();
                            } else {
                                onSaved();
                            }
                        }

                        @Override
                        public void onFinished() {
                            if (!isOk()) {
                                hideLoadingDialog();
                            }
                        }
                    });
        }
    }

    private void editAvatar() {
        // Pending upload tasks are cleared and the worker interrupted before posting, so this
        // upload is the one left queued.
        TaskManager.uploadImageThread.clearAllTasks();
        TaskManager.uploadImageThread.interrupt();
        TaskManager.uploadImageThread.post(new Runnable() {
            @Override
            public void run() {
                ViewHelper.consumeInterrupt();

                // Runs on the upload thread, so the network call blocks that thread, not the UI.
                boolean response = BaseActivity.getAppNetworkManager().setBandAvatar(band.getId(), noTransformBitmap);

                if (response) {
                    // onSaved touches the activity and event bus, so it is posted back to the main
                    // thread.
                    new MainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onSaved();
                        }
                    });
                } else {
                    // On failure the screen stays open with the text changes already saved; only
                    // the dialog is hidden below.
                    AlertHelper.toast(R.string.failed_to_change_the_avatar);
                }

                hideLoadingDialog();
            }
        });
    }

    private void onSaved() {
        // Tells other screens to refresh profile data before this screen closes.
        getEventBus().post(new UpdateCurrentUserProfileUIEvent());
        // getActivity can be null if the fragment was detached while the request ran; the error is
        // logged instead of crashing.
        try {
            getActivity().onBackPressed();
        } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
        hideLoadingDialog();
    }

    private void showLoadingDialog() {
        getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));
    }

    private void hideLoadingDialog() {
        getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
    }

    @Override
    public boolean isAdjustResizeWindowMode() {
        return true;
    }

    /**
     * Fills the form from band, with empty strings and a null avatar URL if band is null; the
     * phone field always starts empty.
     */
    private void setBaseUserData() {
        String avatarUrl = null;
        String name = "";
        String phone = "";
        String profileDescription = "";
        String nick = "";
        if (band != null) {
            avatarUrl = band.getAvatarUrl();
            name = band.getFullName();
            profileDescription = band.getStatus();
            nick = band.getNick();
        }

        if (nameET != null) {
            nameET.setText(name);
        }
        if (aboutMeET != null) {
            aboutMeET.setText(profileDescription);
        }
        if (phoneET != null) {
            phoneET.setText(phone);
        }
        if (usernameET != null) {
            usernameET.setText(nick);
        }

        // isNew is false, so the original avatar is shown without this fragment receiving
        // onLoadingComplete, and noTransformBitmap stays null until a new photo is picked.
        displayAvatar(avatarUrl, false);
    }

    private void displayAvatar(String imageUri, boolean isNew) {
        // Loads into a square NonViewAware of profilePhotoSize with cropping, with memory and disk
        // caches off so a replaced avatar at the same URL is fetched again.
        ImageSize targetSize = new ImageSize(profilePhotoSize, profilePhotoSize);
        ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true);

        // The fragment is passed as the loading callback only for newly picked images; for the
        // initial avatar null is passed.
        GraphicsUtils.displayRoundedImage(getBaseActivity(), imageUri, profilePhotoIV, imageAware, builder, isNew ? this : null, true, captureTime);
    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, Bitmap noTransformBitmap) {
        // Both bitmaps are kept; the untransformed one is what editAvatar uploads on the next
        // save.
        this.loadedImage = loadedImage;
        this.noTransformBitmap = noTransformBitmap;

        if (profilePhotoBlurTV != null) {
            profilePhotoBlurTV.setVisibility(View.GONE);
        }
    }

    public void onExternalImageSelected(String newUrl) {
        displayAvatar(newUrl, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a fixed screen name to analytics on each resume.
        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u0431\u0430\u043d\u0434\u044b");
        // A photo picked while the screen was paused is delivered here on resume and shown as a
        // new avatar.
        ViewHelper.checkNewSelectedImage(this, new Callback<String>() {
            @Override
            public void call(String url) {
                EditBandFragment.this.onExternalImageSelected(url);
            }
        });
    }

    @Override
    protected void setActions() {
        if (confirmPhoneTV != null) {
            confirmPhoneTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPhone();
                }
            });
        }
        if (sendCodeTV != null) {
            sendCodeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCode();
                }
            });
        }
        if (profilePhotoIV != null) {
            profilePhotoIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap time is stored before opening the picker and later passed with the
                    // chosen image to displayRoundedImage.
                    captureTime = Utils.getCurrentTime();
                    getBaseActivity().getPhotoFromCameraOrGallery(EditBandFragment.this);
                }
            });
        }
        if (profilePhotoBlurTV != null) {
            profilePhotoBlurTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    captureTime = Utils.getCurrentTime();
                    getBaseActivity().getPhotoFromCameraOrGallery(EditBandFragment.this);
                }
            });
        }

        // Username validation is set up by the base fragment on the username field.
        setValidateUsername(usernameET, true);

        if (phoneET != null) {
            phoneET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME send action does the same as tapping the confirm button; returning
                    // false lets the default editor handling continue.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        confirmPhone();
                    }
                    return false;
                }
            });
        }
        if (codeET != null) {
            codeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendCode();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The request is not made here: posting the event moves the network work to onEventAsync on a
     * background thread.
     */
    private void sendCode() {
        getEventBus().post(new RegisterCodeEvent(this));
    }

    private void confirmPhone() {
        getEventBus().post(new RegisterPhoneEvent(this));
    }


    /**
     * Uses the EventBus onEventAsync convention, so it runs off the main thread; hence view
     * changes go through runOnUiThread while the network call runs inline. Events from other
     * fragments are ignored by the identity check.
     */
    public void onEventAsync(RegisterPhoneEvent event) {
        if (event.getBaseFragment() == this) {
            // All four views are needed below; if any is missing the event does nothing.
            if (phoneET != null && codeET != null && sendCodeTV != null && codeLL != null) {
                String phone = phoneET.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    AlertHelper.toast(R.string.enter_correct_data);
                } else if (TextUtils.equals(phone, "")) {
                    AlertHelper.toast(R.string.phone_is_confirmed);
                } else {
                    showLoadingDialog();
                    ViewHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides a code row left from an earlier attempt before the new
                            // request, so a failed request leaves it hidden.
                            codeLL.setVisibility(View.GONE);
                        }
                    });
                    // Blocking network call; a null token means the request failed and the code
                    // row stays hidden.
                    loginToken = BaseActivity.getAppNetworkManager().registerPhone(phone, true, false);
                    if (loginToken != null) {
                        // Stored only on success, so the later success path records the number the
                        // code was sent to, even if the field is edited meanwhile.
                        phoneForConfirmation = phone;
                        ViewHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                codeLL.setVisibility(View.VISIBLE);
                                codeET.requestFocus();
                                KeyboardHelper.showKeyboard(codeET);
                            }
                        });
                    }
                    hideLoadingDialog();
                }
            }
        }
    }


    /**
     * Also runs off the main thread; it does not check that loginToken is set, so it depends on
     * the phone step having run first.
     */
    public void onEventAsync(RegisterCodeEvent event) {
        if (event.getBaseFragment() == this) {
            if (codeET != null) {
                String code = codeET.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    AlertHelper.toast(R.string.enter_correct_data);
                } else {
                    Tracer.print();
                    showLoadingDialog();
                    // Blocking call that sends the token from the phone step with the typed code.
                    boolean success = BaseActivity.getAppNetworkManager().registerCode(loginToken, code, true);
                    if (success) {
                        ViewHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tracer.print();
                                // The request may finish after the fragment is detached; then
                                // views and getBaseActivity are not used.
                                if (!isAdded()) {
                                    return;
                                }
                                Tracer.print();
                                phoneET.setText(phoneForConfirmation);
                                // The confirmed number is written to preferences and the in-memory
                                // current user, so both stay in step with the field.
                                SharedPreferencesManager.setCurrentUserPhone(getBaseActivity(), phoneForConfirmation);
                                App.get().getCurrentUser().setPhone(phoneForConfirmation);
                                codeLL.setVisibility(View.GONE);
                                phoneForConfirmation = null;
                                getEventBus().post(new UpdateCurrentUserProfileUIEvent());
                                AlertHelper.toast(R.string.phone_is_confirmed);
                                Tracer.print();
                            }
                        });
                    }
                    Tracer.print();
                    // The dialog closes whether or not the code was accepted; on failure no other
                    // message is shown here.
                    hideLoadingDialog();
                }
            }
        }
    }
}
