/*
 * Runs a combined user and hashtag search and shows the results as a list. query() and reload()
 * hand the text to an android.widget.Filter. Its performFiltering runs on a worker thread and
 * calls the network manager synchronously; publishResults then runs on the main thread, swaps the
 * results in through update() and passes them to an optional callback. Each result becomes a user
 * row, bound through LikedAdapter's user holder, or a hashtag row that opens posts for that tag;
 * both row types inflate the same item_liked layout. The result list is static, so all instances
 * share it and clear() empties it for every one of them.
 */
package quamelor.adapters;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.HashTag;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.SearchResultItem;
import quamelor.utils.Callback;
import quamelor.utils.helpers.Tracer;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static and shared by all adapters. update() replaces the reference, while clear() empties
     * the current list in place.
     */
    private static ArrayList<SearchResultItem> items = new ArrayList<>();

    private Filter mFilter = new SearchFilter();

    private Callback<ArrayList<SearchResultItem>> mCallback;

    private BaseActivity context;

    /**
     * Written on the filter's worker thread and read by reload() on the caller's thread, which is
     * why it is volatile.
     */
    private volatile CharSequence lastQuery;

    private static final int TYPE_USER     = 0;
    private static final int TYPE_HASH_TAG = 1;

    /**
     * Set on the worker thread from the latest search response and read through isNetworkError();
     * each search overwrites it.
     */
    private volatile boolean isNetworkError;

    public SearchAdapter(final BaseActivity context) {
        this.context = context;
    }

    public static void clear() {
        items.clear();
    }

    public void query(final String query) {
        mFilter.filter(query);
    }

    public void reload() {
        // Repeats the last search. Before any search lastQuery is null, and performFiltering turns
        // that into an empty query.
        mFilter.filter(lastQuery);
    }

    public void update(final ArrayList<SearchResultItem> list) {
        // A null list becomes an empty list, so getItemCount() returns 0 rather than failing.
        items = list == null ? new ArrayList<SearchResultItem>() : list;
        notifyDataSetChanged();
    }

    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence query) {
            final CharSequence qS = query == null ? "" : query;
            // Recorded before the blocking network call, so reload() repeats this query.
            lastQuery = qS;
            Tracer.print(qS);

            Pair<ArrayList<SearchResultItem>, BaseResponse> searchPair = BaseActivity.getAppNetworkManager().
                    searchOfTagsAndUsers(qS.toString());

            final ArrayList<SearchResultItem> list = searchPair.first;

            isNetworkError = searchPair.second.isNoNetwork();

            final FilterResults r = new FilterResults();

            r.values = list;
            r.count = list.size();

            return r;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // This local shadows the static field; update() then stores it there.
            final ArrayList<SearchResultItem> items = (ArrayList<SearchResultItem>) results.values;
            update(items);
            if (mCallback != null) {
                mCallback.call(items);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Both row types share one layout; the hashtag holder hides the views it does not use.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.item_liked, parent, false);

        switch (viewType) {
            case TYPE_USER:
                holder = new UserViewHolder(rootView, this.context);
                break;

            case TYPE_HASH_TAG:
                holder = new HashTagViewHolder(rootView);
                break;

            default:
                // getItemViewType only produces the two types above, so any other value here is a
                // programming error.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder recyclerViewHolder, final int position) {
        final SearchResultItem item = items.get(position);

        // The holder's class decides how to bind; it matches the item because both follow from
        // isPeer() through getItemViewType.
        if (recyclerViewHolder instanceof UserViewHolder) {
            final UserViewHolder holder = (UserViewHolder) recyclerViewHolder;

            Peer user = null;

            if (item != null) {
                user = item.getPeer();
            }

            // The second argument is true only on the last row, e.g. position 9 when there are 10
            // results.
            holder.viewHolder.setData(user, position == getItemCount() - 1, Constants.Data.LikedFragmentTypes.SEARCH_TYPE);
        } else if (recyclerViewHolder instanceof HashTagViewHolder) {
            final HashTagViewHolder holder = (HashTagViewHolder) recyclerViewHolder;

            String name = "";

            if (item != null) {
                final HashTag hashtag = item.getHashtag();

                if (hashtag != null) {
                    name = hashtag.getHashTag();
                }
            }

            holder.profilePhotoIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_avatar_hashtag));
            holder.nameTV.setText(name);
            // Copied into a final local so the click listeners can capture it; a result with no
            // hashtag passes an empty name.
            final String finalName = name;

            holder.nameTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    context.openPostForTag(finalName);
                }
            });

            holder.profilePhotoIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    context.openPostForTag(finalName);
                }
            });

            // The last row hides its divider so the list ends without a trailing line; other rows
            // set it visible again because holders are recycled.
            if (position == getItemCount() - 1) {
                holder.dividerLL.setVisibility(View.GONE);
            } else {
                holder.dividerLL.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return items.get(position).isPeer() ? TYPE_USER : TYPE_HASH_TAG;
    }

    public void setOnItemChangedListener(final Callback<ArrayList<SearchResultItem>> callback) {
        mCallback = callback;
    }

    public boolean isNetworkError() {
        return isNetworkError;
    }

    class HashTagViewHolder extends RecyclerView.ViewHolder {
        private ImageView profilePhotoIV;
        private TextView  nameTV;
        private LinearLayout itemLikedLL;
        private LinearLayout dividerLL;

        public HashTagViewHolder(final View view) {
            super(view);

            profilePhotoIV = (ImageView) view.findViewById(R.id.profilePhotoIV);
            // The hashtag text goes into the nick view of the shared layout, while the follow
            // button and the second name line are hidden.
            nameTV = (TextView) view.findViewById(R.id.nickTV);
            itemLikedLL = (LinearLayout) view.findViewById(R.id.itemLikedLL);
            dividerLL = (LinearLayout) view.findViewById(R.id.dividerLL);
            final View followTV = view.findViewById(R.id.followTV);
            followTV.setVisibility(View.GONE);
            final View nameTV2 = view.findViewById(R.id.nameTV);
            nameTV2.setVisibility(View.GONE);
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        private LikedAdapter.UserItemViewHolder viewHolder;

        public UserViewHolder(final View itemView, final BaseActivity context) {
            super(itemView);
            // The user row delegates to LikedAdapter's holder, which gets each user through
            // setData in onBindViewHolder.
            viewHolder = new LikedAdapter.UserItemViewHolder(itemView, context, "");
        }
    }
}
