package quamelor.adapters;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Base for the ListView adapters backed by one list of items. Subclasses build the rows in
 * getView and change the list through getList(), then call notifyDataSetChanged().
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private List<T> list;
    /**
     * The scroll position saved by saveListState: first visible row and its offset from the top;
     * -1 while nothing is saved.
     */
    private int listStatePosition = -1;
    private int listStateTop;

    public BaseListAdapter(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }

    /**
     * Replaces the backing list. Does not notify; the caller does.
     */
    public void setList(List<T> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Null for a position outside the list: callers ask for the row at a list view's first visible
     * position, which is -1 or beyond the items while the list is empty or shows its header.
     */
    @Override
    public T getItem(int position) {
        return position >= 0 && position < getCount() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the list's scroll position in the adapter, which outlives the list's view.
     */
    public void saveListState(ListView listView) {
        listStatePosition = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        listStateTop = first == null ? 0 : first.getTop() - listView.getPaddingTop();
    }

    /**
     * Scrolls the list back to the position saved by saveListState, if one was saved.
     */
    public void restoreListState(ListView listView) {
        if (listStatePosition >= 0 && listView != null) {
            listView.setSelectionFromTop(listStatePosition, listStateTop);
        }
    }
}
