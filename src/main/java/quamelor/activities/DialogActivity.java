/*
 * Base activity that owns one AppDialogsManager and turns each kind of dialog request into a
 * DialogData filled with the needed fields plus a string dialog type. Callers, event handlers and
 * subclasses go through these methods rather than building DialogData themselves. The manager is
 * created in onCreate, so every show or hide call depends on onCreate having run first. Deleting a
 * band member is the one network step: the request goes through ServerHelper, and the result is
 * announced on the app Bus.
 */
package quamelor.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import quamelor.App;
import quamelor.events.Bus;
import quamelor.events.MemberRemovedEvent;
import quamelor.events.innerdata.SetErrorToChatMessageEvent;
import quamelor.events.innerdata.ShowChatMessageDeletionDialogEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.fragments.BaseFragment;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.managers.AppDialogsManager;
import quamelor.models.CommonResult;
import quamelor.models.DialogData;
import quamelor.models.request.band.DeleteMemberRequest;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.server.ResponseCallback;

public abstract class DialogActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate, so it is null until then, and any call made before it would throw.
     */
    private AppDialogsManager dialogManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewHelper.setTransparentStatusBar(this);
        dialogManager = new AppDialogsManager(this);
    }

    public AppDialogsManager getDialogManager() {
        return dialogManager;
    }

    /**
     * May be called from any thread, since the work is posted to the UI thread. The foreground
     * check happens at run time, not when the call is made, so an activity that leaves the
     * foreground in between drops the event.
     */
    public void showOrHideDialog(final DialogUIEvent event) {
        final DialogActivity activity = this;
        ViewHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // only the activity in the foreground shows or hides dialogs
                if (App.get().isCurrentActivity(activity)) {
                    if (event.isShow()) {
                        dialogManager.showDialog(event.getType());
                    } else {
                        dialogManager.hideDialog(event.getType());
                    }
                }
            }
        });
    }

    /**
     * The cancel flag and the thread to abort go to the manager through DialogData. What happens
     * to the thread when the dialog is cancelled is up to AppDialogsManager.
     */
    public void shoLoadingDialog(boolean isCancelable, Thread threadToAbort) {
        DialogData dialogData = new DialogData();
        dialogData.setCancelable(isCancelable);
        dialogData.setThreadToAbort(threadToAbort);
        dialogManager.showDialog("LOADING_DIALOG", dialogData);
    }

    /**
     * Always shows the failure dialog. It posts SetErrorToChatMessageEvent only when the message
     * exists and has an empty or null post id. For example, a message whose post id is empty gets
     * both the dialog and the error event, while one tied to a post gets only the dialog.
     */
    public void onEventMainThread(ShowChatMessageDeletionDialogEvent event) {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(event.getMessage());
        dialogManager.showDialog("FAIL_CHAT_MESSAGE_DIALOG", dialogData);
        if (event.getMessage() != null && TextUtils.isEmpty(event.getMessage().getPostId())) {
            Bus.get().post(new SetErrorToChatMessageEvent(event.getMessage()));
        }
    }

    public void showNewRoomDialog(BaseMainScreenFragment nextFragment) {
        DialogData dialogData = new DialogData();
        dialogData.setFragment(nextFragment);
        dialogManager.showDialog("CREATE_ROOM_DIALOG", dialogData);
    }

    public void showDeletionSelectionDialog(String postId, String commentId) {
        DialogData dialogData = new DialogData();
        dialogData.setCommentId(commentId);
        dialogData.setPostId(postId);
        dialogManager.showDialog("DELETION_SELECTION_DIALOG", dialogData);
    }

    public void showDeletionMemberDialog(String bandId, String memberId) {
        DialogData dialogData = new DialogData();
        dialogData.setBandId(bandId);
        dialogData.setMemberId(memberId);
        dialogManager.showDialog("DELETION_MEMBER_DIALOG", dialogData);
    }

    public void showPublicationFragmentExitConfirmDialog(BaseMainScreenFragment nextFragment, int appState) {
        DialogData dialogData = new DialogData();
        dialogData.setFragment(nextFragment);
        dialogManager.showDialog("PUBLICATION_FRAGMENT_EXIT_DIALOG", dialogData);
    }

    public void showCommentOrPostDeletionConfirmDialog(String postId, String commentId) {
        DialogData dialogData = new DialogData();
        dialogData.setCommentId(commentId);
        dialogData.setPostId(postId);
        dialogManager.showDialog("COMMENT_OR_POST_DELETION_CONFIRM_DIALOG", dialogData);
    }

    /**
     * No dialog is involved, and only a successful response posts MemberRemovedEvent. Any failure
     * handling is left to ResponseCallback's defaults.
     */
    public void deleteBandMember(final String bandId, final String memberId) {
        ServerHelper.send(new DeleteMemberRequest(bandId, memberId), new ResponseCallback<CommonResult>() {
            @Override
            public void onSuccess(CommonResult response) {
                // The event carries just the member id, not the band id.
                Bus.get().post(new MemberRemovedEvent(memberId));
            }
        });
    }

    public void showMomentMoreActionsDialog(boolean isCurrentUserPost, String postId, String postThumbUrl, BaseFragment baseFragment) {
        DialogData dialogData = new DialogData();
        dialogData.setPostId(postId);
        dialogData.setCurrentUserPost(isCurrentUserPost);
        dialogData.setUrl(postThumbUrl);
        dialogData.setBaseFragment(baseFragment);

        dialogManager.showDialog("MOMENT_MORE_ACTIONS_DIALOG", dialogData);
    }

    public void showComplaintDialog(String commentId) {
        DialogData dialogData = new DialogData();
        dialogData.setCommentId(commentId);
        dialogManager.showDialog("COMPLAINT_DIALOG", dialogData);
    }

    public void showAnswerToCommentOrComplaintDialog(String commentId, String userNick, BaseMainScreenFragment fragment, boolean isCurrentUserPost, String postId) {
        DialogData dialogData = new DialogData();
        dialogData.setCommentId(commentId);
        dialogData.setUserNick(userNick);
        dialogData.setFragment(fragment);
        dialogData.setCurrentUserPost(isCurrentUserPost);
        dialogData.setPostId(postId);
        dialogManager.showDialog("ANSWER_OR_COMPLAINT_ABOUT_COMMENT_DIALOG", dialogData);
    }

    /**
     * The thumbnail URL goes into DialogData's bitmap field as a string, and the width and height
     * are stored next to it.
     */
    public void showSaveOrComplaintAboutPostDialog(String postId, BaseMainScreenFragment fragment, String url, int width, int height, boolean isVideo) {
        DialogData dialogData = new DialogData();
        dialogData.setPostId(postId);
        dialogData.setFragment(fragment);
        dialogData.setBitmap(url);
        dialogData.setBitmapH(height);
        dialogData.setBitmapW(width);
        dialogData.setVideo(isVideo);
        dialogManager.showDialog("SAVE_OR_COMPLAINT_ABOUT_POST_DIALOG", dialogData);
    }

    public void showSavePhotoDialog(BaseMainScreenFragment fragment, String url, int width, int height) {
        DialogData dialogData = new DialogData();
        dialogData.setFragment(fragment);
        dialogData.setBitmap(url);
        dialogData.setBitmapH(height);
        dialogData.setBitmapW(width);
        dialogManager.showDialog("SAVE_PHOTO_DIALOG", dialogData);
    }
}
