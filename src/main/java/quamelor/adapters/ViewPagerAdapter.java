/*
 * Supplies the pages of a ViewPager. Position 0 is a camera-button page, and each later position
 * shows the avatar of one History entry. The page at position n reads index n - 1 from three
 * lists: histories, the click listeners and the fragments. setHistories must run before the pager
 * asks for a count, and the other two lists must be set before the first avatar page is built.
 * Each inflated page is also recorded as a HistoryViewPack in the public historyPages list, and
 * setHistories empties that list.
 */
package quamelor.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import quamelor.App;
import quamelor.R;
import quamelor.fragments.HistoryFragment;
import quamelor.models.histories.History;
import quamelor.utils.bitmap.glide.CircleTransformation;
import quamelor.utils.helpers.Profiler;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.ArcView;

public class ViewPagerAdapter extends PagerAdapter {

	// Declare Variables
	Context mContext;
	LayoutInflater mLayoutInflater;
	/**
	 * Fraction of the pager's width that each page takes: 1f fills the pager, and 0.25f would let
	 * four pages show side by side.
	 */
	private float mPageWidth = 1f;

    private ArrayList<History> histories;
    /**
     * Read at index position - 1, so it must line up with histories entry for entry.
     */
    private ArrayList<HistoryFragment> mHistoryFragments;
    /**
     * Also read at index position - 1, so it must be at least as long as histories.
     */
    private ArrayList<android.view.View.OnClickListener> avatarClickListeners;


    public ViewPagerAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public void setAvatarClickListeners(ArrayList<View.OnClickListener> avatarClickListeners) {
        this.avatarClickListeners = avatarClickListeners;
    }

    public void setHistoryFragments(ArrayList<HistoryFragment> historyFragments) {
        mHistoryFragments = historyFragments;
    }

    public void setHistories(ArrayList<History> histories) {
        this.histories = histories;

        // Removes the packs recorded for earlier pages; instantiateItem adds new ones when the
        // pager builds pages again.
        historyPages.clear();
        Tracer.print("histories size = " + histories.size());
        Tracer.print("historyPages size = " + historyPages.size());
    }

    int[] mResources = {
            R.drawable.camera_button,
            R.drawable.camera_button,
            R.drawable.camera_button,
            R.drawable.camera_button,
            R.drawable.camera_button,
            R.drawable.camera_button
    };

    @Override
	public int getCount() {
		// The extra page is the camera button at position 0, so 3 histories give 4 pages,
		// positions 0 to 3.
		return histories.size() + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated view itself as the page key, so an identity check
		// is enough.
		return view == object;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
        Tracer.print();
		View itemView = null;

        // The camera page is the only one with a null fragment and pageId 0, and it also sets the
        // public cameraPage and takePictureImageView fields.
        if (position == 0) {
            itemView = mLayoutInflater.inflate(R.layout.camera_button, container, false);
            takePictureImageView = (ImageView) itemView.findViewById(R.id.takePictureIV);

            ArcView arcView = (ArcView) itemView.findViewById(R.id.arcView);
            cameraPage = new HistoryViewPack(null, itemView, 0);
            historyPages.add(cameraPage);
            container.addView(itemView);
        } else {
            itemView = mLayoutInflater.inflate(R.layout.user_momens_indicator, container, false);

            // Avatar pages are shifted by one because of the camera page: position 3 uses
            // listener, fragment and history at index 2.
            itemView.setOnClickListener(avatarClickListeners.get(position - 1));

            container.addView(itemView);

            ImageView avatar = ((ImageView) itemView.findViewById(R.id.userAvatar));
            ArcView arcView = (ArcView) itemView.findViewById(R.id.arcView);
            View status = itemView.findViewById(R.id.unreadStatusIndicator);
            historyPages.add(new HistoryViewPack(mHistoryFragments.get(position - 1), itemView, position));

            ViewHelper.fixViewSize(itemView);



            History history = histories.get(position - 1);



            // The avatar's pixel height is passed to override for both sides, so Glide decodes a
            // square of that size before the circle transform crops it.
            int size = ViewHelper.dimenToPx(R.dimen.history_avatar_height);

            Profiler.getNewInstance().start();

            String url = history.getUserAvatar();
            // Loading with the application context ties the request to the app's lifetime rather
            // than to an activity's.
            Glide.with(App.get()).load(url)
                    .transform(new CircleTransformation())
                    .override(size, size)
                    .into(avatar);
        }

        return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
	}

    /**
     * Packs are appended in the order the pager builds pages, not by position, so a page built
     * again after destroyItem adds a second entry.
     */
    public ArrayList<HistoryViewPack> historyPages = new ArrayList<>();

    public HistoryViewPack cameraPage;

    public ImageView takePictureImageView;


    /**
     * Caches the lookups of one page's avatar, arc view and unread indicator so callers need not
     * search the view again; pageId holds the adapter position.
     */
    public static class HistoryViewPack {
        public ArcView arcView;
        public ImageView avatar;
        public View status;
        public HistoryFragment fragment;
        public int pageId;
        public View indicatorView;
        public HistoryViewPack(HistoryFragment f, View avatarIndicatorViewContainer, int pageId) {
            fragment = f;
            indicatorView = avatarIndicatorViewContainer;
            this.pageId = pageId;
            avatar = ((ImageView) avatarIndicatorViewContainer.findViewById(R.id.userAvatar));
            arcView = (ArcView) avatarIndicatorViewContainer.findViewById(R.id.arcView);
            status = avatarIndicatorViewContainer.findViewById(R.id.unreadStatusIndicator);
        }
    }

    @Override
    public float getPageWidth(int position) {
        // The same width applies to every position, including the camera page.
        return mPageWidth;
    }

    public void setPageWidth(float pageWidth) {
        mPageWidth = pageWidth;
    }
}
