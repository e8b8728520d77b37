/*
 * Wires a Facebook and a VKontakte share button to post an image supplied by
 * AppSharedManagerInterface, tagged with #Quamelor. The constructor decides which buttons are
 * visible and, for Facebook, creates the ShareDialog and CallbackManager. The hosting screen must
 * forward onActivityResult and onResume: results go to Facebook's CallbackManager and to VKSdk,
 * whose login callback resumes a VKontakte share that was waiting for login. The share runs at
 * once, or on the next onResume if the screen is not resumed. Both share paths read the bitmap and
 * comment from the interface at the moment they run.
 */
package quamelor.managers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import quamelor.R;
import quamelor.interfaces.AppSharedManagerInterface;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.Debuger;
import quamelor.utils.helpers.Log;

public class AppSharedManager {
    private FragmentActivity ctx;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private AppSharedManagerInterface appSharedManagerInterface;
    /**
     * True only while a login started by the VKontakte button is pending, so logins started
     * elsewhere do not trigger a share.
     */
    private boolean isWaitingForVkontakteLogIn;
    /**
     * Set when login finished while the screen was not resumed; onResume consumes it.
     */
    private boolean isWaitingResumeForPostInVkontakte;
    private boolean isVideo;

    /**
     * Either image view may be null, and then that button is left alone; with a null ctx or
     * interface no button is set up and shareDialog and callbackManager stay null.
     */
    public AppSharedManager(FragmentActivity ctx, AppSharedManagerInterface appSharedManagerInterface, ImageView fbIV, ImageView vkIV, boolean isVideo) {
        this.ctx = ctx;
        this.appSharedManagerInterface = appSharedManagerInterface;
        this.isVideo = isVideo;
        isWaitingForVkontakteLogIn = false;
        isWaitingResumeForPostInVkontakte = false;

        if (ctx != null && appSharedManagerInterface != null) {
            if (fbIV != null) {
                // The Facebook SDK is set up where the app first uses it; a later call does nothing.
                FacebookSdk.sdkInitialize(ctx.getApplicationContext());
                // The Facebook button appears only for photos the dialog can show; shareDialog and
                // callbackManager are created only here, which is why onActivityResult checks
                // callbackManager for null.
                if (!isVideo && ShareDialog.canShow(SharePhotoContent.class)) {
                    fbIV.setVisibility(View.VISIBLE);
                    shareDialog = new ShareDialog(ctx);
                    callbackManager = CallbackManager.Factory.create();
                    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.e("quamelorError", "FacebookException=" + e, e);
                        }
                    });
                    fbIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareViaFacebook();
                        }
                    });
                } else {
                    fbIV.setVisibility(View.GONE);
                }
            }

            if (vkIV != null) {
                // The VKontakte button is shown for images and hidden for video.
                if (!isVideo) {
                    vkIV.setVisibility(View.VISIBLE);
                    vkIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareViaVKontakte();
                        }
                    });
                } else {
                    vkIV.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Without a VKontakte session this starts login with the wall and photos scopes and returns;
     * onActivityResult continues the share afterwards. With a session it builds the text: an empty
     * comment becomes "#Quamelor", and "Nice" becomes "Nice" plus a newline and "#Quamelor". The
     * bitmap is attached as a JPEG at quality 1.0.
     */
    private void shareViaVKontakte() {
        boolean isLoggedInVKSdk = VKSdk.isLoggedIn();
        if (!isLoggedInVKSdk) {
            isWaitingForVkontakteLogIn = true;
            VKSdk.login(ctx, "wall", "photos");
        } else {
            Bitmap bitmap = appSharedManagerInterface.getBitmap();
            String comment = appSharedManagerInterface.getComment();
            if (TextUtils.isEmpty(comment)) {
                comment = "#Quamelor";
            } else {
                comment += "\n#Quamelor";
            }

            new VKShareDialogBuilder()
                    .setText(comment)
                    .setAttachmentImages(new VKUploadImage[]{
                            new VKUploadImage(bitmap, VKImageParameters.jpgImage(1.0f))
                    })
                    .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                        // Success shows a confirmation toast, cancelling does nothing, and an
                        // error shows the generic error toast.
                        @Override
                        public void onVkShareComplete(int postId) {
                            AlertHelper.toast(R.string.loading_in_vkontakte_successfully_completed);
                        }

                        @Override
                        public void onVkShareCancel() {

                        }

                        @Override
                        public void onVkShareError(VKError vkError) {
                            AlertHelper.toast(R.string.has_error_occurred);
                        }

                    }).show(Debuger.wrap(ctx.getSupportFragmentManager()), "VK_SHARE_DIALOG");
        }
    }

    private void shareViaFacebook() {
        if (isVideo) {
            if (appSharedManagerInterface.getVideo() == null) {
                AlertHelper.toast(R.string.has_error_occurred);
            } else {
                Uri videoFileUri = Uri.fromFile(appSharedManagerInterface.getVideo());

                ShareVideo video = new ShareVideo.Builder()
                        .setLocalUrl(videoFileUri)
                        .build();
                ShareVideoContent content = new ShareVideoContent.Builder()
                        .setVideo(video)
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag("#Quamelor").build())
                        .build();
                shareDialog.show(ctx, content);
            }
        } else {
            // Builds photo content from the interface's current bitmap with the #Quamelor hashtag
            // and opens the Facebook dialog.
            Bitmap bitmap = appSharedManagerInterface.getBitmap();
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .setShareHashtag(new ShareHashtag.Builder().setHashtag("#Quamelor").build())
                    .build();
            shareDialog.show(ctx, content);
        }
    }

    /**
     * Runs a share that was held back because login ended while the screen was not resumed; the
     * flag is cleared first so it runs once.
     */
    public void onResume() {
        if (isWaitingResumeForPostInVkontakte) {
            isWaitingResumeForPostInVkontakte = false;
            shareViaVKontakte();
        }
    }

    /**
     * Must be called from the hosting activity's onActivityResult so both SDKs receive their login
     * and share results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // Ignores logins this manager did not start.
                if (isWaitingForVkontakteLogIn) {
                    isWaitingForVkontakteLogIn = false;
                    // When the screen is not resumed the share is deferred to onResume.
                    if (appSharedManagerInterface.isScreenResumed()) {
                        shareViaVKontakte();
                    } else {
                        isWaitingResumeForPostInVkontakte = true;
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                // Clearing the flag on error keeps a later, unrelated login from starting a share.
                isWaitingForVkontakteLogIn = false;
            }

        })) {
        }
    }
}
