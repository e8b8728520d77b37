/*
 * Fills a horizontal RecyclerView strip of post thumbnails inside a notification row. createList
 * groups the flat post list into columns of one or two posts: four posts or fewer give one post
 * per column, and more give two. Each column binds to item_notifications_2images, and the second
 * slot is hidden when it is empty. Tapping a thumbnail opens the post's detail screen with the
 * post's commentIdToSelect. setData rebuilds the grouping and refreshes the strip.
 */
package quamelor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;

public class NotificationsPostsAdapter extends RecyclerView.Adapter<NotificationsPostsAdapter.ViewHolder> {

    /**
     * Posts per column once the list has more than MAX_LEN_FOR_SINGLE_ROW posts.
     */
    private static final int ROW_COUNT = 2;
    private static final int MAX_LEN_FOR_SINGLE_ROW = 4;

    private BaseActivity context;

    private ImageSize targetSize;

    /**
     * One inner list per RecyclerView item, each holding one or two posts.
     */
    private ArrayList<ArrayList<Post>> posts;

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView photo1IV;
        private ImageView photo2IV;
        private ImageView video1IV;
        private ImageView video2IV;
        private RelativeLayout photo2RL;

        public ViewHolder(View itemView){
            super(itemView);

            photo1IV = (ImageView) itemView.findViewById(R.id.photo1IV);
            photo2IV = (ImageView) itemView.findViewById(R.id.photo2IV);
            video1IV = (ImageView) itemView.findViewById(R.id.video1IV);
            video2IV = (ImageView) itemView.findViewById(R.id.video2IV);
            photo2RL = (RelativeLayout) itemView.findViewById(R.id.photo2RL);
        }
    }

    public NotificationsPostsAdapter(BaseActivity context, List<Post> posts) {
        this.posts = createList(posts);

        this.context = context;

        int photoSize = context.getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
        this.targetSize = new ImageSize(photoSize, photoSize);
    }

    public void setData(List<Post> listForUpdate) {
        this.posts = createList(listForUpdate);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Groups posts into columns. For example, five posts use rowCount 2 and give
     * [p1,p2],[p3,p4],[p5], while three posts give [p1],[p2],[p3]. A null collection gives an
     * empty list, so getItemCount returns 0. An element that is not a Post fails the cast and is
     * skipped.
     */
    private static ArrayList<ArrayList<Post>> createList(Collection posts) {

        ArrayList<ArrayList<Post>> list = new ArrayList<>();
        ArrayList<Post> arrayList = new ArrayList<>();

        if (posts != null) {
            int rowCount;
            if (posts.size() <= MAX_LEN_FOR_SINGLE_ROW) {
                rowCount = 1;
            } else {
                rowCount = ROW_COUNT;
            }

            for (Object post : posts) {
                try {
                    arrayList.add((Post) post);
                } catch (Exception ex) {

                }

                // A full column is closed and a new one is started.
                if (arrayList.size() == rowCount) {
                    list.add(arrayList);
                    arrayList = new ArrayList<>();
                }
            }

            // A trailing partial column is kept, so an odd count ends with a single-post column.
            if(arrayList.size() > 0){
                list.add(arrayList);
            }
        }

        return list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rootView = LayoutInflater.from(context).inflate(R.layout.item_notifications_2images, parent, false);
        ViewHolder viewHolder = new ViewHolder(rootView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ArrayList<Post> itemList = posts.get(position);

        String photoUrl1 = null;
        String photoUrl2 = null;

        Post post1 = null;
        Post post2 = null;

        boolean isVideo1 = false;
        boolean isVideo2 = false;

        if(itemList != null && itemList.size() > 0) {
            post1 = itemList.get(0);

            photoUrl1 = post1.getGridOrImageUrl();
            isVideo1 = post1.isVideo();
            if(itemList.size() > 1) {
                post2 = itemList.get(1);

                photoUrl2 = post2.getGridOrImageUrl();
                isVideo2 = post2.isVideo();
            }
        }

        // The first slot's listener is set even when there is no post. setImageClick then ignores
        // taps.
        ImageLoader.getInstance().displayImage(photoUrl1, holder.photo1IV, targetSize);
        setImageClick(holder.photo1IV, post1);
        holder.video1IV.setVisibility(isVideo1 ? View.VISIBLE : View.GONE);

        // The second slot depends on the URL being present. Hiding photo2RL hides both the image
        // and its video badge.
        if (photoUrl2 != null) {
            ImageLoader.getInstance().displayImage(photoUrl2, holder.photo2IV, targetSize);
            holder.video2IV.setVisibility(isVideo2 ? View.VISIBLE : View.GONE);
            holder.photo2RL.setVisibility(View.VISIBLE);
            setImageClick(holder.photo2IV, post2);

        } else {
            holder.photo2RL.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is replaced on every bind so that a recycled view opens its current post. A
     * null post makes the tap do nothing.
     */
    private void setImageClick(ImageView imageView,
            final Post post) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post != null) {
                    Peer user = post.getPeer();
                    context.startDetailPostActivity(post, user, post.getCommentIdToSelect());
                }
            }
        });
    }
}
