/*
 * Shows library images supplied by the host activity in a four-column grid, with an extra final
 * cell that opens the camera or gallery. The host must implement LibraryInterface. onStart fills
 * the grid from it and, once per attach, posts GetLibraryImagesEvent. Each
 * UpdateLibraryImagesUIEvent rebuilds the adapter from the host's current list, and
 * firstVisiblePosition keeps the scroll place across rebuilds. Chosen images go to the activity's
 * crop-and-send screen; images picked through the extra cell also carry their capture time.
 */
package quamelor.fragments;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.LibraryAdapter;
import quamelor.events.innerdata.GetLibraryImagesEvent;
import quamelor.events.ui.UpdateLibraryImagesUIEvent;
import quamelor.interfaces.LibraryInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.models.LibraryImage;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.server.GlideHelper;

public class LibraryFragment extends BaseMainScreenFragment {

    private LibraryAdapter adapter;
    private GridView gridView;

    private LibraryInterface libraryInterface;
    private List<LibraryImage> images;
    private int gridNumColumns = 4;
    private int gridItemSize;

    private int firstVisiblePosition = 0;
    /**
     * Set on every attach, so the next onStart requests fresh images once.
     */
    private boolean isUpdate = false;
    /**
     * Time the camera or gallery cell was tapped; it is passed along with the externally chosen
     * image.
     */
    private long captureTime = 0;

    @Override
    protected int getViewId() {
        return R.layout.fragment_library;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            libraryInterface = (LibraryInterface) context;
        } catch (ClassCastException e) {
            // Fails at once, with a readable message, when the host activity does not implement
            // LibraryInterface.
            throw new ClassCastException(context.toString() + " must implement LibraryInterface");
        }

        // update images after create fragment instance
        isUpdate = true;
    }


    public void onEventMainThread(UpdateLibraryImagesUIEvent event) {
        setData();
    }

    private void setData() {
        images = new ArrayList<>();
        images.addAll(libraryInterface.getImages());
        // The empty trailing LibraryImage is the camera-or-gallery cell; onItemClick treats the
        // last position as that cell.
        images.add(new LibraryImage());

        adapter = new LibraryAdapter(getBaseActivity(), images, gridItemSize);
        // Each call builds a new adapter over a fresh list, and firstVisiblePosition is reapplied
        // next so the user keeps their place. The scroll listener installed below replaces the
        // pause-on-scroll listener from setViews.
        gridView.setAdapter(adapter);
        gridView.setSelection(firstVisiblePosition);

        // Scroll listener use only to save position on scroll or get back to fragment
        // therefore on first call we don't save any position
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean isFirst = true;
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (isFirst) {
                    isFirst = false;
                    return;
                }

                firstVisiblePosition = firstVisibleItem;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        new MainHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean hasImages = libraryInterface.hasLibraryImages();

                // With no host images, nothing is shown and no refresh is requested.
                if (hasImages) {
                    setData();

                    if (isUpdate) {
                        isUpdate = false;
                        getEventBus().post(new GetLibraryImagesEvent());
                    }
                }
            }
        });
    }

    @Override
    protected void setViews(View main) {
        // When the view is rebuilt, the old grid's listener is cleared before the new grid is
        // looked up.
        if (gridView != null) gridView.setOnScrollListener(null);
        gridView = (GridView) main.findViewById(R.id.gridView);
        gridView.setOnScrollListener(GlideHelper.getPauseOnScrollListener());

        int gridViewVerticalSpacing = gridView.getVerticalSpacing();
        gridView.setNumColumns(gridNumColumns);
        // Cell width is the screen width over the column count, minus the spacing between columns.
        // For example, 1080 px, 4 columns and 8 px spacing give 270 - 24 = 246 px.
        gridItemSize = getBaseActivity().getScreenWidth() / gridNumColumns
                - (gridNumColumns - 1) * gridViewVerticalSpacing;
    }

    @Override
    protected void setActions() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Ignores clicks on positions beyond the current list.
                if (images == null || images.size() <= position) return;

                if (position == images.size() - 1) {
                    captureTime = Utils.getCurrentTime();
                    getBaseActivity().getPhotoFromCameraOrGallery(LibraryFragment.this);
                } else {
                    // Grid images pass 0 in the slot where external picks pass captureTime.
                    getBaseActivity().startCropAndSendPhotoActivity(
                            images.get(position).getUrl(),
                            false, 0, true, 0L, 0, 0);
                }
            }
        });
    }

    public void onExternalImageSelected(String uriString) {
        getBaseActivity().startCropAndSendPhotoActivity(uriString, false, 0, true, captureTime, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран галереи");
        // Checks for a newly selected image and, when the helper reports one, forwards its URI to
        // onExternalImageSelected.
        ViewHelper.checkNewSelectedImage(this, new Callback<String>() {
            @Override
            public void call(String uriString) {
                onExternalImageSelected(uriString);
            }
        });
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT;
    }

    @Override
    public String getActivityTitle() {
        // getString needs an attached context, so the title is null until the fragment is added.
        return !isAdded() ? null : getString(R.string.library);
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }
}
