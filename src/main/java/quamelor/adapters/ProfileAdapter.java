/*
 * Feeds a profile header view built by the caller into the three-column grid with header, and
 * setProfileHeader swaps that view and refreshes the whole adapter.
 */
package quamelor.adapters;

import android.view.View;
import android.view.ViewGroup;

import quamelor.activities.BaseActivity;

public class ProfileAdapter extends Base3ColumnsGridWithHeaderAdapter {

    private View profileHeader;

    public ProfileAdapter(BaseActivity ctx, View profileHeader) {
        super(ctx);
        this.profileHeader = profileHeader;
    }

    @Override
    protected HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        if (profileHeader == null) return null;
        // An Android view can have only one parent, so the header is detached from any earlier
        // parent before being wrapped; a null header gives a null holder.
        ViewGroup prevParent = (ViewGroup) profileHeader.getParent();
        if (prevParent != null) {
            prevParent.removeView(profileHeader);
        }
        return new HeaderViewHolder(profileHeader);
    }

    public void setProfileHeader(View profileHeader){
        this.profileHeader = profileHeader;
        notifyDataSetChanged();
    }

}
