/*
 * Generic contract that loads fresh list data from a server using a string offset and a limit, and
 * supplies that offset.
 */
package quamelor.interfaces;

import quamelor.models.apimodels.BaseResponse;

public interface FreshLoadableListViewManagerInterface<T> {
	BaseResponse loadFreshDataForLoadableListFromServer(String offset, int limit, boolean loadingFromServerNow);
	String getFreshStringOffsetToLoad();
}
