/*
 * Full-screen photo viewer that newInstance builds either from a URL or from a Bitmap plus a save
 * flag, all stored in the arguments. onCreate reads them back. setViews shows the bitmap directly
 * when one exists, otherwise it loads the URL at screen size. The save flag chooses the action
 * bar, and its overflow button opens the save dialog for the URL.
 */
package quamelor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import quamelor.Constants;
import quamelor.R;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.ViewHelper;

public class PhotoViewFragment extends BaseMainScreenFragment {

    private String url = null;
    private ImageView photoIV;
    private Bitmap photo;
    /**
     * Decides which action bar getActionBarType returns.
     */
    private boolean isSaveAvailable = true;

    public static Fragment newInstance(String url) {

        Bundle arguments = new Bundle();
        arguments.putString("url", url);

        return newInstance(arguments);
    }

    /**
     * The bitmap travels as a Parcelable inside the arguments.
     */
    public static Fragment newInstance(Bitmap bitmap, boolean isSaveAvailable) {

        Bundle arguments = new Bundle();
        arguments.putParcelable("photo", bitmap);
        arguments.putBoolean("isSaveAvailable", isSaveAvailable);

        return newInstance(arguments);
    }

    public static Fragment newInstance(Bundle arguments) {

        PhotoViewFragment fragment = new PhotoViewFragment();

        // The arguments are a copy, so later changes to the caller's bundle do not affect this
        // fragment.
        if (arguments != null)
            fragment.setArguments(new Bundle(arguments));

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Both keys are read; whichever factory was not used leaves its key absent, so that value
        // is null.
        url = arguments.getString("url");
        photo = arguments.getParcelable("photo");
        // URL-only instances never set this key, so it falls back to the field's initial
        // true.
        isSaveAvailable = arguments.getBoolean("isSaveAvailable", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран просмотра фото");
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_photo_view;
    }

    @Override
    protected void setViews(View view) {

        photoIV = (ImageView) view.findViewById(R.id.photoIV);
        // A passed bitmap takes precedence over the URL.
        if(photo != null){
            photoIV.setImageBitmap(photo);
        }else{
            // The target size is the screen, so on a 1080×1920 screen the image is requested at
            // 1080×1920.
            ImageSize targetSize = new ImageSize(ViewHelper.getScreenWidth(), ViewHelper.getScreenHeight());
            GraphicsUtils.displayImageWithCheckRotate(getBaseActivity(), photoIV, url, targetSize, true, 0);
        }
    }

    @Override
    protected void setActions() {

    }

    @Override
    public int getActionBarType() {
        // TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_OVERFLOW_MENU is the action bar with saving and
        // TRANSPARENT_ACTION_BAR_WITH_CYAN_EXIT the one without.
        return isSaveAvailable ? Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_OVERFLOW_MENU : Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_CYAN_EXIT;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    public void onClickMoreInActionBar() {

        // The dialog gets this fragment, the URL and the screen width and height.
        int w = getBaseActivity().getScreenWidth();
        int h = getBaseActivity().getScreenHeight();
        getBaseActivity().showSavePhotoDialog(PhotoViewFragment.this, url, w, h);
    }
}
