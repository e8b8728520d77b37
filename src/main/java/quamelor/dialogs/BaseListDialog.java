package quamelor.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.avast.android.dialogs.core.BaseDialogFragment;

/**
 * Base for the dialogs that offer a list of items. Subclasses give the labels in getItems() and
 * act on a tap in onClickItem(position); the dialog then closes.
 */
public abstract class BaseListDialog extends BaseDialog {

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        ListView listView = new ListView(getCtx());
        listView.setAdapter(new ArrayAdapter<>(getCtx(), android.R.layout.simple_list_item_1, getItems()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickItem(position);
                cancel();
            }
        });
        builder.setView(listView);

        return builder;
    }

    protected abstract String[] getItems();

    protected abstract void onClickItem(int position);
}
