/*
 * Shows the actions available on a comment: reply, complain and, when isCurrentUserPost is true,
 * delete. setData must be called before the list is built and before any click, because getItems
 * and onClickItem read only the fields it sets. A pick at position 0 posts a ReplyToCommentEvent
 * on the bus. Position 1 opens the complaint dialog through the hosting DialogActivity. Position 2
 * asks the fragment's activity to confirm deleting the comment.
 */
package quamelor.dialogs;

import quamelor.R;
import quamelor.events.innerdata.ReplyToCommentEvent;
import quamelor.fragments.BaseMainScreenFragment;

public class AnswerOrComplaintAboutCommentDialog extends BaseListDialog {

    private BaseMainScreenFragment fragment;
    private String userNick;
    private String commentId;
    private boolean isCurrentUserPost;
    private String postId;

    public void setData(String commentId, BaseMainScreenFragment fragment, String userNick, boolean isCurrentUserPost, String postId) {
        this.commentId = commentId;
        this.fragment = fragment;
        this.userNick = userNick;
        this.isCurrentUserPost = isCurrentUserPost;
        this.postId = postId;
    }

    @Override
    protected String[] getItems() {
        String[] items;
        // Delete is appended last, so positions 0 and 1 mean the same in both lists. Position 2
        // can only come from the three-item list shown when isCurrentUserPost is true.
        if (isCurrentUserPost) {
            items = new String[]{
                    getCtx().getString(R.string.answer),
                    getCtx().getString(R.string.complain_about_comment),
                    getCtx().getString(R.string.delete)};
        } else {
            items = new String[]{
                    getCtx().getString(R.string.answer),
                    getCtx().getString(R.string.complain_about_comment)};
        }
        return items;
    }

    @Override
    protected void onClickItem(int position) {
        if (position == 0) {
            getEventBus().post(new ReplyToCommentEvent(userNick, fragment));
        } else if (position == 1) {
            getCtx().showComplaintDialog(commentId);
        } else if (position == 2) {
            fragment.getBaseActivity().showCommentOrPostDeletionConfirmDialog(postId, commentId);
        }
    }

    @Override
    public String getType() {
        return "ANSWER_OR_COMPLAINT_ABOUT_COMMENT_DIALOG";
    }
}
