/*
 * Shows a grid of library images whose last cell is always a "more" tile instead of a picture.
 * getView inflates a cell only when no recycled view is passed in, keeps its views in a ViewHolder
 * stored as the view's tag, and then binds each position. Images load through Glide at the square
 * grid item size given to the constructor.
 */
package quamelor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.models.LibraryImage;

public class LibraryAdapter extends BaseListAdapter<LibraryImage> {

    private BaseActivity context;
    private int gridItemSize;

    public LibraryAdapter(BaseActivity context, List<LibraryImage> list, int gridItemSize) {
        super(list);
        this.context = context;
        this.gridItemSize = gridItemSize;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_library_image, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.moreTV = (TextView) view.findViewById(R.id.moreTV);

            // Done only at inflation: the "more" tile is sized to the square grid cell once, and
            // recycled views keep that size.
            RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) holder.moreTV.getLayoutParams();
            relParams.width = gridItemSize;
            relParams.height = gridItemSize;

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        LibraryImage imageItem = getItem(position);
        // The last position always shows the "more" tile, whatever LibraryImage sits there, so
        // that entry's URL is never loaded.
        if (position == getCount() - 1) {
            holder.moreTV.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
        } else {
            String url = imageItem.getUrl();
            // The placeholder replaces whatever a recycled cell showed until Glide delivers the
            // new image.
            holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder));
            Glide.with(App.get()).load(url)
                    .override(gridItemSize, gridItemSize)
                    .into(holder.image);
            holder.moreTV.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
        }
        return view;
    }

    class ViewHolder {
        private ImageView image;
        private TextView moreTV;
    }

}
