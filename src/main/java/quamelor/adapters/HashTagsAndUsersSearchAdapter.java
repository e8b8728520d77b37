/*
 * Drop-down adapter for an autocomplete field that suggests users and hashtags. Android's Filter
 * calls performFiltering off the UI thread, and there it runs a blocking prompts search for the
 * typed text. publishResults then swaps the result list in through update on the UI thread. Rows
 * show "@nick" for people and "#tag" for hashtags.
 */
package quamelor.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.SearchResultItem;
import quamelor.utils.helpers.Tracer;
import quamelor.views.AppAutoCompleteTextView;

public class HashTagsAndUsersSearchAdapter extends BaseAdapter implements Filterable {

    private ArrayList<SearchResultItem> mArrayItems;
    private final Activity context;
    private Filter mFilter = new SearchFilter();
    private Fragment mFragment;
    /**
     * Passed into every prompts search; stays null until setEditText is called.
     */
    private AppAutoCompleteTextView mEditText;


    public HashTagsAndUsersSearchAdapter(Fragment fragment) {

        mFragment = fragment;
        context = mFragment.getActivity();

        mArrayItems = new ArrayList<>();
    }

    private class SearchFilter extends Filter {
        /**
         * A null query is searched as an empty string. The suggestions are the first element of
         * the pair that promptsSearch returns.
         */
        protected FilterResults performFiltering(CharSequence cs) {
            if (cs == null) {
                cs = "";
            }

            Tracer.print(cs);

            ArrayList<SearchResultItem> searchList = (ArrayList) BaseActivity.getAppNetworkManager().promptsSearch(cs.toString(), mEditText, BaseActivity.getAppNetworkManager()).first;

            FilterResults result = new FilterResults();
            result.values = searchList;
            result.count = searchList.size();

            return result;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence pattern, FilterResults results) {
            // update turns a null value into an empty list, so the adapter always has a list to
            // read.
            update((ArrayList) results.values);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vRow = convertView;
        if (vRow == null) {
            vRow = LayoutInflater.from(context).inflate(R.layout.dropdown_list_1line_item, parent, false);
        }

        String itemText = "";
        SearchResultItem item = getItem(position);

        // The prefix depends on the item kind. A null item, or a missing peer or hashtag, leaves
        // the row text empty.
        if(item != null) {
            if(item.isPeer()) {
                if (item.getPeer() != null) {
                    itemText = "@" + item.getPeer().getNick();
                }
            } else {
                if (item.getHashtag() != null) {
                    itemText = "#" + item.getHashtag().getHashTag();
                }
            }
        }

        ((TextView) vRow.findViewById(android.R.id.text1)).setText(itemText);

        return vRow;
    }

    @Override
    public int getCount() {
        return mArrayItems.size();
    }

    @Override
    public SearchResultItem getItem(int index) {
        return mArrayItems.get(index);
    }

    protected List<SearchResultItem> getDataList() {
        return mArrayItems;
    }

    @Override
    public long getItemId(int position) {
        // Items have no stable ids, so the position is used as the id.
        return position;
    }

    /**
     * The passed list becomes the backing list directly; null is replaced by a new empty list.
     */
    public void update(ArrayList<SearchResultItem> resultList) {
        mArrayItems = resultList != null ? resultList : new ArrayList<SearchResultItem>();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public void setEditText(AppAutoCompleteTextView commentET) {
        mEditText = commentET;
    }
}
