/*
 * Shows posts as a RecyclerView grid of three square cells per row, below a single header row
 * whose holder a subclass supplies. Posts are kept already split into a list of rows: adapter
 * position 0 is the header, and position n shows row n-1. The cell size is computed once from the
 * screen width and a padding dimension, then applied to every row's views. Clicking a cell opens
 * either the post's peer in moments or that peer's profile at the post, through the hosting
 * BaseActivity.
 */
package quamelor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.ViewHelper;

public abstract class Base3ColumnsGridWithHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int COLUMN_COUNT = 3;
    /**
     * The header count, which is also the offset between adapter positions and row indexes.
     */
    private static final int ITEMS_START_INDEX = 1;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private BaseActivity ctx;
    private ImageSize targetSize;

    private int padding;

    /**
     * Each inner list is one grid row of one to three posts. As built by addAll, only the last row
     * can hold fewer than three.
     */
    private List<ArrayList<Post>> items = new ArrayList<ArrayList<Post>>();

    public Base3ColumnsGridWithHeaderAdapter(BaseActivity ctx) {
        this.ctx = ctx;

        padding = ctx.getResources().getDimensionPixelSize(R.dimen.small_offset);
        // Splits the screen width into three cells with padding around them. Example: width 1080
        // and padding 12 give (1068 / 3) - 12 = 344, and 3 × 344 + 4 × 12 = 1080. Integer division
        // can leave a few pixels unused, e.g. padding 10 gives 346 and a total of 1078.
        int size = ((ViewHelper.getScreenWidth() - padding) / COLUMN_COUNT) - padding;
        targetSize = new ImageSize(size, size);
    }

    // region Inheritance

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_HEADER) {
            viewHolder = onCreateHeaderViewHolder(viewGroup);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater
                    .from(ctx)
                    .inflate(R.layout.item_profile_3images, viewGroup, false);
            viewHolder = new ImagesLineViewHolder(view);
        } else {
            String exceptionMessage = "there is no type that matches the type " + viewType
                    + " + make sure your using types correctly";
            throw new RuntimeException(exceptionMessage);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof HeaderViewHolder) {
            // header is not bound here
        } else if (viewHolder instanceof ImagesLineViewHolder) {
            // Subtracts the header offset to get the row index. isFirstLine is true only for the
            // row directly under the header.
            ArrayList<Post> itemList = items.get(position - 1);

            ImagesLineViewHolder imagesLineViewHolder = (ImagesLineViewHolder) viewHolder;
            imagesLineViewHolder.update(itemList, position == ITEMS_START_INDEX);
        }
    }

    // endregion

    /**
     * @return HeaderViewHolder or descendants
     * must be returned in method onCreateHeaderViewHolder
     */
    abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup);

    /**
     * Wraps GraphicsUtils.loadAndBlurImage to show the blurred moments preview in the first cell.
     */
    private void loadAndBlurImage(BaseActivity ctx, String imageUrl,
                                  final ImageView imageView, ImageSize targetSize) {
        GraphicsUtils.loadAndBlurImage(ctx, imageUrl, imageView, targetSize, false);
    }

    /**
     * Returns the live row list. Changes made through it do not call notifyDataSetChanged.
     */
    public List<ArrayList<Post>> getList() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position before ITEMS_START_INDEX, which is only position 0, is the header.
        return (position < ITEMS_START_INDEX) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // +1 - for header always on the top of grid
        return items.size() + ITEMS_START_INDEX;
    }

    /**
     * Counts grid rows, not posts.
     */
    public int getItemCountWithoutHeader() {
        return items.size();
    }

    /**
     * Rebuilds the grid from scratch. With a null or empty list, only the header remains.
     */
    public void setItems(ArrayList<Post> posts) {
        items.clear();

        addAll(posts);
    }

    /**
     * Modifies the caller's list: posts moved into the last row are removed from it. Example: the
     * last row holds 2 posts and 5 arrive, so 1 completes that row and the remaining 4 become rows
     * of 3 and 1.
     */
    public void addAll(ArrayList<Post> posts) {
        // space items up to 3 columns in grid
        if (posts != null && posts.size() > 0) {
            if (items.size() > 0) {
                // fill the last incomplete line first
                ArrayList<Post> lastItems = items.get(items.size() - 1);
                // Free slots in the last row, 0 when it is full. The size check stops early if the
                // new posts run out first.
                int dif = 3 - lastItems.size();
                for (int i = 0; i < dif; i++) {
                    if (posts.size() > 0) {
                        lastItems.add(posts.remove(0));
                    }
                }
            }

            items.addAll(createList(posts));
        }

        // Notifies even when nothing was added, for example after setItems with an empty list.
        notifyDataSetChanged();
    }

    /**
     * Splits posts into rows of COLUMN_COUNT in order and keeps any shorter trailing row. An empty
     * input gives no rows.
     */
    private static ArrayList<ArrayList<Post>> createList(ArrayList<Post> posts) {
        ArrayList<ArrayList<Post>> result = new ArrayList<ArrayList<Post>>();
        ArrayList<Post> tmpCol = new ArrayList<Post>();
        for (Post post : posts) {
            tmpCol.add(post);
            if (tmpCol.size() == COLUMN_COUNT) {
                result.add(tmpCol);
                tmpCol = new ArrayList<Post>();
            }
        }
        if (tmpCol.size() > 0) {
            result.add(tmpCol);
        }
        return result;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View header) {
            super(header);
        }
    }

    class ImagesLineViewHolder extends RecyclerView.ViewHolder {

        private ImageView photo1IV, photo2IV, photo3IV, momentsIV;
        private ImageView video1IV, video2IV, video3IV;
        private TextView momentsTV;
        private RelativeLayout photo1RL, photo2RL, photo3RL;

        public ImagesLineViewHolder(final View v) {
            super(v);
            photo1IV = (ImageView) v.findViewById(R.id.photo1IV);
            photo2IV = (ImageView) v.findViewById(R.id.photo2IV);
            photo3IV = (ImageView) v.findViewById(R.id.photo3IV);
            momentsTV = (TextView) v.findViewById(R.id.momentsTV);
            momentsIV = (ImageView) v.findViewById(R.id.momentsIV);
            photo1RL = (RelativeLayout) v.findViewById(R.id.photo1RL);
            photo2RL = (RelativeLayout) v.findViewById(R.id.photo2RL);
            photo3RL = (RelativeLayout) v.findViewById(R.id.photo3RL);
            video1IV = (ImageView) v.findViewById(R.id.video1IV);
            video2IV = (ImageView) v.findViewById(R.id.video2IV);
            video3IV = (ImageView) v.findViewById(R.id.video3IV);

            // set images sizes programmaticaly
            setLayoutParamsToImage(photo1IV, false);
            setLayoutParamsToImage(photo2IV, false);
            // Only the third image gets a right margin, so four paddings frame three cells.
            setLayoutParamsToImage(photo3IV, true);
            setLayoutParamsToRelativeLayout(photo1RL, false);
            setLayoutParamsToRelativeLayout(photo2RL, false);
            setLayoutParamsToRelativeLayout(photo3RL, true);
        }

        private void setLayoutParamsToImage(ImageView imageView, boolean rightOffset) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = targetSize.getWidth();
            layoutParams.height = targetSize.getHeight();
            // Each image has a left and bottom margin of one padding, and the third also has a
            // right margin. The containers below are widened by the same amounts so the images fit
            // inside.
            layoutParams.setMargins(padding, 0, rightOffset ? padding : 0, padding);
            imageView.setLayoutParams(layoutParams);
        }

        private void setLayoutParamsToRelativeLayout(RelativeLayout relativeLayout, boolean rightOffset) {
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
            // Container width is the cell plus its margins. Example: 344 + 12, or 344 + 24 for the
            // third cell.
            layoutParams.width = targetSize.getWidth() + padding + (rightOffset ? padding : 0);
            layoutParams.height = targetSize.getHeight() + padding;
            relativeLayout.setLayoutParams(layoutParams);
        }

        public void update(ArrayList<Post> postList, boolean isFirstLine) {
            String grid1ImageUrl = null;
            String grid2ImageUrl = null;
            String grid3ImageUrl = null;

            Post post1 = null;
            Post post2 = null;
            Post post3 = null;

            boolean isVideo1 = false;
            boolean isVideo2 = false;
            boolean isVideo3 = false;

            // Fills cells in order from however many posts the row holds. Missing cells keep a
            // null post, a null URL and no video badge.
            if (postList != null && postList.size() > 0) {
                post1 = postList.get(0);
                grid1ImageUrl = post1.getGridOrImageUrl();
                isVideo1 = post1.isVideo();
                if (postList.size() > 1) {
                    post2 = postList.get(1);
                    grid2ImageUrl = post2.getGridOrImageUrl();
                    isVideo2 = post2.isVideo();
                    if (postList.size() > 2) {
                        post3 = postList.get(2);
                        grid3ImageUrl = post3.getGridOrImageUrl();
                        isVideo3 = post3.isVideo();
                    }
                }
            }

            // The moments label and icon appear only in the first cell of the row under the
            // header, and only when that post asks for them. In that case the image is blurred.
            if (post1 != null && post1.isShowMomentsSection() && isFirstLine) {
                momentsTV.setVisibility(View.VISIBLE);
                momentsIV.setVisibility(View.VISIBLE);
                loadAndBlurImage(ctx, grid1ImageUrl, photo1IV, targetSize);
            } else {
                momentsTV.setVisibility(View.GONE);
                momentsIV.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(grid1ImageUrl, photo1IV, targetSize);
            }

            // Listeners are set on every bind, so a recycled row never keeps the previous post.
            // The first cell opens moments under the same condition that showed the preview.
            setImageClick(photo1IV, post1, post1 != null && post1.isShowMomentsSection() && isFirstLine);
            setImageClick(photo2IV, post2, false);
            setImageClick(photo3IV, post3, false);

            // Empty trailing cells are cleared so a recycled row does not keep showing old images.
            if (grid2ImageUrl != null) {
                ImageLoader.getInstance().displayImage(grid2ImageUrl, photo2IV, targetSize);
            } else {
                photo2IV.setImageDrawable(null);
            }
            if (grid3ImageUrl != null) {
                ImageLoader.getInstance().displayImage(grid3ImageUrl, photo3IV, targetSize);
            } else {
                photo3IV.setImageDrawable(null);
            }

            // Video badges follow each cell's post and are hidden for empty cells.
            video1IV.setVisibility(isVideo1 ? View.VISIBLE : View.GONE);
            video2IV.setVisibility(isVideo2 ? View.VISIBLE : View.GONE);
            video3IV.setVisibility(isVideo3 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A click on an empty cell does nothing. Otherwise it opens the post's peer, in moments or in
     * the linear profile positioned at that post.
     */
    private void setImageClick(ImageView imageView, final Post post, final boolean isOpenMoments) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post != null) {
                    Peer user = post.getPeer();
                    if (isOpenMoments) {
                        ctx.openMoments(user);
                    } else {
                        ctx.openLinearUserProfile(user, post);
                    }
                }
            }
        });
    }
}
