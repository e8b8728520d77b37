package quamelor.interfaces;

import java.util.List;

import quamelor.models.apimodels.BaseResponse;

public interface LoadableListViewManagerInterface<T> {
	BaseResponse loadDataForLoadableListFromServer(long offset, int limit, boolean loadingFromServerNow);
	/**
	 * Fresh loads use their own offset from getFreshOffsetToLoad, separate from getOffsetToLoad.
	 */
	BaseResponse loadFreshDataForLoadableListFromServer(long offset, int limit, boolean loadingFromServerNow);

	/**
	 * Receive offset to load data.
	 *
	 * @return Offset to load.
	 */
	long getOffsetToLoad();
	/**
	 * Counterpart of getOffsetToLoad, used for loadFreshDataForLoadableListFromServer.
	 */
	long getFreshOffsetToLoad();

	/**
	 * Get items as list.
	 *
	 * @param response The response from server.
	 *
	 * @return Items.
	 */
	List<T> getList(BaseResponse response, boolean isTopLoading);
}
