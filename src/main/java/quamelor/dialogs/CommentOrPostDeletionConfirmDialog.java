/*
 * Confirms deleting either a post or a comment. An empty or null commentId selects post mode, for
 * both the message shown and the event posted on Delete. Both buttons end in cancel(), which posts
 * this dialog's DialogUIEvent.
 */
package quamelor.dialogs;

import android.text.TextUtils;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;
import quamelor.events.innerdata.DeletionCommentEvent;
import quamelor.events.innerdata.DeletionPostEvent;

public class CommentOrPostDeletionConfirmDialog extends BaseDialog {

    private String postId;
    private String commentId;

    /**
     * Must be called before build. For example, ("p1", null) asks about the post and posts
     * DeletionPostEvent("p1"). ("p1", "c7") asks about the comment and posts DeletionCommentEvent
     * with both ids.
     */
    public void setData(String postId, String commentId) {
        this.postId = postId;
        this.commentId = commentId;
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        builder.setTitle(R.string.attention);

        builder.setMessage(TextUtils.isEmpty(commentId) ? R.string.confirm_deletion_of_post : R.string.confirm_deletion_of_comment);

        builder.setPositiveButton(R.string.delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted before cancel(). getCtx() is passed along, so the hosting
                // DialogActivity must still be set at click time.
                getEventBus().post(TextUtils.isEmpty(commentId) ? new DeletionPostEvent(postId, getCtx()) : new DeletionCommentEvent(postId, commentId, getCtx()));
                cancel();
            }
        });

        builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        return builder;
    }

    @Override
    public String getType() {
        return "COMMENT_OR_POST_DELETION_CONFIRM_DIALOG";
    }
}
