/*
 * Lists search results with a name and an address line, and reports a tapped row to a
 * LocationFragmentInterface. The constructor copies the given items into the adapter's own list,
 * so later changes to the caller's list don't show here. Each bind builds the address from the
 * location parts and hides the address line when it is empty.
 */
package quamelor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quamelor.R;
import quamelor.interfaces.LocationFragmentInterface;
import quamelor.models.apimodels.foursquare.FoursquareVenuesLocation;
import quamelor.models.apimodels.foursquare.FoursquareVenuesSearchResultItem;

public class LocationsSearchAdapter extends RecyclerView.Adapter<LocationsSearchAdapter.ViewHolder> {

    private List<FoursquareVenuesSearchResultItem> items = new ArrayList<>();
    private Context context;
    private LocationFragmentInterface locationFragmentInterface;

    public LocationsSearchAdapter(Context context, List<FoursquareVenuesSearchResultItem> items, LocationFragmentInterface locationFragmentInterface) {
        // Copying means the caller's list must not be null.
        this.items.addAll(items);
        this.context = context;
        this.locationFragmentInterface = locationFragmentInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_venues_search, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        FoursquareVenuesSearchResultItem item = items.get(position);
        String address = "";
        String name = "";

        // A null item shows an empty name and no address.
        if (item != null) {
            name = item.getName();

            FoursquareVenuesLocation location = item.getLocation();
                if (location != null) {

                    // Country, state and street address are joined in that order with ", ", and
                    // empty parts are skipped. For example, country "US", an empty state and
                    // address "1 Main St" give "US, 1 Main St".
                    address = !TextUtils.isEmpty(location.getCountry()) ? location.getCountry() : "";
                    address = !TextUtils.isEmpty(location.getState()) ? address + (TextUtils.isEmpty(address) ? "" : ", ") + location.getState() : address;
                    address = !TextUtils.isEmpty(location.getAddress()) ? address + (TextUtils.isEmpty(address) ? "" : ", ") + location.getAddress() : address;
                }
            }

        // The last row hides its divider, so the list doesn't end with a separator line.
        if (position == getItemCount() - 1) {
            holder.dividerLL.setVisibility(View.GONE);
        } else {
            holder.dividerLL.setVisibility(View.VISIBLE);
        }

        holder.nameTV.setText(name);
        if (TextUtils.isEmpty(address)) {
            holder.addressTV.setVisibility(View.GONE);
        } else {
            holder.addressTV.setVisibility(View.VISIBLE);
            holder.addressTV.setText(address);
        }

        holder.itemSearchLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener gets the same item object drawn in this row, and it may be null. A
                // null interface makes the tap do nothing.
                if (locationFragmentInterface != null) locationFragmentInterface.handleLocationSelected(item);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView addressTV;
        private TextView nameTV;
        private LinearLayout itemSearchLL;

        private LinearLayout dividerLL;

        public ViewHolder(View view) {
            super(view);
            addressTV = (TextView) view.findViewById(R.id.addressTV);
            nameTV = (TextView) view.findViewById(R.id.nameTV);
            itemSearchLL = (LinearLayout) view.findViewById(R.id.itemSearchLL);
            dividerLL = (LinearLayout) view.findViewById(R.id.dividerLL);
        }
    }
}
