/*
 * A one-entry list dialog that saves a photo. setData supplies the fragment, the image string and
 * its width and height. Choosing the entry posts a SavePhotoEvent to the event bus with these
 * values and the fragment's activity.
 */
package quamelor.dialogs;

import quamelor.R;
import quamelor.events.innerdata.SavePhotoEvent;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.utils.helpers.AlertHelper;

public class SavePhotoDialog extends BaseListDialog {

    private BaseMainScreenFragment fragment;
    private String bitmap;

    private int bitmapW;
    private int bitmapH;

    public SavePhotoDialog() {

    }

    public void setData(BaseMainScreenFragment fragment, String bitmap, int bitmapW, int bitmapH) {
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.bitmapW = bitmapW;
        this.bitmapH = bitmapH;
    }

    @Override
    protected String[] getItems() {

        String[] items = new String[]{getCtx().getString(R.string.save_photo)};

        return items;
    }

    @Override
    protected void onClickItem(int position) {

        // Only one entry is listed, so position 0 is the only one acted on.
        if (position == 0) {

            // If setData was skipped or given nulls, an error toast replaces the event.
            if (fragment != null && bitmap != null) {

                getEventBus().post(new SavePhotoEvent(bitmap, fragment.getBaseActivity(), bitmapW, bitmapH));

            } else {
                AlertHelper.toast(R.string.has_error_occurred);
            }
        }
    }

    @Override
    public String getType() {
        return "SAVE_PHOTO_DIALOG";
    }
}
