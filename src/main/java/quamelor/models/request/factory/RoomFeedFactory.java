/*
 * Pages the rooms list for the pagination loader, 20 at a time. pull sends a RoomsFeedRequest from
 * offset "0", and load continues from the nextPagePointer that getList saves from each response.
 * getList copies each entry's role onto its band and wraps the band in a RoomsAdapterItem,
 * skipping null entries and entries without a band.
 */
package quamelor.models.request.factory;

import java.util.ArrayList;
import java.util.List;

import quamelor.models.RoomsAdapterItem;
import quamelor.models.apimodels.RoomTuple;
import quamelor.models.apimodels.RoomTupleItem;
import quamelor.models.apimodels.Tuples;
import quamelor.models.request.feed.RoomsFeedRequest;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.server.ResponseWrapper;

public class RoomFeedFactory extends PaginationLoader.PaginationRequestFactory<RoomsAdapterItem> {
    private String nextPagePointer;
    private volatile boolean isNetworkError;
    public RoomFeedFactory() {
        super();
    }

    @Override
    public ArrayList<RoomsAdapterItem> pull() {
        ResponseWrapper response = ServerHelper.obtainResponse
                (new RoomsFeedRequest("0", getPageSize()));
        return getList(response);
    }

    @Override
    public ArrayList<RoomsAdapterItem> load(int itemsAmount, RoomsAdapterItem lastItem) {
        ArrayList<RoomsAdapterItem> list;
        // When the saved pointer counts as a zero offset, the last page has been read and an empty
        // list is returned without a request.
        if (Tuples.isZeroOffset(nextPagePointer)) {
            list = new ArrayList<>();
        } else {
            ResponseWrapper response = ServerHelper
                    .obtainResponse(new RoomsFeedRequest(nextPagePointer, getPageSize()));
            list = getList(response);
        }
        return list;
    }

    public ArrayList<RoomsAdapterItem> getList(ResponseWrapper result) {
        ArrayList<RoomsAdapterItem> list;
        try {
            isNetworkError = result.isNoNetwork();
            RoomTuple tupleNew = (RoomTuple) result.getResponse();
            nextPagePointer = tupleNew.getNextRoomTuplePagePointerString();

            List<RoomTupleItem> listTmp = tupleNew.getBands();
            list = new ArrayList<>();
            for (RoomTupleItem item : listTmp) {
                if (item != null && item.getBand() != null) {
                    // The role is held on the tuple item, not on the band, so it is copied onto
                    // the band object from the response before wrapping.
                    item.getBand().setRole(item.getRole());
                    list.add(new RoomsAdapterItem(item.getBand()));
                }
            }
        } catch (Exception e) {
            // A failure is logged and yields an empty list. This covers a null wrapper, a
            // non-RoomTuple payload or a null bands list. The pointer keeps its old value only if
            // the failure came before it was assigned.
            Tracer.e(e);
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    public int getPageSize() {
        return 20;
    }

    @Override
    public boolean isNetworkError() {
        return isNetworkError;
    }
}
