/*
 * Creates, shows and dismisses dialog fragments on a DialogActivity, keyed by string names that
 * also serve as fragment tags. showDialog maps a name to a concrete dialog class and passes it the
 * matching fields of an optional DialogData. It then shows the dialog and records it in a map.
 * hideDialog removes the record and dismisses the dialog, falling back to a fragment-manager
 * lookup by tag. Through the map, each name has at most one tracked dialog at a time.
 */
package quamelor.managers;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import quamelor.activities.DialogActivity;
import quamelor.dialogs.AnswerOrComplaintAboutCommentDialog;
import quamelor.dialogs.BaseDialog;
import quamelor.dialogs.CommentOrPostDeletionConfirmDialog;
import quamelor.dialogs.ComplaintDialog;
import quamelor.dialogs.CreateRoomDialog;
import quamelor.dialogs.DeleteAccountByEmailDialog;
import quamelor.dialogs.DeleteAccountDialog;
import quamelor.dialogs.DeleteAccountEnterPasswordDialog;
import quamelor.dialogs.DeletionMemberDialog;
import quamelor.dialogs.DeletionSelectionDialog;
import quamelor.dialogs.ExitConfirmDialog;
import quamelor.dialogs.FailChatMessageDialog;
import quamelor.dialogs.LoadingDialog;
import quamelor.dialogs.MoreMomentActionsDialog;
import quamelor.dialogs.PublicationFragmentExitConfirmDialog;
import quamelor.dialogs.SaveOrComplaintAboutPostDialog;
import quamelor.dialogs.SavePhotoDialog;
import quamelor.models.DialogData;
import quamelor.utils.helpers.Debuger;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.ViewHelper;

@SuppressWarnings("ConstantConditions")
public class AppDialogsManager {

	private DialogActivity context;

	/**
	 * Holds the dialogs shown by this manager, keyed by name; an entry is added only after show
	 * succeeds and is removed only by hideDialog.
	 */
	private HashMap<String, DialogFragment> dialogs = new HashMap<String, DialogFragment>();

	public AppDialogsManager(DialogActivity context){
		this.context = context;
	}

	/**
	 * Shows a dialog without data, so every data-dependent setData call in the other overload is
	 * skipped.
	 */
	public void showDialog(String dialogName){
		ViewHelper.assertUiThread();
		showDialog(dialogName, null);
	}

