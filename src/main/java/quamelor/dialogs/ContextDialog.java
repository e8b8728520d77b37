/*
 * General list dialog set up in a chain with setItems and setOnItemClicked. It shows the given
 * strings and passes the clicked position to the callback.
 */
package quamelor.dialogs;

import android.support.v4.app.FragmentManager;

import quamelor.utils.Callback;
import quamelor.utils.helpers.Dumper;

public class ContextDialog extends BaseListDialog {

    private String[] items;
    private Callback<Integer> onItemClickedCallback;

    public ContextDialog setItems(String[] items) {
        this.items = items;
        return this;
    }

    public ContextDialog setOnItemClicked(Callback<Integer> onItemClickedCallback) {
        this.onItemClickedCallback = onItemClickedCallback;
        return this;
    }

    @Override
    protected String[] getItems() {
        return items;
    }

    @Override
    protected void onClickItem(int position) {
        // Without a callback, a click is ignored here.
        if (onItemClickedCallback != null) {
            onItemClickedCallback.call(position);
        }
    }

    @Override
    public String getType() {
        // The type is the dumped item array, so dialogs with equal item lists share one tag and
        // one event key. setItems must run before show, which uses this value as the tag.
        return Dumper.dump(items);
    }

    public void show(FragmentManager supportFragmentManager) {
        show(supportFragmentManager, getType());
    }
}
