/*
 * Contract for a RecyclerView header row: createViewHolder builds its view from the parent and a
 * fragment, and fillData binds data into a holder made earlier.
 */
package quamelor.models;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class RecycleViewHeaderData {
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Fragment fragment);

    public abstract void fillData(RecyclerView.ViewHolder viewHolder);
}