	public void showDialog(String dialogName,  DialogData dialogData){
		ViewHelper.assertUiThread();
		// A name already in the map is ignored, so calling showDialog twice before hideDialog
		// shows only one dialog.
		if (!dialogs.containsKey(dialogName)){
			BaseDialog dlg = null;

			// Each branch picks the dialog class for one name. When data is given, it copies only
			// the DialogData fields that dialog needs; names without a data step, such as the exit
			// and account-deletion dialogs, take no data.
			if ("LOADING_DIALOG".equals(dialogName)){
				dlg = new LoadingDialog();
				if (dialogData != null){
					((LoadingDialog)dlg).setData(dialogData.isCancelable(),
							dialogData.getThreadToAbort());
				}
			} else if ("COMMENT_OR_POST_DELETION_CONFIRM_DIALOG".equals(dialogName)){
				dlg = new CommentOrPostDeletionConfirmDialog();
				if (dialogData != null){
					((CommentOrPostDeletionConfirmDialog)dlg).setData(dialogData.getPostId(),
							dialogData.getCommentId());
				}
			} else if ("MOMENT_MORE_ACTIONS_DIALOG".equals(dialogName)){
				dlg = new MoreMomentActionsDialog();
				// When data is present, this branch also needs a non-null base fragment, because
				// its activity is read from it.
				if (dialogData != null){
					((MoreMomentActionsDialog)dlg).setData(dialogData.isCurrentUserPost(),
							dialogData.getBaseFragment().getBaseActivity(), dialogData.getPostId(),
							dialogData.getUrl());
				}
			} else if ("FAIL_CHAT_MESSAGE_DIALOG".equals(dialogName)){
				dlg = new FailChatMessageDialog();
				if (dialogData != null){
					((FailChatMessageDialog)dlg).setData(dialogData.getMessage());
				}
			} else if ("CREATE_ROOM_DIALOG".equals(dialogName)){
				dlg = new CreateRoomDialog();
			} else if ("COMPLAINT_DIALOG".equals(dialogName)) {
				dlg = new ComplaintDialog();
				if (dialogData != null){
					((ComplaintDialog)dlg).setData(dialogData.getCommentId(), context);
				}
			} else if ("EXIT_DIALOG".equals(dialogName)) {
				dlg = new ExitConfirmDialog();
			} else if ("DELETE_ACCOUNT_DIALOG".equals(dialogName)) {
				dlg = new DeleteAccountDialog();
			} else if ("DELETE_ACCOUNT_BY_EMAIL_DIALOG".equals(dialogName)) {
				dlg = new DeleteAccountByEmailDialog();
			} else if ("DELETE_ACCOUNT_2_DIALOG".equals(dialogName)) {
				dlg = new DeleteAccountEnterPasswordDialog();
			} else if ("ANSWER_OR_COMPLAINT_ABOUT_COMMENT_DIALOG".equals(dialogName)) {
				dlg = new AnswerOrComplaintAboutCommentDialog();
				if (dialogData != null){
					((AnswerOrComplaintAboutCommentDialog)dlg).setData(dialogData.getCommentId(),
							dialogData.getFragment(), dialogData.getUserNick(),
							dialogData.isCurrentUserPost(), dialogData.getPostId());
				}
			} else if ("PUBLICATION_FRAGMENT_EXIT_DIALOG".equals(dialogName)) {
				dlg = new PublicationFragmentExitConfirmDialog();
				if (dialogData != null){
					((PublicationFragmentExitConfirmDialog)dlg).setData(dialogData.getFragment());
				}
			} else if ("SAVE_OR_COMPLAINT_ABOUT_POST_DIALOG".equals(dialogName)) {
				dlg = new SaveOrComplaintAboutPostDialog();
				if (dialogData != null){
					((SaveOrComplaintAboutPostDialog)dlg).setData(dialogData.getPostId(),
							dialogData.getFragment(), dialogData.getBitmap(),
							dialogData.getBitmapW(), dialogData.getBitmapH(),
							dialogData.isVideo());
				}
			} else if ("SAVE_PHOTO_DIALOG".equals(dialogName)) {
				dlg = new SavePhotoDialog();
				if (dialogData != null){
					((SavePhotoDialog)dlg).setData(dialogData.getFragment(),
							dialogData.getBitmap(), dialogData.getBitmapW(),
							dialogData.getBitmapH());
				}
			} else if ("DELETION_SELECTION_DIALOG".equals(dialogName)) {
				dlg = new DeletionSelectionDialog();
				if (dialogData != null){
					((DeletionSelectionDialog)dlg).setData(dialogData.getCommentId(), context,
							dialogData.getPostId());
				}
			} else if ("DELETION_MEMBER_DIALOG".equals(dialogName)) {
				dlg = new DeletionMemberDialog();
				if (dialogData != null){
					((DeletionMemberDialog)dlg).setData(context, dialogData.getBandId(),
							dialogData.getMemberId());
				}
			}

			// An unrecognized name leaves dlg null, so nothing is shown or recorded.
			if (dlg != null){
				try{
					// The name is also the fragment tag, which lets hideDialog find the dialog in
					// the fragment manager when it is not in the map.
					dlg.show(Debuger.wrap(context.getSupportFragmentManager()), dialogName);
					dialogs.put(dialogName, dlg);
				} catch (IllegalStateException e) {
					// DialogFragment.show throws IllegalStateException when the transaction cannot
					// be committed, for example after the activity state is saved. The failure is
					// logged and the name stays out of the map, so a later call can try again.
					Log.e("quamelorError", "AppDialogsManager showDialog ", e);
				}
			}
		}
	}

	/**
	 * dialogName must be non-null because its length is read; an empty name does nothing.
	 */
	public void hideDialog(String dialogName){
		if (dialogName.length() != 0){
			DialogFragment dlg = dialogs.remove(dialogName);

			// Falls back to the fragment manager's tag lookup when the map has no entry, and uses
			// the result only if it is a DialogFragment.
			if (dlg == null){
				Fragment f = Debuger.wrap(context.getSupportFragmentManager()).findFragmentByTag(dialogName);
				if (f instanceof DialogFragment) dlg = (DialogFragment)f;
			}

			if (dlg != null){
				dlg.setShowsDialog(false);
				dlg.dismiss();
			}
		}
	}
}
