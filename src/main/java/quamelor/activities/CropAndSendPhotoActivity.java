/*
 * Hosts the crop screen on its own, passing the launching intent's extras unchanged to a new
 * CropFragment that opens as the first screen, with the bottom tabs hidden.
 */
package quamelor.activities;

import android.graphics.Bitmap;
import android.os.Bundle;

import quamelor.fragments.CropFragment;
import quamelor.interfaces.CropAndSendPhotoInterface;

public class CropAndSendPhotoActivity extends BaseActivity implements CropAndSendPhotoInterface{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        CropFragment cropFragment = (CropFragment) CropFragment.newInstance(bundle);
        openFragment(cropFragment, true);
    }

    @Override
    public boolean isBottomTabsNeeded() {
        return false;
    }

    @Override
    public void onPhotoCropped(Bitmap croppedBitmap, Bitmap bitmap) {

    }
}
