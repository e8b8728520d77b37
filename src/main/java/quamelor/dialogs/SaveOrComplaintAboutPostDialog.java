/*
 * A list dialog offering actions on a post: save its photo, complain about it, or send it in a
 * message. getItems and onClickItem both read fields that only setData fills, so setData must run
 * before the dialog is used; without it isVideo stays false and postId is null. A video gets just
 * the complaint entry, while other posts get three entries. Saving and sending are posted to the
 * event bus rather than handled here, and complaints go through the context's complaint dialog.
 */
package quamelor.dialogs;

import quamelor.R;
import quamelor.events.innerdata.OpenFollowersForSendPostEvent;
import quamelor.events.innerdata.SavePhotoEvent;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.utils.helpers.AlertHelper;

public class SaveOrComplaintAboutPostDialog extends BaseListDialog {

    private String postId;

    private BaseMainScreenFragment fragment;

    private String bitmap;

    private int bitmapW;
    private int bitmapH;

    private boolean isVideo = false;

    public SaveOrComplaintAboutPostDialog() {

    }

    public void setData(String postId, BaseMainScreenFragment fragment, String bitmap, int bitmapW, int bitmapH, boolean isVideo) {
        this.postId = postId;
        this.fragment = fragment;
        this.bitmap = bitmap;

        this.bitmapW = bitmapW;
        this.bitmapH = bitmapH;

        this.isVideo = isVideo;
    }

    @Override
    protected String[] getItems() {

        String[] items;

        // For a video only one entry is built, so saving and sending cannot be chosen.
        if (isVideo) {
            items = new String[]{getCtx().getString(R.string.complain_about_post)};
        } else {
            items = new String[]{getCtx().getString(R.string.save_photo), getCtx().getString(R.string.complain_about_post), getCtx().getString(R.string.send_in_message)};
        }

        return items;
    }

    @Override
    protected void onClickItem(int position) {

        // With a single entry, any click on a video post opens the complaint dialog, whatever the
        // position.
        if (isVideo) {
            getCtx().showComplaintDialog(postId);
        } else {
            // Positions follow the order of the non-video array in getItems: 0 saves the photo, 1
            // complains, and anything else sends in a message.
            if (position == 0) {

                // The save event needs the fragment's activity and the image string, so a missing
                // one shows a generic error toast instead.
                if (fragment != null && bitmap != null) {

                    getEventBus().post(new SavePhotoEvent(bitmap, fragment.getBaseActivity(), bitmapW, bitmapH));

                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }

            } else if (position == 1) {
                getCtx().showComplaintDialog(postId);
            } else {
                getEventBus().post(new OpenFollowersForSendPostEvent(postId));
            }
        }
    }

    @Override
    public String getType() {
        return "SAVE_OR_COMPLAINT_ABOUT_POST_DIALOG";
    }
}
