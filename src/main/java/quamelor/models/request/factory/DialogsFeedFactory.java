/*
 * Loads chat dialogs in pages of 2000. pull starts from an empty pointer, and load goes on from
 * the pointer saved by the last getList until that pointer is a zero offset. For each unread
 * dialog that has a user, getList saves a new-message mark in shared preferences and posts a
 * counter-update event on the event bus. Errors are traced and give an empty list.
 */
package quamelor.models.request.factory;

import java.util.ArrayList;

import quamelor.App;
import quamelor.activities.BaseActivity;
import quamelor.events.ui.UpdateChatMessageCounterUIEvent;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Dialog;
import quamelor.models.apimodels.DialogsTuple;
import quamelor.models.apimodels.Tuples;
import quamelor.models.request.feed.DialogFeedRequest;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;

public class DialogsFeedFactory extends PaginationLoader.PaginationRequestFactory<Dialog> {
    private String nextPagePointer;

    private volatile boolean isNetworkError;

    @Override
    public ArrayList<Dialog> pull() {
        DialogFeedRequest request = new DialogFeedRequest("", getPageSize());

        BaseResponse result = ServerHelper.obtainResponse(request).getBaseResponse();

        return getList(result);
    }

    @Override
    public ArrayList<Dialog> load(int loadingLimit, Dialog lastVisibleItem) {
        ArrayList<Dialog> moments;

        // A zero-offset pointer ends paging without a request.
        if (Tuples.isZeroOffset(nextPagePointer)) {
            moments = new ArrayList<Dialog>();
        } else {
            DialogFeedRequest request = new DialogFeedRequest(nextPagePointer, getPageSize());

            BaseResponse result = ServerHelper.obtainResponse(request).getBaseResponse();

            moments = getList(result);
        }

        return moments;
    }

    public ArrayList<Dialog> getList(BaseResponse result) {
        ArrayList<Dialog> dialogs;

        try {
            isNetworkError = result.isNoNetwork();

            DialogsTuple tupleNew = (DialogsTuple) result.getData();
            tupleNew.updateUsers();

            dialogs = tupleNew.getDialogs();
            for (Dialog dialog : dialogs) {
                // Each qualifying dialog posts its own event, so three unread dialogs post three
                // counter updates.
                if (dialog != null && !dialog.isRead() && dialog.getUser() != null) {
                    BaseServerUser currentUser = App.get().getCurrentUser();
                    SharedPreferencesManager.setNewChatMessages(App.get(), dialog.getId(), currentUser.getId());
                    BaseActivity.getEventBus().post(new UpdateChatMessageCounterUIEvent());
                }
            }

            // Set only after the loop, so a failure inside it, such as no current user, keeps the
            // old pointer and the page comes back empty.
            nextPagePointer = tupleNew.getNextTuplePagePointer();

        } catch (Exception e) {
            Tracer.e(e);

            dialogs = new ArrayList<Dialog>();
        }

        return dialogs;
    }

    @Override
    public int getPageSize() {
        // Used by both pull and load.
        return 2000;
    }

    @Override
    public boolean isNetworkError() {
        return isNetworkError;
    }
}
