/*
 * Form for creating a room with a title, a room handle, a description and an optional photo.
 * Tapping the photo records the time and asks the BaseActivity for a picture from the camera or
 * gallery. The chosen URI is picked up in onResume and loaded as a rounded image. The loader
 * returns the bitmaps through onLoadingComplete. Create checks the handle, calls the network
 * manager on a background thread and, on success, returns to the main thread to hide the dialog
 * and post UpdateRoomListEvent.
 */
package quamelor.dialogs;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.activities.DialogActivity;
import quamelor.events.innerdata.ShowMessageEvent;
import quamelor.events.ui.UpdateRoomListEvent;
import quamelor.interfaces.RoundedImageLoadingInterface;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.helpers.ViewHelper;

public class CreateRoomDialog extends BaseDialog implements RoundedImageLoadingInterface {

    /**
     * Both bitmaps are set only by onLoadingComplete. noTransformBitmap is the one uploaded as the
     * avatar; if no photo has loaded, it stays null and null is passed to createRoom.
     */
    private Bitmap loadedImage;
    private Bitmap noTransformBitmap;

    /**
     * Recorded when the photo is tapped and passed with the selected URI to displayRoundedImage.
     */
    private long captureTime = 0;
    private ImageView roomPhotoIV;

    @Override
    public void onLoadingComplete(Bitmap loadedImage, Bitmap noTransformBitmap) {
        this.loadedImage = loadedImage;
        this.noTransformBitmap = noTransformBitmap;
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        View view = builder.getLayoutInflater().inflate(R.layout.dialog_new_room, null, false);

        roomPhotoIV = (ImageView) view.findViewById(R.id.roomPhotoIV);
        final EditText nameET = (EditText) view.findViewById(R.id.nameET);
        final EditText roomNameET = (EditText) view.findViewById(R.id.roomNameET);
        final EditText aboutRoomET = (EditText) view.findViewById(R.id.aboutRoomET);
        TextView createTV = (TextView) view.findViewById(R.id.createTV);

        // The grey ring uses the same dimension that onExternalImageSelected later uses for the
        // loaded photo, so both have the same size.
        int photoDiameter = getResources().getDimensionPixelSize(R.dimen.profile_photo_height);
        GraphicsUtils.displayGreyRing(getCtx(), roomPhotoIV, photoDiameter);

        roomPhotoIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureTime = Utils.getCurrentTime();
                ((BaseActivity) getActivity()).getPhotoFromCameraOrGallery(CreateRoomDialog.this);
            }
        });

        createTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = nameET.getText().toString();
                String roomName = roomNameET.getText().toString();
                final String aboutRoom = aboutRoomET.getText().toString();

                // Only one leading "@" is removed: "@team" becomes "team" and "@@team" becomes
                // "@team". The "@" is not special in a regex, so replaceFirst matches it
                // literally.
                if (roomName.startsWith("@")) {
                    roomName = roomName.replaceFirst("@", "");
                }

                // Only the handle is required; the title and the description may be empty. An
                // input of just "@" becomes empty after the strip and is rejected here.
                if (TextUtils.isEmpty(roomName)) {
                    getEventBus().post(new ShowMessageEvent(getCtx(), getCtx().getString(R.string.enter_correct_data)));
                } else {
                    // These are captured when Create is tapped, so the background thread uploads
                    // the bitmap present at that moment even if a later pick replaces the field.
                    final Bitmap avatar = noTransformBitmap;
                    final String finalRoomName = roomName;
                    // The network call runs off the main thread. There is no branch for false, so
                    // on failure nothing is shown and the dialog stays open.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isOk = BaseActivity.getAppNetworkManager().createRoom(title, finalRoomName , aboutRoom, avatar);
                            if (isOk) {
                                // возвращаемся в главный поток
                                new MainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any exception here is ignored, for example when
                                        // getActivity() returns null after the dialog was
                                        // detached, so the room list is still refreshed. The
                                        // string matches getType().
                                        try {
                                            ((DialogActivity) getActivity()).getDialogManager().hideDialog("CREATE_ROOM_DIALOG");
                                        } catch (Exception e) {
                                        }
                                        getEventBus().post(new UpdateRoomListEvent());
                                    }
                                });
                            }
                        }
                    }).start();

                }
            }
        });

        builder.setView(view);
        return builder;
    }

    @Override
    public String getType() {
        return "CREATE_ROOM_DIALOG";
    }

    public void onExternalImageSelected(String uriString) {
        // The image is decoded to a square target of photoHeight by photoHeight, and the result is
        // not cached in memory or on disk.
        int photoHeight = getResources().getDimensionPixelSize(R.dimen.profile_photo_height);
        ImageSize mTargetSize = new ImageSize(photoHeight, photoHeight);
        DisplayImageOptions.Builder displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true);
        // NonViewAware makes the loader decode to the given size with CROP scaling, without being
        // tied to the size of any view.
        ImageAware mImageAware = new NonViewAware(mTargetSize, ViewScaleType.CROP);

        GraphicsUtils.displayRoundedImage((BaseActivity) getActivity(), uriString, roomPhotoIV, mImageAware, displayOptions, this, true, captureTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the camera or gallery screen. When
        // ViewHelper reports a selected image, its URI string goes to onExternalImageSelected.
        ViewHelper.checkNewSelectedImage(this, new Callback<String>() {
            @Override
            public void call(String s) {
                onExternalImageSelected(s);
            }
        });
    }

    /**
     * The tag is the simple class name, "CreateRoomDialog". It differs from getType()'s
     * "CREATE_ROOM_DIALOG", which hideDialog uses.
     */
    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, getClass().getSimpleName());
    }
}
